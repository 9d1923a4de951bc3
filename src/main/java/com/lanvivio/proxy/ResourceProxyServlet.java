/*
 * Authenticates and authorizes requests under /v1/proxy/{embedders|rerankers|llms}/{id}/..., then
 * forwards them to the endpoint stored for that inference target, using Jetty's ProxyServlet.
 * service runs every check and stores the resolved target and trailing path as request attributes
 * before it calls the base proxy. The overridden hooks (rewriteTarget, copyRequestHeaders and the
 * response callbacks) read those attributes back, so they depend on service having set them first.
 * Upstream CORS headers are removed and the ones CorsFilter computed are applied again, and caller
 * credentials are replaced with the target's API key or Google ADC token. Every outcome records
 * Micrometer metrics, and logs for transient upstream failures are rate-limited through one static
 * throttle that all instances share.
 */
package com.lanvivio.proxy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvivio.auth.AuthContextHolder;
import com.lanvivio.auth.Permission;
import com.lanvivio.auth.User;
import com.lanvivio.cors.CorsFilter;
import com.lanvivio.credentials.AdcCredentialsCache;
import com.lanvivio.credentials.EndpointCredentials;
import com.lanvivio.credentials.ScopedAdcCredentials;
import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.store.EmbedderConfig;
import com.lanvivio.store.InferenceTargetResolver;
import com.lanvivio.store.LlmConfig;
import com.lanvivio.store.RerankerConfig;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import lanvivio.v1.Credentials;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.micrometer.core.instrument.simple.SimpleMeterRegistry;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.Response;
import org.eclipse.jetty.ee10.proxy.ProxyServlet;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Servlet that proxies {@code /v1/proxy/{embedders|rerankers|llms}/{id}/...} requests to their
 * configured upstream endpoints.
 */
public final class ResourceProxyServlet extends ProxyServlet {

	/**
	 * Lower-case names of upstream CORS response headers. filterServerResponseHeader lower-cases
	 * each incoming name before it looks the name up here.
	 */
	private static final Set<String> corsHeaderNames = Set.of("access-control-allow-origin",
			"access-control-allow-credentials", "access-control-allow-headers", "access-control-allow-methods",
			"access-control-expose-headers", "access-control-max-age");

	/**
	 * Lower-case names of the caller's cookie, proxy credential and hop-by-hop headers, never sent
	 * upstream.
	 */
	private static final Set<String> droppedRequestHeaderNames = Set.of("cookie", "proxy-authorization",
			"connection", "keep-alive", "proxy-connection", "te", "trailer", "transfer-encoding", "upgrade");

	/**
	 * Group 1 is the kind segment, group 2 is any 36 characters of hex digits and hyphens, and
	 * group 3 is an optional rest beginning with "/". For example, ".../llms/{id}/chat" yields
	 * group 3 "/chat", and ".../llms/{id}" leaves group 3 null. The character class also matches
	 * strings that UUID.fromString rejects, such as 36 hex digits with no hyphens, so parseTarget
	 * must also handle a bad UUID.
	 */
	public static final String PROXY_PATH_REGEX = "^/v1/proxy/(embedders|rerankers|llms)/([0-9a-fA-F-]{36})(?:(/.*))?$";
	private static final Pattern proxyPathPattern = Pattern.compile(PROXY_PATH_REGEX);

	/**
	 * Used only by sendJsonError to write {"error": message} bodies.
	 */
	private static final ObjectMapper jsonMapper = new ObjectMapper();
	/**
	 * Attribute keys are prefixed with the class name. The target and provider-path keys are set
	 * in service only after all checks pass, and the hooks and recordProxyMetrics read them
	 * afterwards.
	 */
	private static final String TARGET_ATTRIBUTE = ResourceProxyServlet.class.getName() + ".target";
	private static final String providerPathAttribute = ResourceProxyServlet.class.getName() + ".providerPath";
	/**
	 * The start-time and request-size keys are set at the very top of service, so rejected
	 * requests still get a duration and a size.
	 */
	private static final String startTimeAttribute = ResourceProxyServlet.class.getName() + ".startTime";
	private static final String requestSizeAttribute = ResourceProxyServlet.class.getName() + ".requestSize";
	/**
	 * Each failure key is logged at most once per 30-second window. A key whose last log is 10
	 * windows (300 s) old counts as idle and can be evicted.
	 */
	private static final long failureLogWindowNanos = TimeUnit.SECONDS.toNanos(30L);
	private static final long failureLogMaxNanos = failureLogWindowNanos * 10L;
	/**
	 * An idle-key sweep runs on every 256th admission call, not on a timer.
	 */
	private static final int failureLogEvictionInterval = 256;
	/**
	 * The throttle is static, so all servlet instances loaded by the same class loader share its
	 * state.
	 */
	private static final FailureLogThrottle failureLogThrottle = new FailureLogThrottle(failureLogWindowNanos,
                        failureLogMaxNanos, failureLogEvictionInterval);

        /**
         * Never null, because both constructors fall back to a SimpleMeterRegistry. The metrics
         * code therefore needs no null checks.
         */
        private final MeterRegistry meterRegistry;
        /**
         * Incremented when service is entered and decremented in its finally block. The
         * active-requests gauge reads it.
         */
        private final AtomicInteger activeRequests;
	/**
	 * Maps a parsed id to a Result2. In service, a NOT_FOUND failure becomes 404 and any other
	 * failure becomes 500.
	 */
	private final Function<UUID, Result2<InferenceTargetResolver.ResolvedTarget>> targetResolver;
	/**
	 * Used only by fetchAdcAccessToken. Neither constructor checks it for null.
	 */
	private final AdcCredentialsCache adcTokenFetcher;

