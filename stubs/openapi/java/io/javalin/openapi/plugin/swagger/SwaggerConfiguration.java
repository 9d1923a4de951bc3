/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi.plugin.swagger;

/** Settings of {@link SwaggerPlugin}. */
public final class SwaggerConfiguration {

    String uiPath = "/swagger";
    String documentationPath = "/openapi";

    /** Path of the OpenAPI document the page points at. */
    public SwaggerConfiguration withDocumentationPath(String documentationPath) {
        this.documentationPath = documentationPath;
        return this;
    }
}
