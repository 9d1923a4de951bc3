/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi.plugin.swagger;

import io.javalin.config.JavalinState;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.plugin.Plugin;

import java.util.function.Consumer;

/**
 * Serves a plain HTML page at {@code /swagger} that links to the OpenAPI document (the Swagger UI
 * scripts are not bundled, and no CDN is used).
 */
public final class SwaggerPlugin extends Plugin<SwaggerConfiguration> {

    public SwaggerPlugin(Consumer<SwaggerConfiguration> userConfig) {
        super(userConfig, new SwaggerConfiguration());
    }

    @Override
    public void onStart(JavalinState state) {
        String page = OpenApiPlugin.documentationLinkPage(pluginConfig.documentationPath);
        state.routes.get(pluginConfig.uiPath, ctx -> ctx.html(page));
    }
}
