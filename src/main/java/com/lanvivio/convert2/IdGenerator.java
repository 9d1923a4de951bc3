/*
 * Converts ids between java.util.UUID, their 16-byte protobuf form and their text form, and
 * creates new random ones. Every bytes or text path funnels into a few private helpers.
 * uuidToBytes writes the two 64-bit halves big-endian and bytesToText reads them back for display.
 * parseId and parse(String) validate before decoding. The many public names are thin delegates
 * sharing one behaviour.
 */
package com.lanvivio.convert2;

import com.google.protobuf.ByteString;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.nio.ByteBuffer;
import java.util.HexFormat;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Ids are random UUIDs. On the wire (protobuf bytes fields) an id is its 16 bytes, most
 * significant half first; in REST paths, JSON and logs it is the hyphenated text form
 * ("550e8400-e29b-41d4-a716-446655440000").
 *
 * <p>Converters from a UUID never fail. Parsers of bytes or text return a failed Result2
 * (INVALID_ARGUMENT) for malformed input and never throw. Formatters of raw bytes for display
 * also never throw: bytes that are not 16 long are shown as plain hex.
 */
public final class IdGenerator {

    private static final int UUID_BYTES = 16;
    /**
     * HexFormat.of() writes lowercase hex with no delimiter and parses either case.
     */
    private static final HexFormat HEX = HexFormat.of();
    /** Hyphenated 8-4-4-4-12 form, or the same 32 hex digits without hyphens. */
    private static final Pattern UUID_TEXT = Pattern.compile(
            "\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}|\\p{XDigit}{32}");

    private IdGenerator() {}

    // ===== New ids =====

    public static UUID generate() {
        // New ids come from UUID.randomUUID, so all generator names here yield random version 4
        // UUIDs.
        return UUID.randomUUID();
    }

    public static UUID newId() {
        return generate();
    }

    public static UUID newUuid() {
        return generate();
    }

    // ===== UUID -> proto bytes =====

    public static ByteString toProtoId(UUID id) {
        return ByteString.copyFrom(uuidToBytes(id));
    }

    public static ByteString toByteString(UUID id) {
        return toProtoId(id);
    }

    public static ByteString toBytes(UUID id) {
        return toProtoId(id);
    }

    // ===== bytes -> text =====

    public static String toIdString(byte[] bytes) {
        return bytesToText(bytes);
    }

    public static String toUuidString(byte[] bytes) {
        return bytesToText(bytes);
    }

    public static String toUuidString(ByteString bytes) {
        return bytesToText(bytes.toByteArray());
    }

    public static String bytesToUuid(byte[] bytes) {
        return bytesToText(bytes);
    }

    public static String formatUuid(byte[] bytes) {
        return bytesToText(bytes);
    }

    public static String formatUuid(ByteString bytes) {
        return bytesToText(bytes.toByteArray());
    }

    /** For log lines: the id as text, whatever the request carried. */
    public static String format(ByteString bytes) {
        return bytesToText(bytes.toByteArray());
    }

    /** For log lines, like {@link #format(ByteString)}. */
    public static String describe(ByteString bytes) {
        return bytesToText(bytes.toByteArray());
    }

    /** For log lines, like {@link #format(ByteString)}. */
    public static String normalizeId(ByteString bytes) {
        return bytesToText(bytes.toByteArray());
    }

    /** For log lines: the first 8 characters of the id text. */
    public static String shortId(ByteString bytes) {
        String text = bytesToText(bytes.toByteArray());
        // A 16-byte id gives its first hyphen-free group, e.g. "550e8400"; any other length gives
        // hex, so a 3-byte input shows all 6 digits and a 5-byte one only the first 8 of 10.
        return text.length() <= 8 ? text : text.substring(0, 8);
    }

    // ===== proto bytes -> UUID =====

    public static Result2<UUID> parseId(@Nullable ByteString bytes) {
        // Null and empty input both report 0, and length is the only check: a 15-byte value fails
        // with "got 15", while any 16 bytes decode without further checks.
        if (bytes == null || bytes.size() != UUID_BYTES) {
            return Result2.failure(ServiceError.invalidArgument(
                    "Invalid UUID: expected 16 bytes, got " + (bytes == null ? 0 : bytes.size())));
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes.toByteArray());
        // ByteBuffer reads big-endian, so the first 8 bytes become the most significant half,
        // matching uuidToBytes.
        return Result2.success(new UUID(buffer.getLong(), buffer.getLong()));
    }

    public static Result2<UUID> parse(@Nullable ByteString bytes) {
        return parseId(bytes);
    }

    public static Result2<UUID> parseUuid(@Nullable ByteString bytes) {
        return parseId(bytes);
    }

    public static Result2<UUID> fromBytes(@Nullable ByteString bytes) {
        return parseId(bytes);
    }

    // ===== text -> UUID / bytes =====

    /** Parses the hyphenated form or 32 hex digits, in either case. */
    public static Result2<UUID> parse(@Nullable String text) {
        // Matching the whole string against UUID_TEXT first is what lets parseHex below run
        // without throwing; text with spaces, braces or a wrong length is rejected here.
        if (text == null || !UUID_TEXT.matcher(text).matches()) {
            return Result2.failure(ServiceError.invalidArgument("Invalid UUID: " + text));
        }
        // Removing hyphens leaves exactly 32 hex digits in both accepted forms, which parse to the
        // 16 bytes read back as two longs.
        byte[] bytes = HEX.parseHex(text.replace("-", ""));
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return Result2.success(new UUID(buffer.getLong(), buffer.getLong()));
    }

    /** The 16 wire bytes of a UUID given as text (see {@link #parse(String)}). */
    public static Result2<byte[]> parseHexUuid(@Nullable String text) {
        Result2<UUID> parsed = parse(text);
        // The INVALID_ARGUMENT error from parse is passed through unchanged, so every name below
        // reports the same message.
        if (parsed.isFailure()) {
            return Result2.failure(parsed.getError());
        }
        return Result2.success(uuidToBytes(parsed.getValue()));
    }

    public static Result2<byte[]> parseUuidHex(@Nullable String text) {
        return parseHexUuid(text);
    }

    public static Result2<byte[]> parseUuidBytes(@Nullable String text) {
        return parseHexUuid(text);
    }

    public static Result2<byte[]> parseHex(@Nullable String text) {
        return parseHexUuid(text);
    }

    public static Result2<byte[]> hexToBytes(@Nullable String text) {
        return parseHexUuid(text);
    }

    // ===== helpers =====

    private static byte[] uuidToBytes(UUID id) {
        // Example: 550e8400-e29b-41d4-a716-446655440000 becomes bytes 55 0e 84 00 e2 9b 41 d4 then
        // a7 16 44 66 55 44 00 00.
        return ByteBuffer.allocate(UUID_BYTES)
                .putLong(id.getMostSignificantBits())
                .putLong(id.getLeastSignificantBits())
                .array();
    }

    /**
     * 16 bytes give the hyphenated UUID text; any other length (ids that did not pass a parser)
     * gives the bytes as hex, so that formatting never throws.
     */
    private static String bytesToText(byte[] bytes) {
        if (bytes.length != UUID_BYTES) {
            return HEX.formatHex(bytes);
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong()).toString();
    }
}