	/**
	 * Constructs a proxy servlet that resolves targets via the provided data source.
	 *
	 * @param registry       Micrometer registry
	 * @param dataSource     database data source
	 * @param tokenFetcher   ADC token fetcher for GCP credentials
	 */
	public ResourceProxyServlet(@Nullable MeterRegistry registry, DataSource dataSource,
			AdcCredentialsCache tokenFetcher) {
		this.meterRegistry = (registry == null) ? new SimpleMeterRegistry() : registry;
		// dataSource is checked before the resolver is built. The method reference binds that one
		// resolver instance for the servlet's lifetime.
		Objects.requireNonNull(dataSource, "dataSource");
		var resolver = new InferenceTargetResolver(dataSource);
		this.targetResolver = resolver::resolveTarget;
		this.activeRequests = new AtomicInteger();
		this.adcTokenFetcher = tokenFetcher;
		// Runs after activeRequests is assigned, because the gauge builder takes that field as its
		// state object.
		registerActiveRequestsGauge();
	}

	/**
	 * Constructs a proxy servlet with a custom target resolver.
	 *
	 * @param registry         Micrometer registry
	 * @param targetResolver   resolver function returning target metadata
	 * @param tokenFetcher     ADC token fetcher for GCP credentials
	 */
	public ResourceProxyServlet(@Nullable MeterRegistry registry,
			Function<UUID, Result2<InferenceTargetResolver.ResolvedTarget>> targetResolver,
			AdcCredentialsCache tokenFetcher) {
		this.meterRegistry = (registry == null) ? new SimpleMeterRegistry() : registry;
		// This constructor takes a resolver function directly, so no database is involved. Only
		// the resolver is checked for null.
		this.targetResolver = Objects.requireNonNull(targetResolver, "targetResolver");
		this.activeRequests = new AtomicInteger();
		this.adcTokenFetcher = tokenFetcher;
		registerActiveRequestsGauge();
	}

	/**
	 * The gauge calls AtomicInteger::get each time the registry reads it, so it always reports the
	 * live count.
	 */
	private void registerActiveRequestsGauge() {
		Gauge.builder("lanvivio.proxy.active_requests", activeRequests, AtomicInteger::get)
				.description("Current number of in-flight proxy requests")
				.register(meterRegistry);
	}

        /**
         * Checks run in this order: authenticated user, path parse, target lookup, kind match,
         * proxy permission, read permission. Each rejection records metrics with explicit status,
         * type and provider labels, writes its own response with CORS headers, and returns without
         * calling super.service. Only a request that passes every check reaches the base proxy.
         */
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
                // The counter rises before the try block and falls in its finally block, so every
                // call leaves it balanced, including early returns and exceptions.
                activeRequests.incrementAndGet();
                // Captured before any check, so the recorded duration also includes authentication
                // and lookup time.
                req.setAttribute(startTimeAttribute, System.nanoTime());
                // Content-Length is -1 when unknown. recordSizeMetric skips negative sizes.
                req.setAttribute(requestSizeAttribute, req.getContentLengthLong());

