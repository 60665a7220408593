/*
 * Describes one set by its spec, name and optional descriptions; the constructor rejects a null or
 * empty spec or name and normalizes the descriptions, and the getters only read the stored values.
 */
package hu.ixvirel.oai.server.impl;

import hu.ixvirel.oai.server.api.Set;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A simple, immutable implementation for {@link Set}.
 */
public class SetImpl implements Set, Serializable {

    private String setSpec;

    private String setName;

    private List descriptions;

    public SetImpl(String setSpec, String setName, List descriptions) {
        super();
        if (setSpec == null || setSpec.length() == 0) {
            throw new IllegalArgumentException("setSpec cannot be empty.");
        }
        if (setName == null || setName.length() == 0) {
            throw new IllegalArgumentException("Set name cannot be empty.");
        }
        this.setSpec = setSpec;
        this.setName = setName;
        // Null and empty descriptions both become the shared empty list, so getDescription returns
        // an empty list rather than null; a non-empty list is wrapped read-only.
        if (descriptions != null && !descriptions.isEmpty()) {
            this.descriptions = Collections.unmodifiableList(descriptions);
        } else {
            this.descriptions = Collections.EMPTY_LIST;
        }
    }

    public String getSetSpec() {
        return this.setSpec;
    }

    public String getSetName() {
        return this.setName;
    }

    public List getDescription() {
        return this.descriptions;
    }

}
