/*
 * Stand-in for the javalin-openapi plugin (io.javalin.community.openapi 7.x), which Maven Central
 * does not serve; written from the callers in this project, with only the members they use.
 */
package io.javalin.openapi.plugin;

import io.javalin.openapi.OpenApiInfo;
import io.javalin.openapi.OpenApiServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

/** Settings of {@link OpenApiPlugin}. */
public final class OpenApiPluginConfiguration {

    /** Name of the single document version this plugin serves. */
    static final String DEFAULT_VERSION = "default";

    String documentationPath = "/openapi";
    boolean prettyOutput;
    BiConsumer<String, DefinitionConfiguration> definitionConfigurer = (version, definition) -> {};

    public OpenApiPluginConfiguration withPrettyOutput() {
        this.prettyOutput = true;
        return this;
    }

    public OpenApiPluginConfiguration withDefinitionConfiguration(
            BiConsumer<String, DefinitionConfiguration> definitionConfigurer) {
        this.definitionConfigurer = definitionConfigurer;
        return this;
    }

    /** The document-wide parts: info, servers and security schemes. */
    public static final class DefinitionConfiguration {

        OpenApiInfo info = new OpenApiInfo();
        final List<OpenApiServer> servers = new ArrayList<>();
        final Map<String, Object> securitySchemes = new LinkedHashMap<>();

        public DefinitionConfiguration info(Function<OpenApiInfo, OpenApiInfo> configurer) {
            this.info = configurer.apply(info);
            return this;
        }

        public DefinitionConfiguration server(Function<OpenApiServer, OpenApiServer> configurer) {
            servers.add(configurer.apply(new OpenApiServer()));
            return this;
        }

        /** Adds the HTTP bearer scheme under the name "BearerAuth". */
        public DefinitionConfiguration withBearerAuth() {
            securitySchemes.put("BearerAuth", scheme("type", "http", "scheme", "bearer"));
            return this;
        }

        /** Adds an API key scheme read from the given request header. */
        public DefinitionConfiguration withApiKeyAuth(String schemeName, String headerName) {
            securitySchemes.put(schemeName, scheme("type", "apiKey", "in", "header", "name", headerName));
            return this;
        }

        private static Map<String, Object> scheme(String... keysAndValues) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                map.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return map;
        }
    }
}
