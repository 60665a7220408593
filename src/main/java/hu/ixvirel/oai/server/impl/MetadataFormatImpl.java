/*
 * Describes one metadata format by prefix, schema location, namespace and root element name; the
 * values are checked once in the constructor and then only read back through the getters.
 */
package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.MetadataFormat;

/**
 * Immutable implementation of {@link MetadataFormat}.
 */
public class MetadataFormatImpl implements MetadataFormat {

    private String prefix;

    private String schema;

    private String namespace;

    private String rootElementName;

    public MetadataFormatImpl(String prefix, String schema, String namespace,
            String rootElementName) {
        super();
        // The prefix is checked first because the later error messages quote it.
        if (prefix == null || prefix.length() == 0) {
            throw new IllegalArgumentException(
                    "Metadata prefix cannot be empty");
        }
        if (schema == null || schema.length() == 0) {
            throw new IllegalArgumentException("Metadata format \"" + prefix
                    + "\" has no XML schema location information.");
        }
        if (namespace == null || namespace.length() == 0) {
            throw new IllegalArgumentException("Metadata format \"" + prefix
                    + "\" has no XML namespace information.");
        }
        this.prefix = prefix;
        this.schema = schema;
        this.namespace = namespace;
        // The root element name is the only argument left unchecked, so it may be null or empty.
        this.rootElementName = rootElementName;
    }

    public String getMetadataPrefix() {
        return prefix;
    }

    public String getSchemaLocation() {
        return schema;
    }

    public String getMetadataNamespace() {
        return namespace;
    }

    public String getRootElementName() {
        return this.rootElementName;
    }

}
