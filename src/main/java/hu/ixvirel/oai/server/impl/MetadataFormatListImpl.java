/*
 * Wraps a non-empty collection of metadata formats as an indexed, read-only list; a null or empty
 * input raises an OaiServerException with NO_METADATA_FORMATS instead of producing an empty list.
 */
package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.MetadataFormat;
import hu.ixvirel.oai.server.api.MetadataFormatList;
import hu.ixvirel.oai.server.api.OaiServerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable implementation of {@link MetadataFormatList}.
 */
public class MetadataFormatListImpl implements MetadataFormatList {

    private List metadataFormats;

    public MetadataFormatListImpl(Collection metadataFormats) throws OaiServerException {
        super();
        if (metadataFormats == null || metadataFormats.isEmpty()) {
            throw new OaiServerException(OaiServerException.NO_METADATA_FORMATS,
                    "There is no metadata format for the given identifier.");
        }
        // Copying into a new ArrayList gives index access for any Collection type and keeps later
        // changes to the argument out of this list; the order is that of the argument's iterator.
        this.metadataFormats = Collections.unmodifiableList(new ArrayList(metadataFormats));
    }

    /**
     * The cast assumes every element is a MetadataFormat; a position out of range throws
     * IndexOutOfBoundsException from the list.
     */
    public MetadataFormat getAt(int pos) {
        return (MetadataFormat) this.metadataFormats.get(pos);
    }

    public int size() {
        return this.metadataFormats.size();
    }

    public Iterator iterator() {
        return this.metadataFormats.iterator();
    }

}
