/*
 * Translates payload type names among REST text, this enum and the protobuf Ping.PayloadType.
 * fromString matches short or prefixed names case-insensitively and returns null for anything it
 * does not recognise. The two proto conversions instead fall back to PAYLOAD_TYPE_UNSPECIFIED, so
 * null can only come from string parsing or a null input to fromString.
 */
package com.lanvivio.rest.dto;

import lanvivio.v1.Ping;

import io.javalin.openapi.OpenApiDescription;
import io.javalin.openapi.OpenApiName;

import java.util.Locale;

import org.jspecify.annotations.Nullable;

/** Payload types supported by ping operations. */
@OpenApiDescription("Payload types supported by ping operations")
@OpenApiName("PingPayloadType")
@ProtobufEquivalent(Ping.PayloadType.class)
public enum PayloadType {
    PAYLOAD_TYPE_UNSPECIFIED,

    TEXT,

    JSON,

    BINARY;

    /** Parse a payload type name, accepting both short and protobuf-style names; null if unknown. */
    public static @Nullable PayloadType fromString(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // Uppercasing with Locale.ROOT keeps matching independent of the default locale, so "json"
        // and "payload_type_json" both yield JSON.
        return switch (value.toUpperCase(Locale.ROOT)) {
            case "TEXT", "PAYLOAD_TYPE_TEXT" -> TEXT;
            case "JSON", "PAYLOAD_TYPE_JSON" -> JSON;
            case "BINARY", "PAYLOAD_TYPE_BINARY" -> BINARY;
            case "UNSPECIFIED", "PAYLOAD_TYPE_UNSPECIFIED" -> PAYLOAD_TYPE_UNSPECIFIED;
            default -> null;
        };
    }

    /** Convert to protobuf PayloadType. */
    public Ping.PayloadType toProtoPayloadType() {
        return switch (this) {
            case TEXT -> Ping.PayloadType.PAYLOAD_TYPE_TEXT;
            case JSON -> Ping.PayloadType.PAYLOAD_TYPE_JSON;
            case BINARY -> Ping.PayloadType.PAYLOAD_TYPE_BINARY;
            // UNSPECIFIED maps to the proto's unspecified constant.
            default -> Ping.PayloadType.PAYLOAD_TYPE_UNSPECIFIED;
        };
    }

    /** Convert from protobuf PayloadType. */
    public static PayloadType fromProtoPayloadType(Ping.@Nullable PayloadType protoPayloadType) {
        if (protoPayloadType == null) {
            return PAYLOAD_TYPE_UNSPECIFIED;
        }
        return switch (protoPayloadType) {
            case PAYLOAD_TYPE_TEXT -> TEXT;
            case PAYLOAD_TYPE_JSON -> JSON;
            case PAYLOAD_TYPE_BINARY -> BINARY;
            // Any other proto constant maps to PAYLOAD_TYPE_UNSPECIFIED, so this never returns
            // null.
            default -> PAYLOAD_TYPE_UNSPECIFIED;
        };
    }
}
