/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi;

/** Field visibility for {@link OpenApiByFields}. */
public enum Visibility {
    PUBLIC
}
