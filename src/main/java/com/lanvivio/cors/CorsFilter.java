/*
 * Applies path-scoped CORS rules as a servlet filter. The factory methods collect rules through a
 * builder, validate each one and freeze the list. doFilter then picks the first rule whose path
 * pattern matches the request URI. processRequest checks the Origin header against that rule: a
 * disallowed origin gets a 400 JSON body, an OPTIONS preflight is answered by the filter itself,
 * and any other request gets a CorsContext request attribute before the chain continues. Requests
 * that are not HTTP, or that have no matching rule or no valid Origin, pass through with no CORS
 * headers written.
 */
package com.lanvivio.cors;

import io.javalin.plugin.bundled.CorsPluginConfig.CorsRule;
import io.javalin.plugin.bundled.CorsUtils;
import io.javalin.plugin.bundled.OriginParts;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Servlet filter applying path-scoped CORS rules configured through Javalin's {@link CorsRule}.
 *
 * <p>Requests whose origin is not allowed are rejected with status 400, and preflight
 * requests are answered directly by the filter.</p>
 */
public final class CorsFilter implements Filter {

    /**
     * Servlet request attribute under which resolved {@link CorsContext} details are stored.
     */
    public static final String CONTEXT_ATTRIBUTE = CorsFilter.class.getName() + ".context";

    /**
     * Ordered and immutable; findRule returns the first entry that matches, so registration order
     * decides which rule wins when path patterns overlap.
     */
    private final List<CorsRuleEntry> rules;

    /**
     * Convenience helper for consumers needing to access the resolved CORS context
     * from servlet request attributes.
     *
     * @param request current servlet request
     * @return the CORS context if present, otherwise {@code null}
     */
    public static @Nullable CorsContext getCorsContext(HttpServletRequest request) {
        // Returns null both when no attribute is set and when the attribute holds some other type.
        Object value = request.getAttribute(CONTEXT_ATTRIBUTE);
        return value instanceof CorsContext ctx ? ctx : null;
    }

    private CorsFilter(List<CorsRuleEntry> rules) {
        this.rules = Objects.requireNonNull(rules, "corsRules");
    }

    /**
     * Creates a filter using a single CORS rule with a custom configurator.
     *
     * @param ruleConfigurator consumer invoked with a mutable rule instance
     * @return configured CORS filter
     */
    public static CorsFilter createForRule(Consumer<CorsRule> ruleConfigurator) {
        Objects.requireNonNull(ruleConfigurator, "configurator");
        // Wraps the single configurator in a one-rule builder call, so it gets the same validation
        // and non-empty check as create.
        return create(builder -> builder.addRule(ruleConfigurator));
    }

    /**
     * Creates a filter using the provided builder to configure multiple rules.
     *
     * @param configurator consumer invoked with a builder capable of registering CORS rules
     * @return configured CORS filter
     */
    public static CorsFilter create(Consumer<CorsRulesBuilder> configurator) {
        Objects.requireNonNull(configurator, "configurator");

        CorsRulesBuilder builder = new CorsRulesBuilder();
        // validateRule runs inside addRule, so an invalid rule throws while the configurator is
        // still running and no filter is built.
        configurator.accept(builder);
        List<CorsRuleEntry> corsRules = builder.build();

        // With no rules, findRule would always return null and every request would pass through
        // unchanged.
        if (corsRules.isEmpty()) {
            throw new IllegalArgumentException("At least one CORS rule must be configured");
        }

        return new CorsFilter(corsRules);
    }

    /**
     * Helper returning the dispatcher types for which the filter should be registered.
     */
    public static EnumSet<DispatcherType> getDispatcherTypes() {
        // Only direct REQUEST dispatches; forwards, includes and error dispatches are not filtered
        // when the filter is registered with this set.
        return EnumSet.of(DispatcherType.REQUEST);
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // No-op
    }

    @Override
    public void destroy() {
        // No-op
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(response, "response");
        Objects.requireNonNull(chain, "chain");

        // Only HTTP requests carry the headers this filter reads, so any other request continues
        // down the chain unchanged.
        if (!(request instanceof HttpServletRequest httpRequest)
            || !(response instanceof HttpServletResponse httpResponse)) {
            chain.doFilter(request, response);
            return;
        }

        // getRequestURI includes the context path and excludes the query string, and path patterns
        // are matched against that value.
        CorsRuleEntry rule = findRule(httpRequest.getRequestURI());
        if (rule == null) {
            chain.doFilter(httpRequest, httpResponse);
            return;
        }

        CorsOutcome outcome = processRequest(rule, httpRequest, httpResponse);
        // Both outcomes have already written a complete response, so the chain is skipped;
        // NO_ACTION lets the request continue to the application.
        if (outcome == CorsOutcome.PREFLIGHT_COMPLETE || outcome == CorsOutcome.REJECTED_ORIGIN) {
            return;
        }

        chain.doFilter(httpRequest, httpResponse);
    }

