package com.lanvivio.cors;

import io.javalin.plugin.bundled.CorsPluginConfig.CorsRule;

import java.util.Objects;

/**
 * Helper for consistently applying the default CORS settings.
 */
public final class CorsDefaults {

    private CorsDefaults() {
    }

    /**
     * Applies the default CORS settings (allowing any host and caching preflight for one hour).
     *
     * @param rule rule to configure
     */
    public static void applyDefaults(CorsRule rule) {
        Objects.requireNonNull(rule, "rule");
        // anyHost allows every origin, so validation rejects these defaults when credentials are
        // allowed.
        rule.anyHost();
        // The value is in seconds, so 3600 caches a preflight for one hour.
        rule.maxAge = 3600;
    }
}
