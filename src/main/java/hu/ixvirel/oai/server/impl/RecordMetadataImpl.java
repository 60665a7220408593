/*
 * Holds the dom4j Element with a record's metadata, rejecting null in the constructor so
 * getMetadata never returns null.
 */
package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.RecordMetadata;

import java.io.Serializable;

import org.dom4j.Element;

/**
 * Default implementation of {@link RecordMetadata}.
 */
public class RecordMetadataImpl implements RecordMetadata, Serializable {

    private Element metadataElement;

    public RecordMetadataImpl(Element metadataElement) {
        super();
        if (metadataElement == null) {
            throw new IllegalArgumentException("Metadata element cannot be null");
        }
        // The element is kept by reference, not copied.
        this.metadataElement = metadataElement;
    }

    public Element getMetadata() {
        return this.metadataElement;
    }

}
