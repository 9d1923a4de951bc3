/*
 * Holds one immutable query parameter name and value that an Authentication may add and that
 * ApiClient appends to the URL.
 */
package ai.melteria.jina4j.client;

/**
 * A query parameter: name and value.
 */
public class Pair {
    private final String name;
    private final String value;

    public Pair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
