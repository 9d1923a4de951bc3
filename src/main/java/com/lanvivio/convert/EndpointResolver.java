/*
 * Validates and canonicalizes a provider's base endpoint URL and its relative API path, and fills
 * in a default path chosen by resource kind and provider when none is given. The public entry
 * points lead into resolveEndpoint or resolveApiPath. These first pick the default path, then run
 * normalizeEndpointUrl and/or normalizeApiPath, which write to one shared notes list recording
 * each silent change made. Bad input comes back as a Result2 failure, not an exception, except a
 * null resourceKind or providerType, which the Guava precondition checks reject. The first failing
 * step ends the call, so later checks never run.
 */
package com.lanvivio.convert;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.store.LlmProviderType;
import com.lanvivio.store.ModelProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jspecify.annotations.Nullable;

/**
 * Canonical resolver for provider {@code endpoint_url} and {@code api_path}.
 */
public final class EndpointResolver {
  /** Resource kinds supported by the canonical endpoint resolver. */
  public enum ResourceKind {
    /** Embedder endpoint defaulting. */
    EMBEDDER,
    /** Reranker endpoint defaulting. */
    RERANKER,
    /** LLM endpoint defaulting. */
    LLM
  }

  /** Resolved endpoint view. */
  public record ResolvedEndpoint(String endpointUrl, String apiPath, ImmutableList<String> notes) {
    public ResolvedEndpoint(String endpointUrl, String apiPath, List<String> notes) {
      // The list is copied, so later changes to the caller's notes list do not reach the record.
      this(endpointUrl, apiPath, ImmutableList.copyOf(notes));
    }

    /** Returns the canonical endpoint URL. */
    public String endpointUrl() {
      return endpointUrl;
    }

    /** Returns the canonical API path. */
    public String apiPath() {
      return apiPath;
    }
  }

  /** A single canonical value (endpoint URL or API path) with its normalization notes. */
  public record EndpointResult(String value, ImmutableList<String> notes) {
    public EndpointResult(String value, List<String> notes) {
      this(value, ImmutableList.copyOf(notes));
    }
  }

  /**
   * Holds only static methods, so instances are never created.
   */
  private EndpointResolver() {}

  /** Resolves endpoint defaults for an explicit resource kind. */
  public static Result2<ResolvedEndpoint> resolveEndpoint(
      ResourceKind resourceKind, Enum<?> providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    Preconditions.checkNotNull(resourceKind, "resourceKind");
    Preconditions.checkNotNull(providerType, "providerType");

    // The default is looked up before the URL is checked, so a provider enum that does not fit the
    // kind fails first, even when endpointUrl is also invalid.
    Result2<String> defaultApiPathResult = defaultApiPath(resourceKind, providerType);
    if (defaultApiPathResult.isFailure()) {
      return Result2.failure(defaultApiPathResult.getError());
    }

    // Notes from both normalizers go into this one list in order: URL notes first, then any
    // api_path note.
    ArrayList<String> notes = new ArrayList<String>();
    Result2<String> normalizedEndpoint = normalizeEndpointUrl(endpointUrl, notes);
    if (normalizedEndpoint.isFailure()) {
      return Result2.failure(normalizedEndpoint.getError());
    }

    Result2<String> normalizedApiPath = normalizeApiPath(apiPath, defaultApiPathResult.getValue(), notes);
    if (normalizedApiPath.isFailure()) {
      return Result2.failure(normalizedApiPath.getError());
    }

    return Result2.success(new ResolvedEndpoint(normalizedEndpoint.getValue(), normalizedApiPath.getValue(), notes));
  }

  /** Resolves embedder endpoint defaults. */
  public static Result2<ResolvedEndpoint> embedderEndpoint(
      ModelProvider providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    // The ModelProvider parameter type lets the compiler catch a wrong enum that resolveEndpoint
    // would otherwise only reject at run time.
    return resolveEndpoint(ResourceKind.EMBEDDER, providerType, endpointUrl, apiPath);
  }

  /** Resolves reranker endpoint defaults. */
  public static Result2<ResolvedEndpoint> rerankerEndpoint(
      ModelProvider providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    return resolveEndpoint(ResourceKind.RERANKER, providerType, endpointUrl, apiPath);
  }

  /** Resolves LLM endpoint defaults. */
  public static Result2<ResolvedEndpoint> llmEndpoint(
      LlmProviderType providerType, @Nullable String endpointUrl, @Nullable String apiPath) {
    return resolveEndpoint(ResourceKind.LLM, providerType, endpointUrl, apiPath);
  }

  /** Parses and canonicalizes a provider endpoint URL. */
  public static Result2<EndpointResult> parseEndpointUrl(@Nullable String endpointUrl) {
    ArrayList<String> notes = new ArrayList<String>();
    Result2<String> normalizedEndpoint = normalizeEndpointUrl(endpointUrl, notes);
    if (normalizedEndpoint.isFailure()) {
      return Result2.failure(normalizedEndpoint.getError());
    }
    return Result2.success(new EndpointResult(normalizedEndpoint.getValue(), notes));
  }

