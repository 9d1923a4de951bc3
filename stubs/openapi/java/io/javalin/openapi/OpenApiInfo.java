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
        fields.put("contact", Map.of("name", name, "url", url, "email", email));
        return this;
    }

    public OpenApiInfo license(String name, String url, String identifier) {
        fields.put("license", Map.of("name", name, "url", url, "identifier", identifier));
        return this;
    }

    /** The JSON form of this object. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(fields);
    }
}
