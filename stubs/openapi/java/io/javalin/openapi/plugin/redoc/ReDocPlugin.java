/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi.plugin.redoc;

import io.javalin.config.JavalinState;
import io.javalin.openapi.plugin.OpenApiPlugin;
import io.javalin.plugin.Plugin;

import java.util.function.Consumer;

/**
 * Serves a plain HTML page at {@code /redoc} that links to the OpenAPI document (the ReDoc
 * scripts are not bundled, and no CDN is used).
 */
public final class ReDocPlugin extends Plugin<ReDocConfiguration> {

    public ReDocPlugin(Consumer<ReDocConfiguration> userConfig) {
        super(userConfig, new ReDocConfiguration());
    }

    @Override
    public void onStart(JavalinState state) {
        String page = OpenApiPlugin.documentationLinkPage(pluginConfig.documentationPath);
        state.routes.get(pluginConfig.uiPath, ctx -> ctx.html(page));
    }
}