                try {
                        // The user comes from a request attribute, falling back to the thread-local context.
                        User user = (User) req.getAttribute(ProxyAuthFilter.AUTHENTICATED_USER_ATTRIBUTE);
                        // The request attribute set by ProxyAuthFilter wins. The thread-local is
                        // consulted only when that attribute is absent.
                        if (user == null) {
                                user = AuthContextHolder.current.get();
                        }
                        // Nothing has been parsed yet, so the resource type and provider labels
                        // are "unknown". Metrics are recorded before the body is written.
                        if (user == null) {
                                Logger.error("Proxy request without authenticated user");
                                recordProxyMetrics(req, resp, null, "401", "unknown", "unknown");
                                sendJsonError(req, resp, HttpServletResponse.SC_UNAUTHORIZED, "Authentication required");
                                return;
                        }

                        ProxyTarget proxyTarget;
                        try {
                                // A path that fails the pattern gives an empty Optional and a bare
                                // 404 with no body. A matching path with an unparseable id throws
                                // IllegalArgumentException, which becomes a 400 JSON error below.
                                Optional<ProxyTarget> target = parseTarget(req.getRequestURI());
                                if (target.isEmpty()) {
                                        recordProxyMetrics(req, resp, null, "404", "unknown", "unknown");
                                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                                        applyCorsHeaders(req, resp);
                                        return;
                                }
                                proxyTarget = target.get();
                        } catch (IllegalArgumentException ex) {
                                Logger.warn(ex, "Invalid proxy path: {}", req.getRequestURI());
                                recordProxyMetrics(req, resp, null, "400", "unknown", "unknown");
                                sendJsonError(req, resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid resource identifier");
                                return;
                        }

                        ResourceKind requestedKind = proxyTarget.kind();
                        // For example, the segment "llms" maps to LLM, which becomes the metric
                        // label "llm".
                        String resourceTypeLabel = requestedKind.name().toLowerCase(Locale.ROOT);
                        Result2<InferenceTargetResolver.ResolvedTarget> resolved = targetResolver.apply(proxyTarget.id());
                        if (!resolved.isSuccess()) {
                                ServiceError error = resolved.error();
                                // A missing target gets a bodiless 404, like an unmatched path.
                                // Any other lookup error gets a generic 500 message, and the
                                // detail goes only to the log.
                                if (error.getCode() == ErrorCode.NOT_FOUND) {
                                        Logger.warn("Proxy target not found for id {}", proxyTarget.id());
                                        recordProxyMetrics(req, resp, null, "404", resourceTypeLabel, "unknown");
                                        resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                                        applyCorsHeaders(req, resp);
                                } else {
                                        Logger.error("Database lookup for proxy target {} failed: {}", proxyTarget.id(),
                                                        error.getMessage());
                                        recordProxyMetrics(req, resp, null, "500", resourceTypeLabel, "unknown");
                                        sendJsonError(req, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                        "Internal server error");
                                }
                                return;
                        }

                        InferenceTargetResolver.ResolvedTarget resolvedTarget = resolved.value();
                        // An existing id requested under the wrong kind, such as an embedder id
                        // under /llms/, gets the same bare 404 as an unknown id.
                        if (resolvedTarget.targetType() != requestedKind.getResourceType()) {
                                Logger.warn("Proxy target not found for type {} and id {}", requestedKind, proxyTarget.id());
                                recordProxyMetrics(req, resp, null, "404", resourceTypeLabel, "unknown");
                                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                                applyCorsHeaders(req, resp);
                                return;
                        }

                        // Ownership is decided by comparing ownerId with the user's id; a null ownerId
                        // means no user counts as owner.
                        UUID targetOwnerId = resolvedTarget.ownerId();
                        // A null ownerId makes isOwner false, so only the ANY permissions can
                        // authorize the request.
                        boolean isOwner = targetOwnerId != null && targetOwnerId.equals(user.getId());

                        // Trace: a user holding PROXY_ANY skips this block whether or not they own
                        // the target. Without PROXY_ANY, the user must both own the target and
                        // hold PROXY_OWN. Either failure gives 403 and increments the auth-failure
                        // counter.
                        boolean canProxyAny = user.hasPermission(Permission.PROXY_INFERENCE_TARGET_ANY);
                        boolean canProxyOwn = user.hasPermission(Permission.PROXY_INFERENCE_TARGET_OWN);
                        if (!canProxyAny) {
                                if (!isOwner) {
                                        Logger.warn("User {} lacks PROXY_ANY permission for target {}", user.getId(),
                                                        proxyTarget.id());
                                        // The target is resolved by now, so the metrics carry its
                                        // real provider label instead of "unknown".
                                        recordAuthFailure("missing_permission", resourceTypeLabel);
                                        recordProxyMetrics(req, resp, null, "403", resourceTypeLabel,
                                                        resolvedTarget.provider());
                                        sendJsonError(req, resp, HttpServletResponse.SC_FORBIDDEN, "Permission denied");
                                        return;
                                }
                                if (!canProxyOwn) {
                                        Logger.warn("User {} lacks PROXY_OWN permission for target {}", user.getId(),
                                                        proxyTarget.id());
                                        recordAuthFailure("missing_permission", resourceTypeLabel);
                                        recordProxyMetrics(req, resp, null, "403", resourceTypeLabel,
                                                        resolvedTarget.provider());
                                        sendJsonError(req, resp, HttpServletResponse.SC_FORBIDDEN, "Permission denied");
                                        return;
                                }
                        }

                        // Owners are checked only against the kind's READ_*_OWN permission, and
                        // non-owners only against READ_*_ANY. For example, a non-owner with
                        // PROXY_ANY but only READ_LLM_OWN is refused here.
                        Permission requiredPermission = requestedKind.readPermission(isOwner);
                        if (!user.hasPermission(requiredPermission)) {
                                Logger.warn("User {} lacks {} permission for target {}", user.getId(), requiredPermission,
                                                proxyTarget.id());
                                recordAuthFailure("missing_permission", resourceTypeLabel);
                                recordProxyMetrics(req, resp, null, "403", resourceTypeLabel,
                                                resolvedTarget.provider());
                                sendJsonError(req, resp, HttpServletResponse.SC_FORBIDDEN, "Permission denied");
                                return;
                        }

                        // Attach target and remaining path to the request attributes for later proxy steps.
                        req.setAttribute(TARGET_ATTRIBUTE, resolvedTarget);
                        req.setAttribute(providerPathAttribute, proxyTarget.path());

                        // Proceed with proxying using the base implementation
                        super.service(req, resp);
                } finally {
                        activeRequests.decrementAndGet();
                }
        }

	/**
	 * Builds the upstream URL from the resolved target and the provider path.
	 */
	@Override
	protected @Nullable String rewriteTarget(HttpServletRequest clientRequest) {
		// Returning null tells the base proxy that the request could not be rewritten, so no
		// upstream request is sent. That happens when service never stored a target, or when the
		// target has no endpoint URL.
		InferenceTargetResolver.ResolvedTarget resolved = (InferenceTargetResolver.ResolvedTarget) clientRequest
				.getAttribute(TARGET_ATTRIBUTE);
		if (resolved == null) {
			Logger.error("Missing resolved target in request attributes");
			return null;
		}

		// The stored endpoint URL is used as the upstream base URL.
		String baseUrl = resolved.endpointUrl();
		if (Strings.isNullOrEmpty(baseUrl)) {
			Logger.error("Resolved target {} has no endpoint URL", resolved.targetId());
			return null;
		}

		String providerPath = (String) clientRequest.getAttribute(providerPathAttribute);
		// The query string is taken raw from the client request and appended unchanged. See
		// buildUpstreamUrl for how slashes are joined.
		String target = buildUpstreamUrl(baseUrl, providerPath, clientRequest.getQueryString());
		Logger.debug("Proxying request to {}", target);
		return target;
	}

	/**
	 * Mirrors client headers but strips the host, auth, cookie and hop-by-hop headers, then
	 * injects upstream credentials.
	 */
	@Override
	protected void copyRequestHeaders(HttpServletRequest clientRequest, Request proxyRequest) {
		// Read once before the header loop. endpointAuthenticationFor returns null for a null
		// target, which leads to the empty-Bearer branch.
		var resolved = (InferenceTargetResolver.ResolvedTarget) clientRequest.getAttribute(TARGET_ATTRIBUTE);
		var headerNames = clientRequest.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			var name = headerNames.nextElement();
			// The caller's Host, Authorization, x-api-key, cookie, proxy credential and hop-by-hop
			// headers never reach the upstream; upstream credentials come only from the target's
			// configuration below.
			if (isSkippedRequestHeader(name)) {
				continue;
			}
			var values = clientRequest.getHeaders(name);
			while (values.hasMoreElements()) {
				var value = values.nextElement();
				// Values are added one by one, so a header that appears several times keeps all
				// its values in their original order.
				proxyRequest.headers(h -> h.add(name, value));
			}
		}

		// With no credentials configured, Authorization is set to "Bearer " with no token, and the
		// request proceeds.
		var endpointAuth = endpointAuthenticationFor(resolved);
		if (endpointAuth == null) {
			Logger.debug("No endpoint authentication configuration found for {}. Passing through with empty Bearer.",
					resolved);
			proxyRequest.headers(h -> h.put("Authorization", "Bearer "));
			return;
		}