  /** Resolves an api_path, applying the resource kind's default, without an endpoint_url. */
  public static Result2<EndpointResult> resolveApiPath(
      ResourceKind resourceKind, Enum<?> providerType, @Nullable String apiPath) {
    Preconditions.checkNotNull(resourceKind, "resourceKind");
    Preconditions.checkNotNull(providerType, "providerType");

    Result2<String> defaultApiPathResult = defaultApiPath(resourceKind, providerType);
    if (defaultApiPathResult.isFailure()) {
      return Result2.failure(defaultApiPathResult.getError());
    }

    ArrayList<String> notes = new ArrayList<String>();
    Result2<String> normalizedApiPath =
        normalizeApiPath(apiPath, defaultApiPathResult.getValue(), notes);
    if (normalizedApiPath.isFailure()) {
      return Result2.failure(normalizedApiPath.getError());
    }
    return Result2.success(new EndpointResult(normalizedApiPath.getValue(), notes));
  }

  /** Resolves the embedder api_path. */
  public static Result2<EndpointResult> embedderApiPath(
      ModelProvider providerType, @Nullable String apiPath) {
    return resolveApiPath(ResourceKind.EMBEDDER, providerType, apiPath);
  }

  /** Resolves the reranker api_path. */
  public static Result2<EndpointResult> rerankerApiPath(
      ModelProvider providerType, @Nullable String apiPath) {
    return resolveApiPath(ResourceKind.RERANKER, providerType, apiPath);
  }

  /** Resolves the LLM api_path. */
  public static Result2<EndpointResult> llmApiPath(
      LlmProviderType providerType, @Nullable String apiPath) {
    return resolveApiPath(ResourceKind.LLM, providerType, apiPath);
  }

  /**
   * Because callers may pass any Enum, each branch checks the provider's enum class first. For
   * example, an LlmProviderType passed with EMBEDDER fails here. EMBEDDER with TEI yields
   * "/embed", and any other ModelProvider without its own branch yields "/embeddings". LLM yields
   * "/chat/completions" for every LlmProviderType.
   */
  private static Result2<String> defaultApiPath(ResourceKind resourceKind, Enum<?> providerType) {
    return switch (resourceKind) {
      case EMBEDDER -> {
        if (!(providerType instanceof ModelProvider embedderProvider)) {
          yield Result2.failure(ServiceError.invalidArgument("provider_type must be a ProviderType for EMBEDDER"));
        }
        if (embedderProvider == ModelProvider.COHERE) {
          yield Result2.success("/v2/embed");
        }
        if (embedderProvider == ModelProvider.JINA) {
          yield Result2.success("/v1/embeddings");
        }
        if (embedderProvider == ModelProvider.TEI) {
          yield Result2.success("/embed");
        }
        yield Result2.success("/embeddings");
      }
      case RERANKER -> {
        if (!(providerType instanceof ModelProvider rerankerProvider)) {
          yield Result2.failure(ServiceError.invalidArgument("provider_type must be a ProviderType for RERANKER"));
        }
        if (rerankerProvider == ModelProvider.COHERE) {
          yield Result2.success("/v2/rerank");
        }
        if (rerankerProvider == ModelProvider.JINA) {
          yield Result2.success("/v1/rerank");
        }
        yield Result2.success("/rerank");
      }
      case LLM -> {
        if (!(providerType instanceof LlmProviderType)) {
          yield Result2.failure(ServiceError.invalidArgument("provider_type must be a LLMProviderType for LLM"));
        }
        yield Result2.success("/chat/completions");
      }
    };
  }

  private static Result2<String> normalizeEndpointUrl(@Nullable String endpointUrl, List<String> notes) {
    if (endpointUrl == null) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url is required"));
    }

