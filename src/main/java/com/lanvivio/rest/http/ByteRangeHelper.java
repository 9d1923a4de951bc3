/*
 * Turns a Range header into inclusive start and end offsets for a resource of known length, and
 * supports one "bytes=" range in suffix form "-N", open form "S-" or closed form "S-E". No header
 * gives an empty result. Any malformed, multi-range or unsatisfiable header throws
 * InvalidRangeException, whose message callers can pass on.
 */
package com.lanvivio.rest.http;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Parses single-range {@code Range: bytes=} headers and converts them into concrete byte offsets.
 */
public final class ByteRangeHelper {

    private ByteRangeHelper() {
    }

    public static Optional<ByteRange> parse(@Nullable String rangeHeader, long resourceLength) throws InvalidRangeException {
        if (rangeHeader == null || rangeHeader.isBlank()) {
            return Optional.empty();
        }
        // This is checked only once a header is present, so a zero-length resource is fine without
        // Range.
        if (resourceLength <= 0) {
            throw new InvalidRangeException("Resource length is zero");
        }
        String trimmed = rangeHeader.trim();
        int equalsIndex = trimmed.indexOf('=');
        if (equalsIndex <= 0) {
            throw new InvalidRangeException("Missing byte-range specification");
        }
        String unit = trimmed.substring(0, equalsIndex).trim().toLowerCase(Locale.ROOT);
        if (!unit.equals("bytes")) {
            throw new InvalidRangeException("Unsupported range unit");
        }
        String remainder = trimmed.substring(equalsIndex + 1).trim();
        if (remainder.isEmpty()) {
            throw new InvalidRangeException("Missing byte-range specification");
        }
        // The comma check runs before any number parsing, so "0-1,5-9" is refused as a whole.
        if (remainder.contains(",")) {
            throw new InvalidRangeException("Multiple ranges are not supported");
        }
        try {
            if (remainder.startsWith("-")) {
                long suffixLength = Long.parseLong(remainder.substring(1).trim());
                if (suffixLength <= 0) {
                    throw new InvalidRangeException("Invalid suffix-byte-range-spec");
                }
                // Suffix lengths larger than the resource clamp to the first byte: with 100 bytes,
                // "-30" gives 70-99 and "-500" gives 0-99, while "-0" is refused above.
                long startBytes = Math.max(resourceLength - suffixLength, 0);
                long endBytes = resourceLength - 1;
                if (startBytes > endBytes) {
                    throw new InvalidRangeException("Requested range not satisfiable");
                }
                return Optional.of(new ByteRange(startBytes, endBytes));
            }
            // A spec without a dash, such as "5", splits into one part and is refused.
            String[] parts = remainder.split("-", 2);
            if (parts.length != 2) {
                throw new InvalidRangeException("Invalid byte range format");
            }
            String startText = parts[0].trim();
            String endText = parts[1].trim();
            if (startText.isEmpty()) {
                throw new InvalidRangeException("Invalid range start");
            }
            long start = Long.parseLong(startText);
            if (start < 0) {
                throw new InvalidRangeException("Invalid range start");
            }
            if (start >= resourceLength) {
                throw new InvalidRangeException("Requested range not satisfiable");
            }
            // An open end, or one past the resource, clamps to the last byte: with 100 bytes,
            // "50-" gives 50-99 and "90-200" gives 90-99.
            long end = endText.isEmpty() ? resourceLength - 1 : Long.parseLong(endText);
            if (end < start) {
                throw new InvalidRangeException("Invalid range end");
            }
            end = Math.min(end, resourceLength - 1);
            return Optional.of(new ByteRange(start, end));
        } catch (NumberFormatException ex) {
            throw new InvalidRangeException("Invalid byte range format", ex);
        }
    }

    public static record ByteRange(long startInclusive, long endInclusive) {
        public long length() {
            // Both bounds are inclusive, so 10-19 has length 10.
            return endInclusive - startInclusive + 1;
        }

        public String toContentRange(long totalLength) {
            return "bytes " + startInclusive + '-' + endInclusive + '/' + totalLength;
        }
    }

    public static class InvalidRangeException extends Exception {
        public InvalidRangeException(String message) {
            super(message);
        }

        public InvalidRangeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
