/*
 * Holds a repository's identifying data. The constructor rejects a null or empty name, id, base
 * URL or protocol version and requires at least one admin e-mail, then stores the values. The
 * getters only read the stored values back, except earliest datestamp, granularity and
 * compression, which are fixed in their getters rather than stored.
 */
package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.Identification;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An immutable implementation of {@link Identification}. Null deletion status
 * is interpreted as <code>transient</code>.
 */
public class IdentificationImpl implements Identification {

    private String repositoryName;

    private String repositoryId;

    private String baseUrl;

    private String protocolVersion;

    private List adminEmails;

    private List descriptions;

    private String deletedRecord;

    public IdentificationImpl(String repositoryName, String repositoryId,
            String deletedRecord, String baseUrl, String protocolVersion,
            List adminEmails, List descriptions) {
        super();
        if (repositoryName == null || repositoryName.length() == 0) {
            throw new IllegalArgumentException(
                    "The repository name must not be empty.");
        }
        if (repositoryId == null || repositoryId.length() == 0) {
            throw new IllegalArgumentException(
                    "The repository id must not be empty.");
        }
        if (baseUrl == null || baseUrl.length() == 0) {
            throw new IllegalArgumentException("The base URL must not be empty.");
        }
        if (protocolVersion == null || protocolVersion.length() == 0) {
            throw new IllegalArgumentException(
                    "The protocolVersion must not be empty.");
        }
        // An empty e-mail list is rejected just like a null one, but the entries themselves are
        // not checked.
        if (adminEmails == null || adminEmails.isEmpty()) {
            throw new IllegalArgumentException(
                    "Must provide at least one admin e-mail.");
        }
        this.repositoryName = repositoryName;
        this.repositoryId = repositoryId;
        this.baseUrl = baseUrl;
        this.protocolVersion = protocolVersion;
        // The list is wrapped read-only, so callers of getAdminEmails cannot add or remove entries
        // through the returned list.
        this.adminEmails = Collections.unmodifiableList(adminEmails);
        this.deletedRecord = deletedRecord;
        // Null is the only value replaced here; any other string, including an empty one, is kept
        // as given.
        if (this.deletedRecord == null) {
            this.deletedRecord = "transient";
        }
        // Null and empty both end as the shared empty list, so getDescriptions never returns null.
        if (descriptions != null && !descriptions.isEmpty()) {
            this.descriptions = Collections.unmodifiableList(descriptions);
        } else {
            this.descriptions = Collections.EMPTY_LIST;
        }
    }

    public String getRepositoryName() {
        return this.repositoryName;
    }

    public String getBaseUrl() {
        return this.baseUrl;
    }

    public String getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Returns a new Date at time zero of the epoch on each call, so a caller that changes the
     * returned object does not affect later calls.
     */
    public Date getEarliestDatestamp() {
        return new Date(0L);
    }

    public String getDeletedRecord() {
        return this.deletedRecord;
    }

    /**
     * The granularity is fixed to whole seconds in UTC, whatever datestamps the repository
     * actually holds.
     */
    public String getGranularity() {
        return "YYYY-MM-DDThh:mm:ssZ";
    }

    public List getAdminEmails() {
        return this.adminEmails;
    }

    public List getDescriptions() {
        return this.descriptions;
    }

    public String getCompression() {
        return DEFAULT_COMPRESSION;
    }

    /**
     * Get the ID of the repository.
     */
    public String getRepositoryId() {
        return this.repositoryId;
    }
}
