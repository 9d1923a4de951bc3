/*
 * Requires API key authentication on proxy resource paths before they reach the handlers. doFilter
 * matches the URI against the proxy pattern and passes the x-api-key header to
 * ApiKeyAuthenticator. A backend error is answered with a 500 and a missing or unknown key with a
 * 401, and each failure is counted in a Micrometer counter. On success the filter can record the
 * key's usage, stores the User as a request attribute, and attaches a gRPC Context carrying that
 * user while the chain runs. Other paths pass through without authentication.
 */
package com.lanvivio.proxy;

import com.lanvivio.auth.ApiKeyAuthenticator;
import com.lanvivio.auth.ApiKeyLastUsedTracker;
import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.User;

import io.grpc.Context;
import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;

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
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Servlet filter enforcing API key authentication for the proxy endpoints.
 */
public final class ProxyAuthFilter implements Filter {

    public static final String AUTHENTICATED_USER_ATTRIBUTE =
        ProxyAuthFilter.class.getName() + ".authenticatedUser";

    /**
     * Matches "/v1/proxy/", one of three resource kinds, a 36-character id of hex digits and
     * hyphens in any arrangement, then an optional suffix starting with "/". So
     * ".../llms/<id>/chat" matches but ".../llms/<id>chat" does not.
     */
    private static final Pattern PROXY_PATH_PATTERN =
        Pattern.compile("^/v1/proxy/(embedders|rerankers|llms)/([0-9a-fA-F-]{36})(?:(/.*))?$");

    private final ApiKeyAuthenticator authenticationService;
    private final @Nullable ApiKeyLastUsedTracker authObserver;
    private final MeterRegistry registry;

    public ProxyAuthFilter(MeterRegistry registry, DataSource dataSource) {
        // Builds its own authenticator from the data source, with no usage tracking.
        this(registry, new ApiKeyAuthenticator(dataSource), null);
    }

    public ProxyAuthFilter(MeterRegistry registry, ApiKeyAuthenticator authenticationService) {
        this(registry, authenticationService, null);
    }

    public ProxyAuthFilter(
            MeterRegistry registry,
            ApiKeyAuthenticator authenticationService,
            @Nullable ApiKeyLastUsedTracker authObserver) {
        this.registry = registry;
        this.authenticationService = Objects.requireNonNull(authenticationService, "authenticationService");
        // When null, key usage is not recorded.
        this.authObserver = authObserver;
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

        if (!(request instanceof HttpServletRequest httpRequest)
                || !(response instanceof HttpServletResponse httpResponse)) {
            chain.doFilter(request, response);
            return;
        }

        String path = httpRequest.getRequestURI();
        // Only proxy paths are authenticated; every other request continues without checks.
        if (!PROXY_PATH_PATTERN.matcher(path).matches()) {
            chain.doFilter(request, response);
            return;
        }

        String apiKey = httpRequest.getHeader("x-api-key");
        // A null key is passed on as is. The result separates a backend failure (not isSuccess)
        // from a lookup that succeeded but found no user (empty value).
        var authResult = authenticationService.authenticate(apiKey);

        if (!authResult.isSuccess()) {
            Logger.error("Proxy authentication failed due to backend error for path {}: {}", path, authResult.error().getMessage());
            recordAuthFailure("backend_error", "unknown");
            writeJsonError(httpResponse, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Authentication error");
            return;
        }

        Optional<ApiKeyAuthenticator.AuthResult> authenticated = authResult.value();
        if (authenticated.isEmpty()) {
            Logger.warn("Unauthorized proxy request (missing/invalid API key) for path {}", path);
            // The failure type tells an absent header apart from a key that did not authenticate.
            recordAuthFailure(apiKey == null ? "missing_key" : "invalid_key", "unknown");
            writeJsonError(httpResponse, HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
            return;
        }

        ApiKeyAuthenticator.AuthResult authResultValue = authenticated.get();

        // Track API key usage if tracker is configured
        if (authObserver != null) {
            // Usage is recorded before the chain runs, so it counts even if the downstream handler
            // later fails.
            authResultValue.getApiKeyUsage().ifPresent(authObserver::record);
        }

        User user = authResultValue.getUser();

        // Servlet code reads the user from this attribute, while code reading
        // AuthContextHolder.current gets it from the gRPC Context.
        httpRequest.setAttribute(AUTHENTICATED_USER_ATTRIBUTE, user);

        Context context = Context.current().withValue(AuthContextHolder.current, user);
        // attach returns the context that was current, and detach must receive it to restore it;
        // the finally block ensures this even when the chain throws, so the user does not stay
        // attached to the thread.
        Context previous = context.attach();
        try {
            chain.doFilter(httpRequest, httpResponse);
        } finally {
            context.detach(previous);
        }
    }

    /**
     * The message is put into the JSON unescaped; both callers pass fixed text.
     */
    private static void writeJsonError(HttpServletResponse response, int status, String message) throws IOException {
        response.setStatus(status);
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json");
        response.getWriter().write("{\"error\":\"" + message + "\"}");
    }

    public static EnumSet<DispatcherType> getDispatcherTypes() {
        return EnumSet.of(DispatcherType.REQUEST);
    }

    /**
     * Record authentication failure metric.
     *
     * @param failureType type of failure: backend_error, missing_key or invalid_key
     * @param resourceType type of resource targeted by the request (or unknown)
     */
    void recordAuthFailure(String failureType, String resourceType) {
        // Without a registry, failures are only logged.
        if (registry == null) {
            return;
        }

        String safeFailureType = failureType != null ? failureType : "unknown";
        String safeResourceType = resourceType != null ? resourceType : "unknown";

        // Micrometer's register returns the existing counter for the same name and tags, so
        // repeated failures increment one counter per tag pair.
        Counter.builder("lanvivio.proxy.auth_failures.total")
            .description("Failed proxy authentication attempts")
            .tag("failure_type", safeFailureType)
            .tag("resource_type", safeResourceType)
            .register(registry)
            .increment();
    }
}
