package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.Record;
import hu.ixvirel.oai.server.api.RecordHeader;
import hu.ixvirel.oai.server.api.RecordMetadata;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation of {@link Record}.
 */
public class RecordImpl implements Record, Serializable {

    private RecordHeader header;

    private RecordMetadata metadata;

    private List abouts;

    /**
     * @param header must not be <code>null</code>
     * @param metadata can be <code>null</code> only if the record status
     * is <code>deleted</code>.
     * @param abouts may be <code>null</code> or empty if you want to have
     * none.
     */
    public RecordImpl(RecordHeader header, RecordMetadata metadata, List abouts) {
        super();
        if (header == null) {
            throw new IllegalArgumentException("Missing record header.");
        }
        this.header = header;
        // Metadata may be null only when the header status is exactly "deleted".
        if (!RecordHeader.STATUS_DELETED.equals(header.getStatus())) {
            if (metadata == null) {
                throw new IllegalArgumentException(
                        "Metadata can be null only for deleted records.");
            }
        }
        this.metadata = metadata;
        // A null or empty abouts list becomes the shared empty list; a non-empty one is wrapped,
        // not copied.
        if (abouts != null && !abouts.isEmpty()) {
            this.abouts = Collections.unmodifiableList(abouts);
        } else {
            this.abouts = Collections.EMPTY_LIST;
        }
    }

    public RecordHeader getHeader() {
        return this.header;
    }

    public RecordMetadata getMetadata() {
        return this.metadata;
    }

    public List getAboutList() {
        return this.abouts;
    }

}