		// An API key is sent as a Bearer token, or as "Bearer " when the secret is null or empty.
		// If the credentials are neither an API key nor ADC, no Authorization header is added,
		// because the caller's header was already stripped.
		var creds = new EndpointCredentials(endpointAuth);
		if (creds.isApiKey()) {
			applyBearerToken(proxyRequest, creds.getApiKeySecret());
		} else if (creds.isGcpAdc()) {
			Credentials.GcpAdcAuth adcAuth = creds.getGcpAdcAuth();
			// A missing ADC configuration yields an error without touching the header. A failed
			// token fetch leaves Authorization set to "Bearer " by applyTokenResult. Both cases
			// then abort the request.
			ServiceError error = (adcAuth == null)
					? ServiceError.internal("ADC credentials unavailable")
					: applyTokenResult(proxyRequest, fetchAdcAccessToken(adcAuth));
			if (!error.isOk()) {
				String message =
						Strings.isNullOrEmpty(error.getMessage()) ? "ADC credentials unavailable" : error.getMessage();
				// The abort carries an AdcCredentialException. onProxyResponseFailure finds it in
				// the cause chain and logs its message as a warning instead of an error.
				proxyRequest.abort(new AdcCredentialException(message));
			}
		}
	}

	/**
	 * Drops CORS headers from upstream responses so the servlet's own CORS headers apply.
	 */
	@Override
	protected @Nullable String filterServerResponseHeader(HttpServletRequest clientRequest, Response serverResponse,
			String headerName, String headerValue) {
		// Returning null drops the header. Any other name keeps its upstream value unchanged.
		var lowerName = headerName.toLowerCase(Locale.ROOT);
		if (corsHeaderNames.contains(lowerName)) {
			return null;
		}
		return headerValue;
	}

	/**
	 * Mirrors the base response header copy but then reapplies servlet CORS
	 * headers.
	 */
	@Override
	protected void onServerResponseHeaders(HttpServletRequest clientRequest, HttpServletResponse proxyResponse,
			Response serverResponse) {
		// The base copy runs first, with upstream CORS headers already filtered out, and then the
		// servlet's CORS values are set on the client response.
		super.onServerResponseHeaders(clientRequest, proxyResponse, serverResponse);
		applyCorsHeaders(clientRequest, proxyResponse);
	}

	@Override
	protected void sendProxyResponseError(HttpServletRequest clientRequest, HttpServletResponse proxyResponse,
			int status) {
		// CORS headers go on before the base class writes the error, so error responses also carry
		// them.
		applyCorsHeaders(clientRequest, proxyResponse);
		super.sendProxyResponseError(clientRequest, proxyResponse, status);
	}

	/**
	 * On success, any Authorization header is replaced with the fetched token. On failure it is
	 * replaced with "Bearer " and the error is returned, and the caller checks isOk.
	 */
	private ServiceError applyTokenResult(Request request, Result2<String> tokenResult) {
		if (tokenResult.isSuccess()) {
			request.headers(h -> h.put("Authorization", "Bearer " + tokenResult.value()));
			return ServiceError.ok();
		}
		request.headers(h -> h.put("Authorization", "Bearer "));
		return tokenResult.error();
	}

	/**
	 * put replaces any existing Authorization value. This method always returns ok, so an empty
	 * secret does not stop the request.
	 */
	private ServiceError applyBearerToken(Request request, @Nullable String secret) {
		if (!Strings.isNullOrEmpty(secret)) {
			request.headers(h -> h.put("Authorization", "Bearer " + secret));
		} else {
			request.headers(h -> h.put("Authorization", "Bearer "));
		}
		return ServiceError.ok();
	}

	@Override
	protected void onProxyResponseSuccess(HttpServletRequest clientRequest, HttpServletResponse proxyResponse,
			Response serverResponse) {
		// No overrides are passed, so the labels come from the stored target and the status comes
		// from the upstream response.
		recordProxyMetrics(clientRequest, proxyResponse, serverResponse, null, null, null);

		InferenceTargetResolver.ResolvedTarget resolved = (InferenceTargetResolver.ResolvedTarget) clientRequest
				.getAttribute(TARGET_ATTRIBUTE);

		// Preference order is upstream status, then client response status, then 0 when both are
		// null.
		int status = (serverResponse != null) ? serverResponse.getStatus()
				: (proxyResponse != null) ? proxyResponse.getStatus() : 0;

		String targetTypeLabel = (resolved != null) ? resolved.targetType().toString() : "unknown";
		String targetIdLabel = (resolved != null) ? resolved.targetId().toString() : "unknown";
		String method = clientRequest.getMethod();

		// 2xx and 3xx statuses are logged at info. Any other status, including 0, is logged at
		// warn.
		if (status >= 200 && status < 400) {
			Logger.info("Proxy request succeeded: type={} targetId={} method={} status={}", targetTypeLabel,
					targetIdLabel, method, status);
		} else {
			Logger.warn("Proxy request completed with non-success status: type={} targetId={} method={} status={}",
					targetTypeLabel, targetIdLabel, method, status);
		}

		// The base implementation finishes the client response after the logging.
		super.onProxyResponseSuccess(clientRequest, proxyResponse, serverResponse);
	}

	@Override
	protected void onProxyResponseFailure(HttpServletRequest clientRequest, HttpServletResponse proxyResponse,
			Response serverResponse, Throwable failure) {
		// Failures are counted with the same metrics as successes. The status falls back to the
		// client response status when there is no upstream response.
		recordProxyMetrics(clientRequest, proxyResponse, serverResponse, null, null, null);

		InferenceTargetResolver.ResolvedTarget resolved = (InferenceTargetResolver.ResolvedTarget) clientRequest
				.getAttribute(TARGET_ATTRIBUTE);
		String targetTypeLabel = (resolved != null) ? resolved.targetType().toString() : "unknown";
		String targetIdLabel = (resolved != null) ? resolved.targetId().toString() : "unknown";
		String method = clientRequest.getMethod();
		String path = clientRequest.getRequestURI();

		// There are three logging paths. ADC failures get a warning with the exception message and
		// a debug stack trace. Transient network failures get a throttled warning with the
		// root-cause summary. Anything else is logged at error with the full stack trace every
		// time.
		String summary = describeFailure(failure);
		AdcCredentialException adcFailure = findCause(failure, AdcCredentialException.class);
		if (adcFailure != null) {
			String message = Strings.isNullOrEmpty(adcFailure.getMessage()) ? "ADC credentials unavailable"
					: adcFailure.getMessage();
			Logger.warn("Proxy request failed: type={} targetId={} method={} path={} cause={}", targetTypeLabel,
					targetIdLabel, method, path, message);
			Logger.debug(failure, "Proxy credential failure details for target {} ({} {})", targetIdLabel, method,
					path);
		} else if (isTransientFailure(failure)) {
			// Trace for one key: failures at 0 s, 10 s, 20 s and 35 s give a log at 0 s, two
			// suppressed failures, then a log at 35 s ending in " suppressed=2".
			FailureLogDecision decision = admitFailureLog(targetTypeLabel, targetIdLabel, failure, System.nanoTime());
			if (decision.getAdmitted()) {
					String suffix = (decision.getSuppressedCount() > 0)
							? " suppressed=" + decision.getSuppressedCount()
							: "";
                        Logger.warn("Proxy request failed: type={} targetId={} method={} path={} cause={}{}",
                                        targetTypeLabel, targetIdLabel, method, path, summary, suffix);
                        Logger.debug(failure, "Proxy upstream failure details for target {} ({} {})", targetIdLabel,
                                        method, path);
                }
        } else {
			Logger.error(failure, "Proxy request failed: type={} targetId={} method={} path={}", targetTypeLabel,
					targetIdLabel, method, path);
		}

		super.onProxyResponseFailure(clientRequest, proxyResponse, serverResponse, failure);
	}

	/**
	 * Returns empty when the URI does not match. Throws IllegalArgumentException when group 2 is
	 * not a valid UUID, and service maps that exception to 400.
	 */
	static Optional<ProxyTarget> parseTarget(String requestUri) {
		Matcher matcher = proxyPathPattern.matcher(requestUri);
		if (!matcher.matches()) {
			return Optional.empty();
		}

		ResourceKind kind = ResourceKind.fromPathSegment(matcher.group(1));
		if (kind == null) {
			return Optional.empty();
		}

		UUID id;
		try {
			id = UUID.fromString(matcher.group(2));
		} catch (IllegalArgumentException ex) {
			throw new IllegalArgumentException("Invalid resource UUID", ex);
		}

		// Group 3 is null when nothing follows the id, so the path becomes "".
		String path = Optional.ofNullable(matcher.group(3)).orElse("");
		return Optional.of(new ProxyTarget(kind, id, path));
	}

	/**
	 * Host, Authorization and x-api-key are compared case-insensitively, and the remaining names
	 * are matched after lower-casing.
	 */
	private static boolean isSkippedRequestHeader(String headerName) {
		return "x-api-key".equalsIgnoreCase(headerName) || "host".equalsIgnoreCase(headerName)
				|| "authorization".equalsIgnoreCase(headerName)
				|| droppedRequestHeaderNames.contains(headerName.toLowerCase(Locale.ROOT));
	}

	/**
	 * Builds {@code {baseUrl}{providerPath}} and appends the query string when
	 * present.
	 */
	static String buildUpstreamUrl(String baseUrl, @Nullable String providerPath, @Nullable String query) {
		// Trace: base "…/v1/", path "chat" and query "a=1" give path "/chat", then the base's
		// single trailing slash is trimmed, giving "…/v1/chat?a=1". With an empty path the base is
		// kept as is, trailing slash included, and an empty query appends no "?".
		Objects.requireNonNull(baseUrl, "baseUrl");
		String path = (providerPath == null) ? "" : providerPath;
		if (!path.isEmpty() && !path.startsWith("/")) {
			path = "/" + path;
		}

		String normalizedBase = baseUrl;
		if (normalizedBase.endsWith("/") && !path.isEmpty()) {
			normalizedBase = normalizedBase.substring(0, normalizedBase.length() - 1);
		}

		StringBuilder builder = new StringBuilder(normalizedBase);
		builder.append(path);
		if (!Strings.isNullOrEmpty(query)) {
			builder.append('?').append(query);
		}
		return builder.toString();
	}

	/**
	 * Returns the credentials from the config that matches the target type. Returns null when the
	 * target is null or that config is absent.
	 */
	private static Credentials.@Nullable EndpointAuthentication endpointAuthenticationFor(
			InferenceTargetResolver.@Nullable ResolvedTarget resolved) {
		if (resolved == null) {
			return null;
		}

		return switch (resolved.targetType()) {
		case EMBEDDER -> resolved.embedderOptional().map(EmbedderConfig::getCredentials).orElse(null);
		case RERANKER -> resolved.rerankerOptional().map(RerankerConfig::getCredentials).orElse(null);
		case LLM -> resolved.llmOptional().map(LlmConfig::getCredentials).orElse(null);
		};
	}

	/**
	 * Sets Vary to Origin when the response has no Vary header. Otherwise it checks each existing
	 * Vary value's comma-separated tokens case-insensitively, so "Accept-Encoding, origin" counts
	 * as present, and adds a separate Vary header only when Origin is missing.
	 */
	private static void addVaryOrigin(HttpServletResponse response) {
		Collection<String> varyValues = response.getHeaders("Vary");

		if (varyValues == null || varyValues.isEmpty()) {
			response.setHeader("Vary", "Origin");
			return;
		}

		boolean alreadyPresent = varyValues.stream().anyMatch(h -> headerListContains(h, "origin"));

		if (!alreadyPresent) {
			response.addHeader("Vary", "Origin");
		}
	}

	private static boolean headerListContains(String headerValue, String token) {
		if (headerValue == null) {
			return false;
		}
		for (String part : Splitter.on(',').trimResults().split(headerValue)) {
			if (part.equalsIgnoreCase(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Status and CORS headers are set before the writer is obtained, and the character encoding is
	 * set before getWriter so the JSON body is written as UTF-8.
	 */
	private void sendJsonError(HttpServletRequest request, HttpServletResponse response, int status, String message)
			throws IOException {
		response.setStatus(status);
		applyCorsHeaders(request, response);
		response.setContentType("application/json");
		response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		jsonMapper.writeValue(response.getWriter(), Map.of("error", message));
	}

	/**
	 * Aligns proxy responses with CorsFilter output so browsers treat upstream
	 * responses like other REST endpoints.
	 */
	private void applyCorsHeaders(HttpServletRequest request, HttpServletResponse response) {
		// Nothing is added when CorsFilter stored no context for this request.
		CorsFilter.CorsContext corsContext = CorsFilter.getCorsContext(request);
		if (corsContext == null) {
			return;
		}

		response.setHeader("Access-Control-Allow-Origin", corsContext.allowOrigin());
		if (corsContext.allowCredentials()) {
			response.setHeader("Access-Control-Allow-Credentials", "true");
		}
		if (!corsContext.exposedHeaders().isEmpty()) {
			response.setHeader("Access-Control-Expose-Headers", String.join(",", corsContext.exposedHeaders()));
		}
		addVaryOrigin(response);
	}

	/**
	 * Override arguments let the early rejections in service label metrics before any target is
	 * stored. When an override is null, the value comes from the stored target or the response
	 * status, and "unknown" or "0" is used when neither is available.
	 */
	private void recordProxyMetrics(HttpServletRequest request, HttpServletResponse servletResponse,
			@Nullable Response upstreamResponse, @Nullable String statusOverride, @Nullable String resourceTypeOverride,
			@Nullable String providerOverride) {
		InferenceTargetResolver.ResolvedTarget resolved = (InferenceTargetResolver.ResolvedTarget) request
				.getAttribute(TARGET_ATTRIBUTE);
		String resourceType = (resourceTypeOverride != null) ? resourceTypeOverride
				: (resolved != null) ? resolved.targetType().name().toLowerCase(Locale.ROOT) : "unknown";
		String providerType = (providerOverride != null) ? providerOverride
				: (resolved != null) ? resolved.provider() : "unknown";
		String method = request.getMethod();
		String status = (statusOverride != null) ? statusOverride
				: upstreamStatus(upstreamResponse, servletResponse);
		if (Strings.isNullOrEmpty(status)) {
			status = "0";
		}
		// status is non-empty at this point, so charAt(0) is defined. For example, "404" becomes
		// "4xx" and "0" becomes "0xx".
		String statusClass = status.charAt(0) + "xx";

		Counter.builder("lanvivio.proxy.requests.total")
				.description("Total number of proxy requests")
				.tag("resource_type", resourceType)
				.tag("method", method)
				.tag("status", status)
				.tag("provider_type", providerType)
				.register(meterRegistry)
				.increment();

		// The per-resource counter only moves once a target is stored, so requests rejected before
		// forwarding never add to it.
		if (resolved != null) {
			Counter.builder("lanvivio.proxy.resource_usage.total")
					.description("Total proxy usage per resource")
					.tag("resource_type", resourceType)
					.tag("resource_id", resolved.targetId().toString())
					.register(meterRegistry)
					.increment();
		}

		Long startTime = (Long) request.getAttribute(startTimeAttribute);
		if (startTime != null) {
			long durationNanos = System.nanoTime() - startTime;
			// Negative durations are skipped, and a zero duration is raised to 1 ns before it is
			// recorded.
			if (durationNanos >= 0) {
				durationNanos = Math.max(durationNanos, 1L);
				Timer.builder("lanvivio.proxy.request.duration")
						.description("Proxy request duration including upstream latency")
						.tag("resource_type", resourceType)
						.tag("provider_type", providerType)
						.tag("status_class", statusClass)
						.register(meterRegistry)
						.record(durationNanos, TimeUnit.NANOSECONDS);
			}
		}

		recordSizeMetric("lanvivio.proxy.request.size.bytes", resourceType, method, requestSize(request));
		recordSizeMetric("lanvivio.proxy.response.size.bytes", resourceType, method,
				responseSize(upstreamResponse, servletResponse));

		// Only 5xx statuses for a stored target count as provider errors. Early 500 rejections
		// have no target attribute, so they are excluded.
		if (status.startsWith("5") && resolved != null) {
			Counter.builder("lanvivio.proxy.provider_errors.total")
					.description("Errors returned by upstream providers")
					.tag("provider_type", providerType)
					.tag("status", status)
					.tag("resource_id", resolved.targetId().toString())
					.register(meterRegistry)
					.increment();
		}
	}

	/**
	 * A failure from the token call on the scoped credentials is passed through unchanged. A
	 * failure to get the credentials themselves logs the scopes and quota project at debug and
	 * returns a generic internal error.
	 */
	private Result2<String> fetchAdcAccessToken(Credentials.GcpAdcAuth adcAuth) {
		Result2<ScopedAdcCredentials> credsResult = adcTokenFetcher.getScopedCredentials(adcAuth);
		if (credsResult.isSuccess()) {
			return credsResult.value().getAccessToken();
		}
		Logger.debug("Failed to fetch Google ADC access token for proxy target (scopes={}, quotaProject={})",
				adcAuth.getScopesList(), Strings.emptyToNull(adcAuth.getQuotaProjectId()));
		return Result2.failure(ServiceError.internal("Failed to fetch Google ADC access token"));
	}

	/**
	 * A status of 0 or less counts as absent, so the method falls back to the client response
	 * status and finally to "0".
	 */
	private String upstreamStatus(@Nullable Response upstreamResponse, HttpServletResponse servletResponse) {
		if (upstreamResponse != null && upstreamResponse.getStatus() > 0) {
			return Integer.toString(upstreamResponse.getStatus());
		}
		if (servletResponse != null && servletResponse.getStatus() > 0) {
			return Integer.toString(servletResponse.getStatus());
		}
		return "0";
	}

	/**
	 * Prefers the length captured on entry to service, and reads the live value only when that
	 * attribute is missing or not a Long.
	 */
	private long requestSize(HttpServletRequest request) {
		Object cached = request.getAttribute(requestSizeAttribute);
		if (cached instanceof Long size) {
			return size;
		}
		return request.getContentLengthLong();
	}

	/**
	 * The upstream Content-Length is tried first, and an unparseable upstream value falls through
	 * to the client response header. -1 means unknown, so responses without Content-Length, such
	 * as chunked ones, are not recorded.
	 */
	private long responseSize(@Nullable Response upstreamResponse, HttpServletResponse servletResponse) {
		if (upstreamResponse != null) {
			String header = upstreamResponse.getHeaders().get("Content-Length");
			if (header != null) {
				try {
					return Long.parseLong(header);
				} catch (NumberFormatException ignore) {
					// fall through to servlet response
				}
			}
		}
		if (servletResponse != null) {
			String header = servletResponse.getHeader("Content-Length");
			if (header != null) {
				try {
					return Long.parseLong(header);
				} catch (NumberFormatException ignore) {
					return -1;
				}
			}
		}
		return -1;
	}

	private void recordSizeMetric(String name, String resourceType, String method, long bytes) {
		// Negative sizes mean unknown and are not recorded, so they cannot distort the
		// distribution.
		if (bytes < 0) {
			return;
		}
		DistributionSummary.builder(name)
				.description("Proxy payload sizes in bytes")
				.baseUnit("bytes")
				.tag("resource_type", resourceType)
				.tag("method", method)
				.register(meterRegistry)
				.record(bytes);
	}

	/**
	 * Currently called only with "missing_permission", from the 403 paths in service.
	 */
	private void recordAuthFailure(String failureType, String resourceType) {
		Counter.builder("lanvivio.proxy.auth_failures.total")
				.description("Failed proxy authentication or authorization attempts")
				.tag("failure_type", failureType)
				.tag("resource_type", resourceType)
				.register(meterRegistry)
				.increment();
	}

	/**
	 * Marks a request aborted for credential reasons. onProxyResponseFailure recognizes it by type
	 * anywhere in the failure's cause chain.
	 */
	private static final class AdcCredentialException extends RuntimeException {
		private AdcCredentialException(String message) {
			super(message);
		}
	}

	/**
	 * True if any exception in the cause chain is one of these types. ConnectException and
	 * NoRouteToHostException are also SocketException subclasses, so the final check covers them
	 * too.
	 */
	private static boolean isTransientFailure(Throwable failure) {
		return findCause(failure, ConnectException.class) != null
				|| findCause(failure, UnknownHostException.class) != null
				|| findCause(failure, SocketTimeoutException.class) != null
				|| findCause(failure, TimeoutException.class) != null
				|| findCause(failure, NoRouteToHostException.class) != null
				|| findCause(failure, SocketException.class) != null;
	}

	/**
	 * Returns, for example, "ConnectException: Connection refused", or only the class name when
	 * the root message is null or blank.
	 */
	private static String describeFailure(Throwable failure) {
		Throwable root = rootCause(failure);
		String message = root.getMessage();
		if (message == null || message.isBlank()) {
			return root.getClass().getSimpleName();
		}
		return root.getClass().getSimpleName() + ": " + message;
	}

	private static Throwable rootCause(Throwable failure) {
		Throwable current = failure;
		// Stops at an exception whose cause is itself, so self-referencing causes do not loop
		// forever.
		while (current.getCause() != null && current.getCause() != current) {
			current = current.getCause();
		}
		return current;
	}

	/**
	 * Checks the failure itself first, then each cause in turn, and returns the first match or
	 * null.
	 */
	private static <T extends Throwable> @Nullable T findCause(Throwable failure, Class<T> type) {
		Throwable current = failure;
		while (current != null) {
			if (type.isInstance(current)) {
				return type.cast(current);
			}
			current = current.getCause();
		}
		return null;
	}

	/**
	 * Keys combine the type label, target id label and root-cause class name, so different
	 * exception types on one target are throttled separately.
	 */
	private static String failureKey(String targetTypeLabel, String targetIdLabel, Throwable failure) {
		return Strings.nullToEmpty(targetTypeLabel) + ":" + Strings.nullToEmpty(targetIdLabel) + ":"
				+ rootCause(failure).getClass().getName();
	}

	/**
	 * Package-private static entry points to the shared throttle. They accept an explicit clock
	 * value instead of reading System.nanoTime themselves.
	 */
	static FailureLogDecision admitFailureLog(String targetTypeLabel, String targetIdLabel, Throwable failure,
			long nowNanos) {
		return failureLogThrottle.admit(failureKey(targetTypeLabel, targetIdLabel, failure), nowNanos);
	}

	static void resetFailureLog() {
		failureLogThrottle.reset();
	}

	static int evictIdleFailureKeys(long nowNanos) {
		return failureLogThrottle.evictIdle(nowNanos);
	}

	static long failureLogWindowNanos() {
		return failureLogWindowNanos;
	}

	static long failureLogMaxGap() {
		return failureLogMaxNanos;
	}

	/**
	 * admitted says whether to log now. suppressedCount is the number of failures dropped since
	 * the last admitted log, and it is always 0 when admitted is false.
	 */
	record FailureLogDecision(boolean admitted, int suppressedCount) {
		public boolean getAdmitted() {
			return admitted;
		}

		public int getSuppressedCount() {
			return suppressedCount;
		}
	}

	/**
	 * The constructor clamps its inputs: the window is at least 1 ns, the idle age is at least one
	 * window, and the eviction interval is at least 1, so the modulo in maybeEvict never divides
	 * by zero.
	 */
	static final class FailureLogThrottle {
		private final long windowNanos;
		private final long maxNanos;
		private final int evictionInterval;
		private final ConcurrentHashMap<String, FailureLogState> states = new ConcurrentHashMap<>();
		private final AtomicInteger admissionCalls = new AtomicInteger();

		FailureLogThrottle(long windowNanos, long maxNanos, int evictionInterval) {
			this.windowNanos = Math.max(windowNanos, 1L);
			this.maxNanos = Math.max(maxNanos, this.windowNanos);
			this.evictionInterval = Math.max(evictionInterval, 1);
		}

		FailureLogDecision admit(String key, long nowNanos) {
			FailureLogDecision[] outcome = new FailureLogDecision[1];
			// compute runs atomically for each key, so concurrent failures for one key update its
			// state one at a time. The single-element array carries the decision out of the
			// lambda.
			states.compute(key, (k, state) -> {
				FailureLogState target = (state == null) ? new FailureLogState() : state;
				outcome[0] = target.admit(nowNanos, windowNanos);
				return target;
			});
			// Eviction runs after compute returns, outside the per-key update.
			maybeEvict(nowNanos);
			return outcome[0];
		}

		void reset() {
			states.clear();
			admissionCalls.set(0);
		}

		int evictIdle(long nowNanos) {
			AtomicInteger evicted = new AtomicInteger();
			for (var entry : states.entrySet()) {
				String key = entry.getKey();
				// computeIfPresent re-checks idleness atomically, so a key admitted concurrently
				// is not removed mid-update. Returning null deletes the entry.
				states.computeIfPresent(key, (k, state) -> {
					if (state.isIdle(nowNanos, maxNanos)) {
						evicted.incrementAndGet();
						return null;
					}
					return state;
				});
			}
			return evicted.get();
		}

		private void maybeEvict(long nowNanos) {
			// With an interval of 256, the sweep runs on the 256th, 512th and later multiples of
			// 256 admission calls.
			if (admissionCalls.incrementAndGet() % evictionInterval == 0) {
				evictIdle(nowNanos);
			}
		}
	}

	/**
	 * lastLoggedNanos == 0 means this key has never been logged. suppressed counts failures
	 * dropped since the last log. Both fields change only inside ConcurrentHashMap compute calls.
	 */
	private static final class FailureLogState {
		private long lastLoggedNanos;
		private int suppressed;

		FailureLogDecision admit(long nowNanos, long windowNanos) {
			// Clamped to at least 1 so that a stored time can never equal the 0 "never logged"
			// marker.
			long sanitized = Math.max(nowNanos, 1L);
			// Inside the window the failure is counted and dropped, and the decision reports no
			// suppressed count.
			if (lastLoggedNanos != 0 && sanitized - lastLoggedNanos < windowNanos) {
				suppressed++;
				return new FailureLogDecision(false, 0);
			}
			// An admitted log resets the window start and hands back the count of failures dropped
			// since the previous log.
			lastLoggedNanos = sanitized;
			int flushed = suppressed;
			suppressed = 0;
			return new FailureLogDecision(true, flushed);
		}

		boolean isIdle(long nowNanos, long maxNanos) {
			// A never-logged state is never idle. With the default settings a key becomes idle 300
			// s after its last log.
			return lastLoggedNanos > 0 && nowNanos - lastLoggedNanos >= maxNanos;
		}
	}

	/**
	 * Encapsulates parsed proxy information such as the requested resource kind, identifier, and trailing path.
	 *
	 * @param kind     resource type requested via the proxy
	 * @param id       identifier of the requested resource
	 * @param path     provider-relative path (starts with a slash, or empty)
	 */
	record ProxyTarget(ResourceKind kind, UUID id, String path) {
		/**
		 * Kind and id must be non-null, and a null path is normalized to "".
		 */
		public ProxyTarget(ResourceKind kind, UUID id, String path) {
			this.kind = Objects.requireNonNull(kind, "resourceKind");
			this.id = Objects.requireNonNull(id, "resourceId");
			this.path = (path == null) ? "" : path;
		}
	}

	/**
	 * Describes the various resource kinds that can be proxied via the /v1/proxy
	 * surface.
	 */
	enum ResourceKind {
		/**
		 * Each constant links its URL segment and stored target type with the OWN and ANY read
		 * permissions checked in service.
		 */
		EMBEDDER("embedders", InferenceTargetResolver.TargetType2.EMBEDDER, Permission.READ_EMBEDDER_OWN, Permission.READ_EMBEDDER_ANY),
		RERANKER("rerankers", InferenceTargetResolver.TargetType2.RERANKER, Permission.READ_RERANKER_OWN, Permission.READ_RERANKER_ANY),
		LLM("llms", InferenceTargetResolver.TargetType2.LLM, Permission.READ_LLM_OWN, Permission.READ_LLM_ANY);

		private final String pathSegment;
		private final InferenceTargetResolver.TargetType2 resourceType;
		private final Permission ownPermission;
		private final Permission anyPermission;

		ResourceKind(String pathSegment, InferenceTargetResolver.TargetType2 resourceType,
				Permission ownPermission, Permission anyPermission) {
			this.pathSegment = pathSegment;
			this.resourceType = resourceType;
			this.ownPermission = ownPermission;
			this.anyPermission = anyPermission;
		}

		/**
		 * Exact, case-sensitive match on the segment. Returns null for anything else.
		 */
		static @Nullable ResourceKind fromPathSegment(String pathSegment) {
			for (ResourceKind kind : values()) {
				if (kind.pathSegment.equals(pathSegment)) {
					return kind;
				}
			}
			return null;
		}

		InferenceTargetResolver.TargetType2 getResourceType() {
			return resourceType;
		}

		/**
		 * Owners get the OWN permission and everyone else gets the ANY permission. There is no
		 * fallback from one to the other.
		 */
		Permission readPermission(boolean ownsTarget) {
			return ownsTarget ? ownPermission : anyPermission;
		}
	}
}
