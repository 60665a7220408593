package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.OaiServerException;
import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.RecordList;
import hu.ixvirel.oai.server.api.ResumptionToken;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable implementation of {@link RecordList}.
 */
public class RecordListImpl implements RecordList, Serializable {

    private List records;

    private ResumptionToken resumptionToken;

    /**
     * Create a list without a resumption token.
     * 
     * @throws OaiServerException if the argument list is <code>null</code> or
     * empty
     */
    public RecordListImpl(List records) throws OaiServerException {
        this(records, null);
    }

    /**
     * Create a list with a resumption token.
     * 
     * @throws OaiServerException if the argument list is <code>null</code> or
     * empty
     */
    public RecordListImpl(List records, ResumptionToken token)
            throws OaiServerException {
        // An empty page is reported as NO_RECORDS_MATCH rather than as an empty list, so size() is
        // always at least 1.
        if (records == null || records.isEmpty()) {
            throw new OaiServerException(OaiServerException.NO_RECORDS_MATCH,
                    "No records match the query.");
        }
        // Wrapped, not copied: later changes to the caller's list show through.
        this.records = Collections.unmodifiableList(records);
        // May be null, which means no resumption token.
        this.resumptionToken = token;
    }

    public Record getAt(int pos) {
        return (Record) this.records.get(pos);
    }

    public int size() {
        return this.records.size();
    }

    public Iterator iterator() {
        return this.records.iterator();
    }

    public ResumptionToken getResumptionToken() {
        return this.resumptionToken;
    }

}
