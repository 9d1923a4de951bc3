/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import io.javalin.config.JavalinState;
import io.javalin.http.ContentType;
import io.javalin.plugin.Plugin;
import io.javalin.router.ParsedEndpoint;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Serves an OpenAPI 3.1 JSON document at the documentation path (default {@code /openapi}).
 * The document is built at start from the {@link io.javalin.openapi.OpenApi} annotations on the
 * methods of the classes behind the registered route handlers: the handler's own class, its host
 * class and the classes of the values it captures (for {@code adapter::handleX}, the adapter).
 */
public final class OpenApiPlugin extends Plugin<OpenApiPluginConfiguration> {

    public OpenApiPlugin(Consumer<OpenApiPluginConfiguration> userConfig) {
        super(userConfig, new OpenApiPluginConfiguration());
    }

    @Override
    public void onStart(JavalinState state) {
        var definition = new OpenApiPluginConfiguration.DefinitionConfiguration();
        pluginConfig.definitionConfigurer.accept(OpenApiPluginConfiguration.DEFAULT_VERSION, definition);

        var document = new OpenApiDocumentBuilder(definition).build(handlerClasses(state.internalRouter.allHttpHandlers()));
        var mapper = new ObjectMapper();
        if (pluginConfig.prettyOutput) {
            mapper.enable(SerializationFeature.INDENT_OUTPUT);
        }
        final String json;
        try {
            json = mapper.writeValueAsString(document);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Cannot write the OpenAPI document", e);
        }
        state.routes.get(pluginConfig.documentationPath, ctx -> ctx.contentType(ContentType.APPLICATION_JSON).result(json));
    }

    private static List<Class<?>> handlerClasses(List<ParsedEndpoint> endpoints) {
        Set<Class<?>> classes = new LinkedHashSet<>();
        for (ParsedEndpoint parsed : endpoints) {
            Class<?> handlerClass = parsed.endpoint.handler.getClass();
            classes.add(handlerClass);
            classes.add(handlerClass.getNestHost());
            for (Field field : handlerClass.getDeclaredFields()) {
                classes.add(field.getType());
            }
        }
        List<Class<?>> sorted = new ArrayList<>(classes);
        sorted.sort(Comparator.comparing(Class::getName));
        return sorted;
    }

    /** The plain page the Swagger and ReDoc stand-ins serve: a link to the OpenAPI document. */
    public static String documentationLinkPage(String documentationPath) {
        return """
                <!DOCTYPE html>
                <html lang="en">
                <head><meta charset="utf-8"><title>API documentation</title></head>
                <body>
                <h1>API documentation</h1>
                <p>The OpenAPI document: <a href="%1$s">%1$s</a></p>
                </body>
                </html>
                """.formatted(documentationPath);
    }
}
