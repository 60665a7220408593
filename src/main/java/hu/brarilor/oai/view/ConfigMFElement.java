package hu.brarilor.oai.view;

/**
 * An element of a metadata format in the repository config: the name and namespace of a record
 * root that the format takes.
 */
public class ConfigMFElement {
    /**
     * Both stay null until their setters run; nothing here checks or defaults them.
     */
    private String name;
    private String namespace;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }
}
