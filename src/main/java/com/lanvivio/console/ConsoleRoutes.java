/*
 * Serves a single-page web console from classpath resources under console/ through Javalin GET
 * routes. Requests under /console go to serveConsole. It maps the URL to a resource path and tries
 * that path as a static asset, choosing a precompressed .br or .gz copy from Accept-Encoding for
 * compressible files under console/assets/. Otherwise it falls back to index.html, so client-side
 * routes still load the app. The index bytes are cached in a static field after the first
 * successful read, while config.js is read on each request and has a built-in default script.
 * resolveAsset returns an AssetResult whose status decides between sending bytes, replying 406 or
 * trying the index fallback.
 */
package com.lanvivio.console;

import com.google.common.base.Splitter;
import com.google.common.io.Resources;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;
import io.javalin.router.JavalinDefaultRoutingApi;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public final class ConsoleRoutes {

  private static final String CONSOLE_PATH = "/console";
  private static final String CONFIG_PATH = CONSOLE_PATH + "/config.js";
  private static final String INDEX_PATH = "console/index.html";
  private static final String RESOURCE_PREFIX = "console/";
  private static final String ASSETS_PREFIX = RESOURCE_PREFIX + "assets/";
  private static final String BROTLI_ENCODING = "br";
  private static final String GZIP_ENCODING = "gzip";
  private static final String BROTLI_SUFFIX = ".br";
  private static final String GZIP_SUFFIX = ".gz";
  private static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
  /**
   * Only these extensions under console/assets/ are looked up in compressed form; they are
   * compared with the lowercased extension, so app.JS counts.
   */
  private static final Set<String> COMPRESSIBLE_EXTENSIONS = Set.of(".js", ".css", ".svg", ".json");
  private static final Splitter COMMA_SPLITTER = Splitter.on(',');
  private static final Splitter SEMICOLON_SPLITTER = Splitter.on(';');

  private static final String HTML_CONTENT_TYPE = "text/html; charset=utf-8";
  private static final String JS_CONTENT_TYPE = "application/javascript; charset=utf-8";
  /**
   * Holds the index.html bytes once a load succeeds and is never replaced after that; it stays
   * null while loading fails, so a missing index is retried on every request.
   */
  private static final AtomicReference<byte[]> INDEX_CACHE = new AtomicReference<>();

  private ConsoleRoutes() {
  }

  /**
   * The bare /console path and every path beneath it share serveConsole, while config.js is
   * answered by serveConfig.
   */
  public static void registerRoutes(JavalinDefaultRoutingApi http) {
    http.get(CONFIG_PATH, ConsoleRoutes::serveConfig);
    http.get(CONSOLE_PATH, ConsoleRoutes::serveConsole);
    http.get(CONSOLE_PATH + "/*", ConsoleRoutes::serveConsole);
  }

  /**
   * Status 308 keeps the request method, and the query string is carried over, e.g. /console?tab=2
   * becomes /console/?tab=2, so relative URLs in the page resolve under /console/.
   */
  private static void redirectToConsole(Context ctx) {
    String query = ctx.queryString();
    String redirectPath = CONSOLE_PATH + "/";
    if (query != null && !query.isEmpty()) {
      redirectPath += "?" + query;
    }
    ctx.redirect(redirectPath, HttpStatus.PERMANENT_REDIRECT);
  }

  /**
   * The no-cache headers make browsers fetch the configuration again on every load.
   */
  private static void serveConfig(Context ctx) {
    byte[] configJs = loadConfigJs();
    if (configJs == null) {
      ctx.status(HttpStatus.NOT_FOUND);
      return;
    }
    ctx.contentType(JS_CONTENT_TYPE);
    ctx.header("Cache-Control", "no-cache, no-store, must-revalidate");
    ctx.header("Pragma", "no-cache");
    ctx.header("Expires", "0");
    ctx.result(configJs);
  }
  /**
   * Steps run in order: redirect the bare path, try a real asset, reply 406 when every available
   * encoding is refused, and otherwise serve index.html only for paths that look like page
   * navigations. A NOT_FOUND asset falls through to that index check instead of replying 404 at
   * once.
   */
  private static void serveConsole(Context ctx) {
    if (ctx.path().equals(CONSOLE_PATH)) {
      redirectToConsole(ctx);
      return;
    }
    String resourcePath = toResourcePath(ctx.path());
    if (resourcePath == null) {
      ctx.status(HttpStatus.NOT_FOUND);
      return;
    }

    // The index itself skips asset resolution, so it always gets the no-cache headers set below.
    if (!resourcePath.equals(INDEX_PATH)) {
      AssetResult assetResult = resolveAsset(resourcePath, ctx.header(ACCEPT_ENCODING_HEADER));
      if (assetResult.getStatus() == AssetResult.ResolutionStatus.RESOLVED) {
        byte[] assetBytes = assetResult.getBytes();
        if (assetBytes == null) {
          ctx.status(HttpStatus.NOT_FOUND);
          return;
        }
        // The type is guessed from the uncompressed name, so the .br body of app.js is still
        // labelled as JavaScript, and Content-Encoding tells the client to decode it.
        String contentType = URLConnection.guessContentTypeFromName(resourcePath);
        if (contentType != null) {
          ctx.contentType(contentType);
        }
        if (assetResult.getEncoding() != null) {
          ctx.header("Content-Encoding", assetResult.getEncoding());
        }
        // Vary is set for every compressible asset, even one sent raw, because the chosen body
        // depends on Accept-Encoding.
        if (isCompressible(resourcePath)) {
          addVaryHeader(ctx, ACCEPT_ENCODING_HEADER);
        }
        // Files under console/assets/ get a one-year (31536000 s) immutable lifetime; other assets
        // get no Cache-Control here.
        if (resourcePath.startsWith(ASSETS_PREFIX)) {
          ctx.header("Cache-Control", "public, max-age=31536000, immutable");
        }
        ctx.result(assetBytes);
        return;
      }
      if (assetResult.getStatus() == AssetResult.ResolutionStatus.NOT_ACCEPTABLE) {
        ctx.status(HttpStatus.NOT_ACCEPTABLE);
        return;
      }
    }

    // For example, /console/missing.png requested by an image tag gets 404, while
    // /console/settings gets the index.
    if (!shouldServeIndex(ctx)) {
      ctx.status(HttpStatus.NOT_FOUND);
      return;
    }

    byte[] index = loadIndexHtml();
    if (index == null) {
      ctx.status(HttpStatus.NOT_FOUND).result("Console assets not available");
      return;
    }
    ctx.contentType(HTML_CONTENT_TYPE);
    ctx.header("Cache-Control", "no-cache, no-store, must-revalidate");
    ctx.header("Pragma", "no-cache");
    ctx.header("Expires", "0");
    ctx.result(index);
  }

  /**
   * Strips "/console/" and prefixes "console/", e.g. /console/assets/app.js becomes
   * console/assets/app.js; paths outside /console/, such as /consoles, give null.
   */
  private static @Nullable String toResourcePath(String path) {
    if (path.equals(CONSOLE_PATH) || path.equals(CONSOLE_PATH + "/")) {
      return INDEX_PATH;
    }
    if (!path.startsWith(CONSOLE_PATH + "/")) {
      return null;
    }
    String suffix = path.substring(CONSOLE_PATH.length() + 1);
    return RESOURCE_PREFIX + suffix;
  }

  /**
   * A suffix without a dot, like settings/profile, is treated as a client-side route. A dotted
   * one, like report.csv, gets the index only when the Accept header mentions text/html.
   */
  private static boolean shouldServeIndex(Context ctx) {
    String path = ctx.path();
    if (path.equals(CONSOLE_PATH) || path.equals(CONSOLE_PATH + "/")) {
      return true;
    }
    String suffix = path.startsWith(CONSOLE_PATH + "/") ? path.substring(CONSOLE_PATH.length() + 1) : path;
    if (!suffix.contains(".")) {
      return true;
    }
    String accept = ctx.header("Accept");
    return accept != null && accept.contains("text/html");
  }

  /**
   * Guava's getResource throws IllegalArgumentException for a missing resource; that and read
   * errors both come back as null, which callers treat as not found.
   */
  private static byte @Nullable [] readResource(String resourcePath) {
    try {
      URL resource = Resources.getResource(resourcePath);
      return Resources.toByteArray(resource);
    } catch (IllegalArgumentException | IOException ex) {
      return null;
    }
  }

  /**
   * compareAndSet stores only the first copy when two requests load at once; each request still
   * returns the bytes it read itself.
   */
  private static byte @Nullable [] loadIndexHtml() {
    byte[] cached = INDEX_CACHE.get();
    if (cached != null) {
      return cached;
    }
    try {
      URL resource = Resources.getResource(INDEX_PATH);
      byte[] data = Resources.toByteArray(resource);
      INDEX_CACHE.compareAndSet(null, data);
      return data;
    } catch (IllegalArgumentException | IOException ex) {
      Logger.warn(ex, "Console index not found on classpath: {}", INDEX_PATH);
      return null;
    }
  }

  /**
   * When console/config.js is absent, a built-in script defines window.APP_CONFIG with an empty
   * baseUrl.
   */
  private static byte @Nullable [] loadConfigJs() {
    byte[] local = readResourceOrNull(RESOURCE_PREFIX + "config.js");
    if (local != null) {
      return local;
    }
    String fallback = "window.APP_CONFIG = { baseUrl: \"\" };";
    return fallback.getBytes(StandardCharsets.UTF_8);
  }

  private static byte @Nullable [] readResourceOrNull(String resourcePath) {
    try {
      URL resource = Resources.getResource(resourcePath);
      return Resources.toByteArray(resource);
    } catch (IllegalArgumentException | IOException ex) {
      return null;
    }
  }

  /**
   * Non-compressible files are read raw whatever the header says. Otherwise brotli is tried first,
   * then gzip, each only if the client accepts it and the compressed file exists. Q-values are not
   * compared, so "br;q=0.1, gzip" still gets brotli when the .br file exists. Raw bytes follow
   * unless identity is refused: "gzip;q=0, identity;q=0" yields NOT_ACCEPTABLE, while no header
   * reads the raw file.
   */
  private static AssetResult resolveAsset(String resourcePath, @Nullable String acceptEncoding) {
    if (!isCompressible(resourcePath)) {
      byte[] rawBytes = readResource(resourcePath);
      if (rawBytes == null) {
        return AssetResult.notFound();
      }
      return AssetResult.resolved(rawBytes, null);
    }

    Map<String, Double> preferences = parseAcceptEncoding(acceptEncoding);
    if (acceptsEncoding(preferences, BROTLI_ENCODING)) {
      byte[] brotliBytes = readResourceOrNull(resourcePath + BROTLI_SUFFIX);
      if (brotliBytes != null) {
        return AssetResult.resolved(brotliBytes, BROTLI_ENCODING);
      }
    }
    if (acceptsEncoding(preferences, GZIP_ENCODING)) {
      byte[] gzipBytes = readResourceOrNull(resourcePath + GZIP_SUFFIX);
      if (gzipBytes != null) {
        return AssetResult.resolved(gzipBytes, GZIP_ENCODING);
      }
    }
    if (!acceptsIdentity(preferences)) {
      return AssetResult.notAcceptable();
    }
    byte[] rawBytes = readResource(resourcePath);
    if (rawBytes == null) {
      return AssetResult.notFound();
    }
    return AssetResult.resolved(rawBytes, null);
  }

  /**
   * Only paths under console/assets/ qualify, e.g. console/assets/app.css does but
   * console/favicon.svg does not.
   */
  private static boolean isCompressible(String resourcePath) {
    if (!resourcePath.startsWith(ASSETS_PREFIX)) {
      return false;
    }
    String extension = fileExtension(resourcePath);
    return !extension.isEmpty() && COMPRESSIBLE_EXTENSIONS.contains(extension);
  }

  /**
   * The dot must come after the last slash, so console/v1.0/LICENSE yields "" while
   * console/assets/App.JS yields ".js".
   */
  private static String fileExtension(String path) {
    int slash = path.lastIndexOf('/');
    int dot = path.lastIndexOf('.');
    if (dot >= 0 && dot >= slash) {
      return path.substring(dot).toLowerCase(Locale.ROOT);
    }
    return "";
  }

  /**
   * Parses "gzip;q=0.5, BR, *;q=0" into {gzip=0.5, br=1.0, *=0.0}. Tokens are lowercased, a
   * missing q means 1.0, only the first q parameter counts, and a repeated token keeps its last
   * value. A null or blank header gives an empty map.
   */
  private static Map<String, Double> parseAcceptEncoding(@Nullable String headerValue) {
    Map<String, Double> preferences = new HashMap<>();
    if (headerValue == null || headerValue.isBlank()) {
      return preferences;
    }
    for (String entry : COMMA_SPLITTER.split(headerValue)) {
      String trimmed = entry.trim();
      if (trimmed.isEmpty()) {
        continue;
      }
      List<String> parts = SEMICOLON_SPLITTER.splitToList(trimmed);
      String token = parts.get(0).trim().toLowerCase(Locale.ROOT);
      if (token.isEmpty()) {
        continue;
      }
      double quality = 1.0;
      for (int i = 1; i < parts.size(); i++) {
        String param = parts.get(i).trim();
        int eq = param.indexOf('=');
        if (eq <= 0) {
          continue;
        }
        String key = param.substring(0, eq).trim();
        if (key.equalsIgnoreCase("q")) {
          String value = param.substring(eq + 1).trim();
          quality = parseQuality(value);
          break;
        }
      }
      preferences.put(token, quality);
    }
    return preferences;
  }

  /**
   * Values outside 0 to 1 and unparsable ones, such as q=2 or q=high, become 0.0 and so count as
   * refusal.
   */
  private static double parseQuality(String value) {
    try {
      double parsed = Double.parseDouble(value);
      if (parsed < 0.0 || parsed > 1.0) {
        return 0.0;
      }
      return parsed;
    } catch (NumberFormatException ex) {
      return 0.0;
    }
  }

  /**
   * An empty map means no compressed variant is chosen. An explicit entry beats the wildcard, e.g.
   * {gzip=0, *=1} refuses gzip.
   */
  private static boolean acceptsEncoding(Map<String, Double> preferences, String encoding) {
    if (preferences.isEmpty()) {
      return false;
    }
    Double specific = preferences.get(encoding);
    if (specific != null) {
      return specific > 0.0;
    }
    Double wildcard = preferences.get("*");
    return wildcard != null && wildcard > 0.0;
  }

  /**
   * Identity stays acceptable unless it is refused by name, or by "*;q=0" when there is no
   * identity entry; an empty map accepts it.
   */
  private static boolean acceptsIdentity(Map<String, Double> preferences) {
    if (preferences.isEmpty()) {
      return true;
    }
    Double identity = preferences.get("identity");
    if (identity != null) {
      return identity > 0.0;
    }
    Double wildcard = preferences.get("*");
    if (wildcard != null) {
      return wildcard > 0.0;
    }
    return true;
  }

  /**
   * Reads the Vary values already on the servlet response and appends the name as a separate
   * header only if no value lists it yet; "Origin, accept-encoding" already counts.
   */
  private static void addVaryHeader(Context ctx, String headerName) {
    Collection<String> existing = ctx.res().getHeaders("Vary");
    if (existing == null || existing.isEmpty()) {
      ctx.header("Vary", headerName);
      return;
    }
    boolean present = existing.stream().anyMatch(value -> headerContainsToken(value, headerName));
    if (!present) {
      ctx.res().addHeader("Vary", headerName);
    }
  }

  /**
   * Each comma-separated part is trimmed and compared case-insensitively.
   */
  private static boolean headerContainsToken(@Nullable String headerValue, String token) {
    if (headerValue == null) {
      return false;
    }
    for (String value : COMMA_SPLITTER.split(headerValue)) {
      if (value.trim().equalsIgnoreCase(token)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Result of resolveAsset: bytes and encoding are set only for RESOLVED, and a null encoding
   * means the raw file is sent with no Content-Encoding.
   */
  private static final class AssetResult {

    private final ResolutionStatus status;
    private final byte @Nullable [] bytes;
    private final @Nullable String encoding;

    private AssetResult(ResolutionStatus status, byte @Nullable [] bytes, @Nullable String encoding) {
      this.status = status;
      this.bytes = bytes;
      this.encoding = encoding;
    }

    private static AssetResult resolved(byte[] bytes, @Nullable String encoding) {
      return new AssetResult(ResolutionStatus.RESOLVED, bytes, encoding);
    }

    private static AssetResult notFound() {
      return new AssetResult(ResolutionStatus.NOT_FOUND, null, null);
    }

    private static AssetResult notAcceptable() {
      return new AssetResult(ResolutionStatus.NOT_ACCEPTABLE, null, null);
    }

    private ResolutionStatus getStatus() {
      return status;
    }

    private byte @Nullable [] getBytes() {
      return bytes;
    }

    private @Nullable String getEncoding() {
      return encoding;
    }

    /**
     * NOT_FOUND lets serveConsole try the index fallback, while NOT_ACCEPTABLE becomes a 406.
     */
    private enum ResolutionStatus {
      RESOLVED,
      NOT_FOUND,
      NOT_ACCEPTABLE
    }
  }
}
