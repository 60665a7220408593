package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.IdentifierList;
import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.RecordHeader;
import hu.ixvirel.oai.server.api.ResumptionToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable implementation of {@link IdentifierList}.
 */
public class IdentifierListImpl implements IdentifierList, Serializable {

    private List headers;

    private ResumptionToken resumptionToken;

    /**
     * Create a list without a resumption token.
     * 
     * @throws OaiServerException if the argument list is <code>null</code> or
     * empty
     */
    public IdentifierListImpl(List headers) throws OaiServerException {
        this(headers, null);
    }

    /**
     * Create a list with a resumption token.
     * 
     * @throws OaiServerException if the argument list is <code>null</code> or
     * empty
     */
    public IdentifierListImpl(List headers, ResumptionToken token)
            throws OaiServerException {
        // An empty page is reported as NO_RECORDS_MATCH rather than as an empty list, so size() is
        // always at least 1.
        if (headers == null || headers.isEmpty()) {
            throw new OaiServerException(OaiServerException.NO_RECORDS_MATCH,
                    "No identifiers match the query.");
        }
        // Wrapped, not copied: later changes to the caller's list show through.
        this.headers = Collections.unmodifiableList(headers);
        // May be null, which means no resumption token.
        this.resumptionToken = token;
    }

    /**
     * Throws IndexOutOfBoundsException for pos outside 0..size()-1, and ClassCastException if an
     * element is not a RecordHeader.
     */
    public RecordHeader getAt(int pos) {
        return (RecordHeader) this.headers.get(pos);
    }

    public int size() {
        return this.headers.size();
    }

    public Iterator iterator() {
        return this.headers.iterator();
    }

    public ResumptionToken getResumptionToken() {
        return this.resumptionToken;
    }

}
