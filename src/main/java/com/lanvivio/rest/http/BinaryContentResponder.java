/*
 * Sends an in-memory ByteString on a Javalin response, either as a full 200 body or as one 206
 * byte-range slice, and chooses gzip per request. write() first checks the Range header through
 * ByteRangeHelper and answers 416 through the caller's ErrorWriter if it is rejected. It then
 * picks the encoding from Accept-Encoding and the content type, sets content, caching and
 * integrity headers, slices or compresses the payload, and finally sets Content-Length and the
 * status. The private helpers read Accept-Encoding quality values, merge Vary tokens and do the
 * compression.
 */
package com.lanvivio.rest.http;

import com.google.common.base.Splitter;
import com.google.protobuf.ByteString;

import io.javalin.http.Context;
import io.javalin.http.HandlerType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Emits binary payload responses while honoring range requests, compression heuristics, and metadata headers.
 */
public final class BinaryContentResponder {

    /**
     * Guava splitters are immutable, so one shared instance serves every request; the comma
     * splitter reads both Accept-Encoding and Vary values.
     */
    private static final Splitter COMMA_SPLITTER = Splitter.on(',');
    private static final Splitter SEMICOLON_SPLITTER = Splitter.on(';');

    private BinaryContentResponder() {
    }

    /**
     * Returns false only when the Range header was rejected and a 416 has already been written;
     * true means headers and status are set, and the body too unless the request is HEAD.
     */
    public static boolean write(Context context, ResponseSpec spec, ErrorWriter errorWriter) {
        long contentLength = spec.content().size();
        // The declared length is only compared and logged; every header below uses the real
        // content size.
        if (spec.declaredContentLength() != null && spec.declaredContentLength() >= 0) {
            long declared = spec.declaredContentLength();
            if (declared != contentLength) {
                Logger.warn("{} returned mismatched content length metadata (declared={}, actual={})",
                        spec.logContext() == null ? "Binary payload" : spec.logContext(),
                        declared, contentLength);
            }
        }

        ByteRangeHelper.ByteRange range = null;
        try {
            range = ByteRangeHelper.parse(context.header("Range"), contentLength).orElse(null);
        } catch (ByteRangeHelper.InvalidRangeException ex) {
            context.header("Content-Range", "bytes */" + contentLength);
            errorWriter.write(context, 416, ex.getMessage() == null ? "Invalid Range header" : ex.getMessage());
            return false;
        }

        String contentType = spec.contentType();
        if (contentType == null || contentType.isBlank()) {
            contentType = "application/octet-stream";
        }

        boolean rangeRequest = range != null;
        // Range responses are never compressed, because Content-Range offsets refer to the
        // unencoded bytes.
        boolean gzipCapable = !rangeRequest && clientAcceptsGzip(context.header("Accept-Encoding"));
        boolean gzipEligible = gzipCapable && shouldGzipContentType(contentType);

        // Javalin's own compression is turned off in every branch, so the body is compressed at
        // most once, by gzip() below; the second block also advertises the encoding.
        if (rangeRequest || !gzipEligible) {
            context.disableCompression();
        }
        if (gzipEligible) {
            context.disableCompression();
            context.header("Content-Encoding", "gzip");
        }

        context.contentType(contentType);
        context.header("Accept-Ranges", "bytes");
        // A full response can vary with Accept-Encoding, so caches are told to key on it; a 206
        // skips this.
        if (!rangeRequest) {
            ensureVaryIncludesToken(context, "Accept-Encoding");
        }

        if (spec.contentDisposition() != null && !spec.contentDisposition().isBlank()) {
            context.header("Content-Disposition", spec.contentDisposition());
        }

        ByteString checksum = spec.sha256();
        if (checksum != null && !checksum.isEmpty()) {
            byte[] hashBytes = checksum.toByteArray();
            String etag = '"' + HexFormat.of().formatHex(hashBytes) + '"';
            // The tag is weak whenever the client accepts gzip, even when this content type is
            // then sent uncompressed; a 32-byte digest becomes 64 hex digits in quotes.
            context.header("ETag", gzipCapable ? "W/" + etag : etag);
            // Digest is sent only when the body is exactly the full, unencoded content the hash
            // covers.
            if (!rangeRequest && !gzipCapable) {
                context.header("Digest", "sha-256=" + Base64.getEncoder().encodeToString(hashBytes));
            }
        }

        if (range != null) {
            context.header("Content-Range", range.toContentRange(contentLength));
        }

        ByteString payload = spec.content();
        if (range != null) {
            // ByteString.substring takes an exclusive end, hence the +1, and the offsets fit in an
            // int because contentLength comes from an int size; bytes=10-19 on 100 bytes gives
            // substring(10, 20), 10 bytes, "bytes 10-19/100" and status 206.
            payload = spec.content().substring(
                    Math.toIntExact(range.startInclusive()),
                    Math.toIntExact(range.endInclusive()) + 1);
        }

        byte[] bytes = gzipEligible ? gzip(payload.toByteArray()) : payload.toByteArray();
        // The length is taken after compression so that it matches the bytes actually sent.
        context.header("Content-Length", String.valueOf(bytes.length));
        context.status(rangeRequest ? 206 : 200);

        // HEAD gets the same headers and status, including the would-be Content-Length, but no
        // body.
        if (HandlerType.HEAD.equals(context.method())) {
            return true;
        }
        context.result(new ByteArrayInputStream(bytes));
        return true;
    }

