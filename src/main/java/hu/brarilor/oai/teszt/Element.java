package hu.brarilor.oai.teszt;

/**
 * A key with its value, for filling maps.
 */
public class Element {
    private String key;
    private Object value;

    /**
     * Either value may be null; both are kept as given and never changed afterwards.
     */
    public Element(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
