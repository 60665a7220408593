package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.ResumptionToken;

import java.util.Date;

/**
 * Default implementation of {@link ResumptionToken}.
 */
public class ResumptionTokenImpl implements ResumptionToken {

    private Date expirationDate;

    private int completeListSize;

    private int cursor;

    private String identifier;

    /**
     * Create a resumption token.
     * @param expiryDate the time when this token expires
     * @param completeListSize the total number of records in the result set
     * @param cursor the cursor position, not greater than completeListSize
     * @param identifier an identifier for the resumption token
     */
    public ResumptionTokenImpl(Date expiryDate, int completeListSize,
            int cursor, String identifier) {
        super();
        // Only cursor <= completeListSize is checked; negative values are allowed, for example
        // cursor 0 with size 0.
        if (cursor > completeListSize) {
            throw new IllegalArgumentException(
                    "Cursor is greater than complete list size.");
        }
        this.expirationDate = expiryDate;
        this.completeListSize = completeListSize;
        this.cursor = cursor;
        this.identifier = identifier;
    }

    public Date getExpirationDate() {
        return this.expirationDate;
    }

    public int getCompleteListSize() {
        return this.completeListSize;
    }

    public int getCursor() {
        return this.cursor;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    /**
     * This setter makes the token mutable, and it skips the cursor check, so it can leave cursor
     * above completeListSize.
     */
    public void setCompleteListSize(int completeListSize) {
        this.completeListSize = completeListSize;
    }

}
