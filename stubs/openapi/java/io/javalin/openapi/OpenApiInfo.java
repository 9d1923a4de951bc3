/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi;

import java.util.LinkedHashMap;
import java.util.Map;

/** The "info" object of the document, filled through chained setters. */
public final class OpenApiInfo {

    private final Map<String, Object> fields = new LinkedHashMap<>();

    public OpenApiInfo title(String title) {
        fields.put("title", title);
        return this;
    }

    public OpenApiInfo description(String description) {
        fields.put("description", description);
        return this;
    }

    public OpenApiInfo version(String version) {
        fields.put("version", version);
        return this;
    }

    public OpenApiInfo termsOfService(String termsOfService) {
        fields.put("termsOfService", termsOfService);
        return this;
    }

    public OpenApiInfo contact(String name, String url, String email) {
        fields.put("contact", ordered("name", name, "url", url, "email", email));
        return this;
    }

    public OpenApiInfo license(String name, String url, String identifier) {
        fields.put("license", ordered("name", name, "url", url, "identifier", identifier));
        return this;
    }

    /** A map keeping the given key/value pairs in order, so the document is written the same each time. */
    static Map<String, Object> ordered(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** The JSON form of this object. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(fields);
    }
}
