package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.RecordHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Immutable implementation of {@link RecordHeader}.
 */
public class RecordHeaderImpl implements RecordHeader, Serializable {

    private String identifier;

    private Date datestamp;

    private List setSpecs;

    private String deleted;

    /**
     * Create a header.
     * @param identifier header identifier
     * @param datestamp datestamp
     * @param setSpec must not be <code>null</code>. Set to
     * <code>Collections.EMPTY_LIST</code> if you want create a header without
     * sets.
     * @param deleted <code>null</code> for active records, or <code>"deleted"</code>
     * for deleted ones
     */
    public RecordHeaderImpl(String identifier, Date datestamp, List setSpec,
            String deleted) {
        // Only null or exactly "deleted" is accepted; for example, "active" throws.
        if (deleted != null && !STATUS_DELETED.equals(deleted)) {
            throw new IllegalArgumentException();
        }
        this.identifier = identifier;
        this.datestamp = datestamp;
        // The set specs are copied, so a null list throws NullPointerException here.
        this.setSpecs = Collections.unmodifiableList(new ArrayList(setSpec));
        this.deleted = deleted;
    }

    public String getItemIdentifier() {
        return this.identifier;
    }

    public Date getDatestamp() {
        return this.datestamp;
    }

    public List getSetSpecs() {
        return this.setSpecs;
    }

    public String getStatus() {
        return this.deleted;
    }

}
