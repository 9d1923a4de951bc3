/*
 * Validates and joins HTTP(S) endpoint URLs, reporting every rejected input as a failed Result2
 * rather than throwing. combineUrl parses a base URL and a relative path, checks them with
 * checkBaseUri and checkRelativePath, normalizes slashes, applies the overlap and query policies,
 * then rebuilds the URI from scheme, authority, path and query. normalizeOpenAiBaseUrl instead
 * requires a base path ending at "/v1". rerankUrl fills in default bases and paths before calling
 * combineUrl, while chatUrl and embeddingsUrl pass through to normalizeOpenAiBaseUrl with their
 * ApiSurface.
 */
package com.lanvivio.convert;

import com.lanvivio.store.ModelProvider;
import com.lanvivio.store.ProviderType2;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

public final class EndpointUrls {

  private EndpointUrls() {}

  /**
   * Wraps the joined URI; rerankUrl unwraps it with map(ResolvedUri::uri).
   */
  public record ResolvedUri(URI uri) {}

  /**
   * FORBID_ALL fails if either side carries a query; ALLOW_ONE_SIDE_ONLY keeps the single query
   * present and fails if both sides have one.
   */
  public enum QueryPolicy {
    FORBID_ALL,
    ALLOW_ONE_SIDE_ONLY
  }

  /**
   * REJECT_PREFIX_OVERLAP fails when the api path repeats the base path, for example base "/v1"
   * with path "/v1/rerank"; ALLOW joins them as given.
   */
  public enum OverlapPolicy {
    REJECT_PREFIX_OVERLAP,
    ALLOW
  }

  /**
   * Defaults to one-sided queries and prefix-overlap rejection, the combination rerankUrl relies
   * on.
   */
  public static Result2<ResolvedUri> combineUrl(
      @Nullable String endpointUrlStr, @Nullable String apiPathStr) {
    return combineUrl(
        endpointUrlStr,
        apiPathStr,
        QueryPolicy.ALLOW_ONE_SIDE_ONLY,
        OverlapPolicy.REJECT_PREFIX_OVERLAP);
  }

  /**
   * Checks run in order (blank inputs, null policies, parsing, URI shape, path form) and the first
   * failure is returned.
   */
  public static Result2<ResolvedUri> combineUrl(
      @Nullable String endpointUrlStr,
      @Nullable String apiPathStr,
      @Nullable QueryPolicy queryPolicy,
      @Nullable OverlapPolicy overlapPolicy) {
    if (endpointUrlStr == null || endpointUrlStr.trim().isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url must not be null or blank"));
    }
    if (apiPathStr == null || apiPathStr.trim().isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("api_path must not be null or blank"));
    }
    if (queryPolicy == null) {
      return Result2.failure(ServiceError.invalidArgument("queryPolicy must not be null"));
    }
    if (overlapPolicy == null) {
      return Result2.failure(ServiceError.invalidArgument("overlapPolicy must not be null"));
    }

    URI endpointUri;
    try {
      // Trimming first keeps surrounding whitespace from causing a URISyntaxException.
      endpointUri = new URI(endpointUrlStr.trim());
    } catch (URISyntaxException e) {
      return Result2.failure(
          ServiceError.createWithCause(
              ErrorCode.INVALID_ARGUMENT, "endpoint_url must be a valid URI", e));
    }
    var baseCheck = checkBaseUri(endpointUri, "endpoint_url");
    if (!baseCheck.isOk()) {
      return Result2.failure(baseCheck);
    }

    URI pathUri;
    try {
      pathUri = new URI(apiPathStr.trim());
    } catch (URISyntaxException e) {
      return Result2.failure(
          ServiceError.createWithCause(ErrorCode.INVALID_ARGUMENT, "api_path must be a valid URI", e));
    }
    var pathCheck = checkRelativePath(pathUri, "api_path");
    if (!pathCheck.isOk()) {
      return Result2.failure(pathCheck);
    }