    private static boolean clientAcceptsGzip(@Nullable String header) {
        if (header == null || header.isBlank()) {
            return false;
        }
        // NaN means no wildcard entry has been seen; a later "*" overwrites an earlier one.
        double wildcardQuality = Double.NaN;
        for (String token : COMMA_SPLITTER.split(header)) {
            String entry = token.trim();
            if (entry.isEmpty()) {
                continue;
            }
            List<String> parts = SEMICOLON_SPLITTER.splitToList(entry);
            String coding = parts.getFirst().trim().toLowerCase(Locale.ROOT);
            if (coding.isEmpty()) {
                continue;
            }
            double quality = 1d;
            // Only the first q parameter counts, and parameters with nothing before '=' are
            // ignored.
            for (int i = 1; i < parts.size(); i++) {
                String param = parts.get(i).trim();
                int equalsIdx = param.indexOf('=');
                if (equalsIdx > 0) {
                    String key = param.substring(0, equalsIdx).trim();
                    if (key.equalsIgnoreCase("q")) {
                        String value = param.substring(equalsIdx + 1).trim();
                        quality = parseEncodingQuality(value);
                        break;
                    }
                }
            }
            // An explicit gzip entry decides at once and overrides any wildcard: "*;q=1, gzip;q=0"
            // gives false, while "br, *;q=0.5" gives true.
            if ("gzip".equals(coding)) {
                return quality > 0.0;
            }
            if ("*".equals(coding)) {
                wildcardQuality = quality;
            }
        }
        return !Double.isNaN(wildcardQuality) && wildcardQuality > 0.0;
    }

    private static double parseEncodingQuality(String value) {
        try {
            double q = Double.parseDouble(value);
            // Values that are out of range or unparseable count as 0, which disables the coding,
            // so "gzip;q=" rejects gzip.
            return q < 0.0 || q > 1.0 ? 0.0 : q;
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    private static void ensureVaryIncludesToken(Context context, String token) {
        // Existing Vary values are read from the underlying response so that tokens set elsewhere
        // are kept; a missing token is appended as an extra header.
        var existing = context.res().getHeaders("Vary");
        if (existing == null || existing.isEmpty()) {
            context.header("Vary", token);
            return;
        }
        boolean present = existing.stream().anyMatch(value -> headerContainsTokenIgnoreCase(value, token));
        if (!present) {
            context.res().addHeader("Vary", token);
        }
    }

    private static boolean headerContainsTokenIgnoreCase(String headerValue, String token) {
        for (String part : COMMA_SPLITTER.split(headerValue)) {
            // Matching is per comma-separated token and ignores case, so "Origin, accept-encoding"
            // already counts.
            if (token.equalsIgnoreCase(part.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldGzipContentType(String contentType) {
        String normalized = contentType.toLowerCase(Locale.ROOT);
        // The prefix match ignores parameters: every image/, audio/ and video/ type is skipped,
        // and any type not listed, such as text/plain or application/octet-stream, is compressed.
        return !(normalized.startsWith("image/")
                || normalized.startsWith("audio/")
                || normalized.startsWith("video/")
                || normalized.startsWith("application/compress")
                || normalized.startsWith("application/zip")
                || normalized.startsWith("application/gzip")
                || normalized.startsWith("application/bzip2")
                || normalized.startsWith("application/brotli")
                || normalized.startsWith("application/x-xz")
                || normalized.startsWith("application/x-rar-compressed"));
    }

    private static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The stream must be closed before the buffer is read so that the gzip trailer is
            // written; the checked IOException is rethrown unchecked.
            try (GZIPOutputStream gzip = new GZIPOutputStream(buffer)) {
                gzip.write(data);
            }
            return buffer.toByteArray();
        } catch (IOException ex) {
            throw new IllegalStateException("Failed to gzip response payload", ex);
        }
    }

    /**
     * sha256 holds raw digest bytes, shown as hex in ETag and as Base64 in Digest; a null or blank
     * optional string either falls back to a default or leaves its header out.
     */
    public static record ResponseSpec(
            ByteString content,
            @Nullable String contentType,
            @Nullable Long declaredContentLength,
            @Nullable ByteString sha256,
            @Nullable String contentDisposition,
            @Nullable String logContext
    ) {
    }

    /**
     * Called only for a rejected Range header, with status 416 and the parse message.
     */
    @FunctionalInterface
    public interface ErrorWriter {
        void write(Context context, int statusCode, String message);
    }
}
