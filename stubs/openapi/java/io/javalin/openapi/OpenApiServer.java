/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One entry of the "servers" list of the document, filled through chained setters. */
public final class OpenApiServer {

    private final Map<String, Object> fields = new LinkedHashMap<>();
    private final Map<String, Object> variables = new LinkedHashMap<>();

    public OpenApiServer description(String description) {
        fields.put("description", description);
        return this;
    }

    public OpenApiServer url(String url) {
        fields.put("url", url);
        return this;
    }

    /** Adds a URL template variable; without allowed values any value is accepted. */
    public OpenApiServer variable(String name, String description, String defaultValue, String... allowedValues) {
        Map<String, Object> variable = new LinkedHashMap<>();
        variable.put("description", description);
        variable.put("default", defaultValue);
        if (allowedValues.length > 0) {
            variable.put("enum", List.of(allowedValues));
        }
        variables.put(name, variable);
        return this;
    }

    /** The JSON form of this object. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>(fields);
        if (!variables.isEmpty()) {
            map.put("variables", new LinkedHashMap<>(variables));
        }
        return map;
    }
}