    private CorsOutcome processRequest(CorsRuleEntry rule,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
        throws IOException {
        String originHeader = request.getHeader("Origin");
        // A missing or malformed Origin means no CORS handling; removing the attribute makes
        // getCorsContext return null for this request even if it was set before.
        if (originHeader == null || !CorsUtils.INSTANCE.isValidOrigin$javalin(originHeader, false)) {
            request.removeAttribute(CONTEXT_ATTRIBUTE);
            return CorsOutcome.NO_ACTION;
        }

        // A null result means the origin is refused, which ends the request with a 400 and skips
        // the chain.
        String allowedOrigin = resolveOrigin(rule.rule, originHeader);
        if (allowedOrigin == null) {
            request.removeAttribute(CONTEXT_ATTRIBUTE);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("application/json");
            response.getWriter().write("{\"error\":\"CORS origin not allowed\"}");
            return CorsOutcome.REJECTED_ORIGIN;
        }

        // The context is stored for simple and preflight requests alike, but only a preflight gets
        // response headers written here.
        boolean preflight = "OPTIONS".equalsIgnoreCase(request.getMethod());
        CorsContext context = new CorsContext(allowedOrigin, rule.rule.allowCredentials, rule.rule.headersToExpose());
        request.setAttribute(CONTEXT_ATTRIBUTE, context);

        if (!preflight) {
            return CorsOutcome.NO_ACTION;
        }

        response.setHeader("Access-Control-Allow-Origin", context.allowOrigin());
        // The Allow-Origin value depends on the request's Origin header, so Vary tells caches not
        // to share the response across origins.
        response.setHeader("Vary", "Origin");

        if (context.allowCredentials()) {
            response.setHeader("Access-Control-Allow-Credentials", "true");
        }

        if (!context.exposedHeaders().isEmpty()) {
            response.setHeader("Access-Control-Expose-Headers", String.join(",", context.exposedHeaders()));
        }

        boolean appliedPreflightMetadata = false;

        // The requested headers and method are echoed back as allowed, with no check against the
        // rule.
        String requestedHeaders = request.getHeader("Access-Control-Request-Headers");
        if (requestedHeaders != null) {
            response.setHeader("Access-Control-Allow-Headers", requestedHeaders);
            appliedPreflightMetadata = true;
        }

        String requestedMethod = request.getHeader("Access-Control-Request-Method");
        if (requestedMethod != null) {
            response.setHeader("Access-Control-Allow-Methods", requestedMethod);
            appliedPreflightMetadata = true;
        }

        // Max-Age is sent only when at least one Access-Control-Request header was echoed, and a
        // negative maxAge suppresses it; with the 3600 set by CorsDefaults, a preflight asking for
        // PUT gets Access-Control-Max-Age: 3600.
        if (appliedPreflightMetadata && rule.rule.maxAge >= 0) {
            response.setHeader("Access-Control-Max-Age", Integer.toString(rule.rule.maxAge));
        }

        // The empty 200 ends the preflight here, so the application never sees the OPTIONS
        // request.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentLength(0);
        return CorsOutcome.PREFLIGHT_COMPLETE;
    }

    private @Nullable String resolveOrigin(CorsRule rule, String requestOrigin) {
        List<String> allowedOrigins = rule.allowedOrigins();

        if (allowedOrigins.contains("*")) {
            return "*";
        }

        if ("null".equals(requestOrigin)) {
            return null;
        }

        if (rule.reflectClientOrigin) {
            return requestOrigin;
        }

        if (allowedOrigins.isEmpty()) {
            return null;
        }

        try {
            String normalizedRequest = requestOrigin.toLowerCase(Locale.ROOT);
            OriginParts requestParts = CorsUtils.INSTANCE.parseAsOriginParts$javalin(normalizedRequest);

            Iterator<String> iterator = allowedOrigins.iterator();
            while (iterator.hasNext()) {
                String normalizedAllowed = iterator.next().toLowerCase(Locale.ROOT);
                OriginParts allowedParts = CorsUtils.INSTANCE.parseAsOriginParts$javalin(normalizedAllowed);
                if (CorsUtils.INSTANCE.originsMatch$javalin(requestParts, allowedParts)) {
                    return requestOrigin;
                }
            }
        } catch (IllegalArgumentException ex) {
            // A malformed request origin or allowed entry ends the whole search and refuses the
            // origin, which processRequest answers with a 400.
            Logger.warn(ex, "Failed to parse CORS origin {}", requestOrigin);
            return null;
        }

        return null;
    }

    /**
     * Called at registration, before a rule is stored. It throws IllegalArgumentException for
     * three combinations: an explicit origin list together with reflection, "*" together with
     * credentials, and neither a list nor reflection.
     */
    private static void validateRule(CorsRule rule) {
        List<String> origins = rule.allowedOrigins();
        boolean hasOriginList = !origins.isEmpty();

        if (hasOriginList && rule.reflectClientOrigin) {
            throw new IllegalArgumentException("Cannot set `allowedOrigins` if `reflectClientOrigin` is true");
        }

        if (origins.contains("*") && rule.allowCredentials) {
            throw new IllegalArgumentException("Cannot use `anyHost()` / Origin: * if `allowCredentials` is true as that is rejected by all browsers.");
        }

        if (!hasOriginList && !rule.reflectClientOrigin) {
            throw new IllegalArgumentException("Origins cannot be empty if `reflectClientOrigin` is false.");
        }
    }

    /**
     * A null URI matches no rule, so the request passes through.
     */
    private @Nullable CorsRuleEntry findRule(@Nullable String requestPath) {
        if (requestPath == null) {
            return null;
        }

        for (CorsRuleEntry entry : rules) {
            if (entry.matchesPath(requestPath)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Holder capturing the resolved CORS configuration for the active request.
     *
     * @param allowOrigin        value to emit via {@code Access-Control-Allow-Origin}
     * @param allowCredentials   whether credentials are allowed
     * @param exposedHeaders     headers explicitly exposed to the client
     */
    public record CorsContext(
        String allowOrigin,
        boolean allowCredentials,
        List<String> exposedHeaders
    ) {
        /**
         * List.copyOf makes the context immutable, so later changes to the rule's list do not
         * reach it; a null element in the list throws.
         */
        public CorsContext(String allowOrigin, boolean allowCredentials, List<String> exposedHeaders) {
            this.allowOrigin = Objects.requireNonNull(allowOrigin, "allowOrigin");
            this.allowCredentials = allowCredentials;
            this.exposedHeaders = List.copyOf(Objects.requireNonNull(exposedHeaders, "exposedHeaders"));
        }
    }

    /**
     * Builder used to register CORS rules.
     */
    public static final class CorsRulesBuilder {
        /**
         * Mutable only while configuring; build hands out an immutable copy.
         */
        private final List<CorsRuleEntry> rules = new ArrayList<>();

        /**
         * Adds a rule configured via the provided consumer.
         *
         * @param ruleConfigurator configuration callback
         * @return this builder instance
         */
        public CorsRulesBuilder addRule(Consumer<CorsRule> ruleConfigurator) {
            Objects.requireNonNull(ruleConfigurator, "ruleConfigurator");
            // Each rule starts from a fresh CorsRule, so no settings are shared between rules.
            CorsRule rule = new CorsRule();
            ruleConfigurator.accept(rule);
            validateRule(rule);
            rules.add(new CorsRuleEntry(rule));
            return this;
        }

        private List<CorsRuleEntry> build() {
            return List.copyOf(rules);
        }
    }

    /**
     * Pairs a rule with its path pattern, normalized once when the rule is registered.
     */
    private static final class CorsRuleEntry {
        private final CorsRule rule;
        private final String pathPattern;

        private CorsRuleEntry(CorsRule rule) {
            this.rule = rule;
            this.pathPattern = normalizePath(rule.path);
        }

        private boolean matchesPath(String requestPath) {
            if ("*".equals(pathPattern) || "/*".equals(pathPattern)) {
                return true;
            }

            if (pathPattern.endsWith("/*")) {
                String prefix = pathPattern.substring(0, pathPattern.length() - 1);
                return requestPath.startsWith(prefix);
            }

            return Objects.equals(pathPattern, requestPath);
        }

        private static String normalizePath(String path) {
            if (path == null || path.isBlank() || "*".equals(path)) {
                return "/*";
            }

            if (!path.startsWith("/")) {
                return "/" + path;
            }

            return path;
        }
    }

    /**
     * Tells doFilter whether a response has already been written.
     */
    private enum CorsOutcome {
        NO_ACTION,
        PREFLIGHT_COMPLETE,
        REJECTED_ORIGIN
    }
}
