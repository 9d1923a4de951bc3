/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi.plugin.redoc;

/** Settings of {@link ReDocPlugin}. */
public final class ReDocConfiguration {

    String uiPath = "/redoc";
    String documentationPath = "/openapi";

    /** Path of the OpenAPI document the page points at. */
    public ReDocConfiguration withDocumentationPath(String documentationPath) {
        this.documentationPath = documentationPath;
        return this;
    }
}