    // Raw components keep percent-escapes intact, so the rebuilt string is not decoded and
    // re-encoded; a path such as "?x=1" has an empty raw path and fails here.
    String rawPath = pathUri.getRawPath();
    if (rawPath == null || rawPath.isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("api_path must include a path and start with '/'"));
    }
    if (!rawPath.startsWith("/")) {
      return Result2.failure(
          ServiceError.invalidArgument("api_path must start with '/' (relative absolute path)"));
    }

    String base = Optional.ofNullable(endpointUri.getRawPath()).orElse("");
    if (base.equals("/")) {
      base = "";
    }
    while (base.endsWith("/") && !base.isEmpty()) {
      base = base.substring(0, base.length() - 1);
    }
    String rel = rawPath;
    if (!rel.startsWith("/")) {
      rel = "/" + rel;
    }

    // The match is on whole segments: base "/v1" rejects "/v1" and "/v1/rerank" but accepts
    // "/v1beta".
    if (overlapPolicy == OverlapPolicy.REJECT_PREFIX_OVERLAP && !base.isEmpty()) {
      if (rel.equals(base) || rel.startsWith(base + "/")) {
        return Result2.failure(
            ServiceError.invalidArgument(
                "api_path duplicates the base path already present in endpoint_url; remove the duplicated prefix from api_path or remove it from endpoint_url"));
      }
    }

    String combinedPath = base + rel;
    if (combinedPath.isEmpty()) {
      combinedPath = "/";
    }

    String qEndpoint = endpointUri.getRawQuery();
    String qApi = pathUri.getRawQuery();

    // Conflicting query combinations are rejected by the checks that follow, so a null yielded for
    // them never reaches the built URI.
    String combinedQuery =
        switch (queryPolicy) {
          case FORBID_ALL -> {
            if (qEndpoint == null && qApi == null) {
              yield null;
            } else {
              yield null;
            }
          }
          case ALLOW_ONE_SIDE_ONLY -> {
            if (qEndpoint != null && qApi != null) {
              yield null;
            }
            yield qEndpoint != null ? qEndpoint : qApi;
          }
        };

    if (queryPolicy == QueryPolicy.FORBID_ALL && (qEndpoint != null || qApi != null)) {
      return Result2.failure(
          ServiceError.invalidArgument("Query parameters are not allowed for this endpoint"));
    }

    if (queryPolicy == QueryPolicy.ALLOW_ONE_SIDE_ONLY && qEndpoint != null && qApi != null) {
      return Result2.failure(
          ServiceError.invalidArgument(
              "Both endpoint_url and api_path contain query parameters; move query parameters to a single field to avoid ambiguity"));
    }

    try {
      // Only scheme, raw authority (host and port), path and query are kept; userinfo and
      // fragments were already rejected.
      URI combined =
          new URI(
              endpointUri.getScheme()
                  + "://"
                  + endpointUri.getRawAuthority()
                  + combinedPath
                  + (combinedQuery != null ? "?" + combinedQuery : ""));
      return Result2.success(new ResolvedUri(combined));
    } catch (URISyntaxException e) {
      return Result2.failure(ServiceError.internal("Failed to construct combined URI", e));
    }
  }

  /**
   * Segments joined with "/" form the resource suffix, e.g. CHAT_COMPLETIONS gives
   * "/chat/completions".
   */
  public enum ApiSurface {
    EMBEDDINGS(com.google.common.collect.ImmutableList.of("embeddings")),
    CHAT_COMPLETIONS(com.google.common.collect.ImmutableList.of("chat", "completions"));

    private final com.google.common.collect.ImmutableList<String> segments;

    ApiSurface(List<String> segments) {
      this.segments = com.google.common.collect.ImmutableList.copyOf(segments);
    }

    public com.google.common.collect.ImmutableList<String> getPathSegments() {
      return segments;
    }
  }

  public static Result2<URI> normalizeOpenAiBaseUrl(
      @Nullable String baseUrlStr, @Nullable ApiSurface surface, String fieldName) {
    if (baseUrlStr == null || baseUrlStr.trim().isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument(fieldName + " must not be null or blank"));
    }
    if (surface == null) {
      return Result2.failure(ServiceError.invalidArgument("surface must not be null"));
    }

    URI baseUri;
    try {
      baseUri = new URI(baseUrlStr.trim());
    } catch (URISyntaxException e) {
      return Result2.failure(
          ServiceError.createWithCause(ErrorCode.INVALID_ARGUMENT, fieldName + " must be a valid URI", e));
    }

    var baseCheck = checkBaseUri(baseUri, fieldName);
    if (!baseCheck.isOk()) {
      return Result2.failure(baseCheck);
    }
    if (baseUri.getRawQuery() != null) {
      return Result2.failure(
          ServiceError.invalidArgument(fieldName + " must not contain a query string"));
    }

    String path = Optional.ofNullable(baseUri.getRawPath()).orElse("");
    // The length check keeps a lone "/" so the root-path test below still catches it.
    while (path.endsWith("/") && path.length() > 1) {
      path = path.substring(0, path.length() - 1);
    }

    String resourceSuffix = "/" + String.join("/", surface.getPathSegments());
    // Tested before the "/v1" ending so a full resource URL gets this specific message instead of
    // the generic one.
    if (path.endsWith("/v1" + resourceSuffix)) {
      return Result2.failure(
          ServiceError.invalidArgument(
              fieldName
                  + " must not include the resource path suffix '"
                  + resourceSuffix
                  + "'; configure the base URL to end at '/v1'"));
    }

    if (path.isEmpty() || path.equals("/")) {
      return Result2.failure(
          ServiceError.invalidArgument(fieldName + " must include '/v1' in the path for OpenAI SDK usage"));
    }

    if (!path.endsWith("/v1")) {
      return Result2.failure(
          ServiceError.invalidArgument(fieldName + " must end with '/v1' for OpenAI SDK usage (e.g. https://host/v1)"));
    }

    try {
      URI normalized = new URI(baseUri.getScheme() + "://" + baseUri.getRawAuthority() + path);
      return Result2.success(normalized);
    } catch (URISyntaxException e) {
      return Result2.failure(ServiceError.internal("Failed to normalize OpenAI SDK base URL", e));
    }
  }

  public static Result2<URI> rerankUrl(
      @Nullable ProviderType2 provider, @Nullable String baseUrlStr, @Nullable String explicitPath) {
    if (provider == null) {
      return Result2.failure(ServiceError.invalidArgument("provider must not be null"));
    }

    // A blank base is treated the same as a missing one.
    String base = (baseUrlStr == null || baseUrlStr.isBlank()) ? null : baseUrlStr;
    // Only this provider has a built-in default base; every other provider needs an explicit
    // endpoint_url.
    if (base == null && provider == ProviderType2.COHERE) {
      base = "https://api.cohere.com";
    }
    if (base == null) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url is required for provider " + provider));
    }

    // An explicit path wins; otherwise a per-provider default is used, and because combineUrl
    // rejects prefix overlap, a base ending in "/v1" with the "/v1/rerank" default fails.
    String path =
        (explicitPath == null || explicitPath.isBlank())
            ? switch (provider) {
              case COHERE -> "/v2/rerank";
              case JINA -> "/v1/rerank";
              default -> "/rerank";
            }
            : explicitPath;

    return combineUrl(base, path).map(ResolvedUri::uri);
  }

  /**
   * The provider is only null-checked; the resulting URL does not depend on which provider is
   * given.
   */
  public static Result2<URI> chatUrl(
      @Nullable ProviderType2 provider, @Nullable String baseUrlStr) {
    if (provider == null) {
      return Result2.failure(ServiceError.invalidArgument("provider must not be null"));
    }

    return normalizeOpenAiBaseUrl(baseUrlStr, ApiSurface.CHAT_COMPLETIONS, "endpoint_url");
  }

  public static Result2<URI> embeddingsUrl(
      @Nullable ModelProvider provider, @Nullable String baseUrlStr) {
    if (provider == null) {
      return Result2.failure(ServiceError.invalidArgument("provider must not be null"));
    }

    return normalizeOpenAiBaseUrl(baseUrlStr, ApiSurface.EMBEDDINGS, "endpoint_url");
  }

  /**
   * Returns ServiceError.ok() on success, which callers test with isOk(); the scheme is compared
   * case-insensitively, so "HTTPS" passes.
   */
  private static ServiceError checkBaseUri(URI baseUri, String fieldName) {
    if (baseUri.getScheme() == null) {
      return ServiceError.invalidArgument(fieldName + " must have a scheme");
    }
    String scheme = baseUri.getScheme().toLowerCase(Locale.ROOT);
    if (!scheme.equals("http") && !scheme.equals("https")) {
      return ServiceError.invalidArgument(fieldName + " must use http or https");
    }
    // getHost() is also null when the authority cannot be parsed as a server address, so such URLs
    // fail here too.
    if (baseUri.getHost() == null || baseUri.getHost().isBlank()) {
      return ServiceError.invalidArgument(fieldName + " must include a host");
    }
    if (baseUri.getRawUserInfo() != null) {
      return ServiceError.invalidArgument(fieldName + " must not contain userinfo");
    }
    if (baseUri.getRawFragment() != null) {
      return ServiceError.invalidArgument(fieldName + " must not contain a fragment");
    }
    return ServiceError.ok();
  }

  /**
   * Rejects scheme-bearing and "//host" forms and fragments; a query is allowed and handled by the
   * caller's QueryPolicy.
   */
  private static ServiceError checkRelativePath(URI rel, String fieldName) {
    if (rel.isAbsolute()) {
      return ServiceError.invalidArgument(fieldName + " must be a relative URI (no scheme)");
    }
    if (rel.getRawAuthority() != null) {
      return ServiceError.invalidArgument(fieldName + " must not include an authority/host");
    }
    if (rel.getRawFragment() != null) {
      return ServiceError.invalidArgument(fieldName + " must not contain a fragment");
    }
    return ServiceError.ok();
  }
}