    String trimmedEndpointUrl = endpointUrl.trim();
    if (trimmedEndpointUrl.isEmpty()) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url is required"));
    }
    // A note is added only when trimming actually removed characters.
    if (!trimmedEndpointUrl.equals(endpointUrl)) {
      notes.add("trimmed endpoint_url");
    }

    URI uri;
    try {
      // Parsing fails on characters the URI grammar forbids, such as an inner space, and that is
      // reported as bad input.
      uri = new URI(trimmedEndpointUrl);
    } catch (URISyntaxException error) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url must be a valid URI"));
    }

    String scheme = uri.getScheme();
    if (scheme == null) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url must include a URI scheme"));
    }
    String lowerScheme = scheme.toLowerCase(Locale.ROOT);
    if (!lowerScheme.equals("http") && !lowerScheme.equals("https")) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url scheme must be http or https"));
    }

    if (uri.getUserInfo() != null) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url must not include userinfo"));
    }
    if (uri.getFragment() != null) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url must not include a fragment"));
    }

    // getHost is null when the authority is missing or cannot be read as a server host.
    String host = uri.getHost();
    if (host == null || host.isBlank()) {
      return Result2.failure(ServiceError.invalidArgument("endpoint_url must include a host"));
    }

    String lowerHost = host.toLowerCase(Locale.ROOT);
    if (!lowerHost.equals(host)) {
      notes.add("lowercased endpoint_url host");
    }

    int port = uri.getPort();
    if ((lowerScheme.equals("http") && port == 80) || (lowerScheme.equals("https") && port == 443)) {
      port = -1;
      notes.add("removed default endpoint_url port");
    }

    String rawPath = uri.getRawPath();
    // Every trailing slash goes, not just one, so "/v1//" becomes "/v1" and "/" becomes empty.
    String normalizedPath = stripTrailingSlashes(rawPath);
    if (rawPath != null && !rawPath.equals(normalizedPath)) {
      notes.add("stripped endpoint_url trailing slash");
    }
    if (normalizedPath != null && normalizedPath.isEmpty()) {
      normalizedPath = null;
    }

    // The raw path and query are kept as given, and userinfo and fragment are omitted because both
    // were rejected above.
    String query = uri.getRawQuery();
    URI canonicalUri;
    try {
      // The single-string constructor takes the raw, already-encoded path and query as they are,
      // so percent escapes are not encoded a second time.
      canonicalUri = new URI(lowerScheme + "://" + lowerHost + (port == -1 ? "" : ":" + port)
          + (normalizedPath == null ? "" : normalizedPath) + (query == null ? "" : "?" + query));
    } catch (URISyntaxException error) {
      // Every part here came from a URI that already parsed, so a failure counts as an internal
      // error, not bad input.
      return Result2.failure(ServiceError.internal("Failed to serialize canonical endpoint_url", error));
    }
    return Result2.success(canonicalUri.toString());
  }

  private static Result2<String> normalizeApiPath(
      @Nullable String apiPath, String defaultPath, List<String> notes) {
    // Null and blank api_path both fall back to the kind's default and record the same note.
    if (apiPath == null) {
      notes.add("defaulted api_path");
      return Result2.success(defaultPath);
    }

    String trimmedApiPath = apiPath.trim();
    if (trimmedApiPath.isEmpty()) {
      notes.add("defaulted api_path");
      return Result2.success(defaultPath);
    }

    // Whitespace is rejected before parsing, so the caller gets this specific message.
    if (containsWhitespace(trimmedApiPath)) {
      return Result2.failure(ServiceError.invalidArgument("api_path must not contain whitespace"));
    }

    URI uri;
    try {
      uri = new URI(trimmedApiPath);
    } catch (URISyntaxException error) {
      return Result2.failure(ServiceError.invalidArgument("api_path must be a valid relative path"));
    }
    if (uri.getScheme() != null) {
      return Result2.failure(ServiceError.invalidArgument("api_path must not include a URI scheme"));
    }
    // A value such as "//host/x" parses with an authority and is rejected here as a host.
    if (uri.getRawAuthority() != null) {
      return Result2.failure(ServiceError.invalidArgument("api_path must not include a host"));
    }
    if (uri.getFragment() != null) {
      return Result2.failure(ServiceError.invalidArgument("api_path must not include a fragment"));
    }

    // The string is split by hand at the first '?', so the slash checks below see only the path.
    // The query text is appended back unchanged, and it may contain "//".
    int queryStart = trimmedApiPath.indexOf('?');
    String pathPart = queryStart == -1 ? trimmedApiPath : trimmedApiPath.substring(0, queryStart);
    String queryPart = queryStart == -1 ? null : trimmedApiPath.substring(queryStart + 1);

    // This check runs before the leading slash is added. Example: "v1/chat" becomes "/v1/chat"
    // with a note, but "//v1" is refused.
    if (pathPart.startsWith("//")) {
      return Result2.failure(ServiceError.invalidArgument("api_path must start with exactly one leading '/'"));
    }

    String normalizedPath = pathPart.startsWith("/") ? pathPart : "/" + pathPart;
    if (!normalizedPath.equals(pathPart)) {
      notes.add("added api_path leading slash");
    }

    // Once the path has its leading slash, any doubled slash inside it, as in "/v1//chat", is
    // rejected.
    if (normalizedPath.contains("//")) {
      return Result2.failure(ServiceError.invalidArgument("api_path must not contain '//'"));
    }

    return Result2.success(normalizedPath + (queryPart == null ? "" : "?" + queryPart));
  }

  @Nullable
  private static String stripTrailingSlashes(@Nullable String value) {
    // Null and empty pass through as they are, so the caller's own null and empty handling still
    // decides the outcome.
    if (value == null || value.isEmpty()) {
      return value;
    }
    int end = value.length();
    // Walks back over slashes: "/a//" has end go from 4 to 2, giving "/a". "///" gives "".
    while (end > 0 && value.charAt(end - 1) == '/') {
      end--;
    }
    return value.substring(0, end);
  }

  private static boolean containsWhitespace(String value) {
    // Character.isWhitespace counts tabs and line breaks as well as spaces.
    for (int i = 0; i < value.length(); i++) {
      if (Character.isWhitespace(value.charAt(i))) {
        return true;
      }
    }
    return false;
  }
}
