/*
 * Turns the REST ping request objects into protobuf messages and checks each field along the way.
 * Both public methods collect every field problem into one ValidationErrors, keyed by field name.
 * Only fields that pass their check are copied onto the protobuf builder. The errors are thrown
 * together at the end, so a client sees all of its mistakes in one response. The target id is the
 * only required field. It is trimmed and parsed from hex into UUID bytes by a shared private
 * helper. Optional fields that are absent keep their protobuf defaults.
 */
package com.lanvivio.rest;

import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.rest.dto.PayloadType;
import com.lanvivio.rest.dto.PingOnceRequest;
import com.lanvivio.rest.dto.PingStreamRequest;
import com.lanvivio.rest.dto.TargetType;
import com.lanvivio.rest.validation.ValidationErrors;
import com.lanvivio.rest.validation.ValidationException;
import com.lanvivio.convert2.IdGenerator;
import com.google.protobuf.ByteString;

import lanvivio.v1.Ping;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Internal helper for converting Ping DTOs into protobuf request messages.
 */
public final class PingRequestBuilder {

    /**
     * Keys under which validation messages are reported, one per request field. A payload conflict
     * is reported under the payload key.
     */
    private static final String KEY_TARGET_ID = "targetId";
    private static final String KEY_COUNT = "count";
    private static final String KEY_INTERVAL_MS = "intervalMs";
    private static final String KEY_TIMEOUT_MS = "timeoutMs";
    private static final String KEY_PAYLOAD = "payload";
    private static final String KEY_PAYLOAD_SIZE_BYTES = "payloadSizeBytes";
    private static final String KEY_MAX_IN_FLIGHT = "maxInFlight";

    private PingRequestBuilder() {
        // Utility class
    }

    /**
     * Builds the streaming ping configuration. A null DTO field is left unset, so the protobuf
     * default applies. A negative number is reported and also left unset. Zero passes every
     * numeric check, so count = 0 or timeoutMs = 0 is forwarded as given.
     */
    public static Ping.PingConfig fromStreamDto(PingStreamRequest dto) throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        Ping.PingConfig.Builder builder = Ping.PingConfig.newBuilder();

        final String targetId = dto.targetId();
        // A whitespace-only id counts as missing. For example, "   " trims to empty and gets the
        // "required" message, while " abc " is parsed as "abc".
        if (targetId != null && !targetId.trim().isEmpty()) {
            var targetResult = convertHexToUuidBytes(targetId.trim());
            if (targetResult.isError()) {
                // The parser's own error message is reused when it has one; otherwise a generic
                // format message is recorded.
                String msg = Optional.ofNullable(targetResult.getError().getMessage())
                        .orElse("Invalid targetId format");
                errors.add(KEY_TARGET_ID, msg);
            } else {
                builder.setTargetId(targetResult.getValue());
            }
        } else {
            errors.add(KEY_TARGET_ID, "targetId field is required");
        }

        final var targetTypeHint = dto.targetTypeHint();
        if (targetTypeHint != null) {
            builder.setTargetTypeHint(targetTypeHint.toProtoTargetType());
        }

        final var count = dto.count();
        if (count != null) {
            if (count < 0) {
                errors.add(KEY_COUNT, "count cannot be negative");
            } else {
                builder.setCount(count);
            }
        }

        final var intervalMs = dto.intervalMs();
        if (intervalMs != null) {
            if (intervalMs < 0) {
                errors.add(KEY_INTERVAL_MS, "intervalMs cannot be negative");
            } else {
                builder.setIntervalMs(intervalMs);
            }
        }

        final var timeoutMs = dto.timeoutMs();
        if (timeoutMs != null) {
            if (timeoutMs < 0) {
                errors.add(KEY_TIMEOUT_MS, "timeoutMs cannot be negative");
            } else {
                builder.setTimeoutMs(timeoutMs);
            }
        }

        final var payloadType = dto.payloadType();
        if (payloadType != null) {
            builder.setPayloadType(payloadType.toProtoPayloadType());
        }

        final var payload = dto.payload();
        final var payloadSize = dto.payloadSizeBytes();
        // When both payload fields are given, one error is recorded and neither field is set.
        // Otherwise at most one of them reaches the builder.
        if (payload != null && payloadSize != null) {
            errors.add(KEY_PAYLOAD, "payload and payloadSizeBytes are mutually exclusive");
        } else if (payload != null) {
            // Text payloads are encoded as UTF-8, so the byte length can exceed the character
            // count; for example, "é" becomes 2 bytes.
            builder.setPayload(ByteString.copyFrom(payload, StandardCharsets.UTF_8));
        } else if (payloadSize != null) {
            if (payloadSize < 0) {
                errors.add(KEY_PAYLOAD_SIZE_BYTES, "payloadSizeBytes cannot be negative");
            } else {
                builder.setPayloadSizeBytes(payloadSize);
            }
        }

        final var maxInFlight = dto.maxInFlight();
        if (maxInFlight != null) {
            if (maxInFlight < 0) {
                errors.add(KEY_MAX_IN_FLIGHT, "maxInFlight cannot be negative");
            } else {
                builder.setMaxInFlight(maxInFlight);
            }
        }

        // Jitter is forwarded without any range check.
        final var jitter = dto.jitter();
        if (jitter != null) {
            builder.setJitter(jitter);
        }

        final var labels = dto.labels();
        // An empty label map is skipped just like a null one, so no labels are added.
        if (labels != null && !labels.isEmpty()) {
            builder.putAllLabels(labels);
        }

        // Reached only after every field has been examined. This is why several independent errors
        // can be reported together. The builder is built only when no error was recorded.
        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Builds a single-probe request using the same target, payload and timeout rules as the
     * streaming method. It covers only the fields a single probe carries: no count, interval,
     * in-flight limit, jitter or labels.
     */
    public static Ping.PingOnceRequest fromOnceDto(PingOnceRequest dto) throws ValidationException {
        ValidationErrors errors = new ValidationErrors();
        Ping.PingOnceRequest.Builder builder = Ping.PingOnceRequest.newBuilder();

        final String targetId = dto.targetId();
        if (targetId != null && !targetId.trim().isEmpty()) {
            var targetResult = convertHexToUuidBytes(targetId.trim());
            if (targetResult.isError()) {
                String msg = Optional.ofNullable(targetResult.getError().getMessage())
                        .orElse("Invalid targetId format");
                errors.add(KEY_TARGET_ID, msg);
            } else {
                builder.setTargetId(targetResult.getValue());
            }
        } else {
            errors.add(KEY_TARGET_ID, "targetId field is required");
        }

        final var targetTypeHint = dto.targetTypeHint();
        if (targetTypeHint != null) {
            builder.setTargetTypeHint(targetTypeHint.toProtoTargetType());
        }

        final var payloadType = dto.payloadType();
        if (payloadType != null) {
            builder.setPayloadType(payloadType.toProtoPayloadType());
        }

        final var payload = dto.payload();
        final var payloadSize = dto.payloadSizeBytes();
        if (payload != null && payloadSize != null) {
            errors.add(KEY_PAYLOAD, "payload and payloadSizeBytes are mutually exclusive");
        } else if (payload != null) {
            builder.setPayload(ByteString.copyFrom(payload, StandardCharsets.UTF_8));
        } else if (payloadSize != null) {
            if (payloadSize < 0) {
                errors.add(KEY_PAYLOAD_SIZE_BYTES, "payloadSizeBytes cannot be negative");
            } else {
                builder.setPayloadSizeBytes(payloadSize);
            }
        }

        final var timeoutMs = dto.timeoutMs();
        if (timeoutMs != null) {
            if (timeoutMs < 0) {
                errors.add(KEY_TIMEOUT_MS, "timeoutMs cannot be negative");
            } else {
                builder.setTimeoutMs(timeoutMs);
            }
        }

        errors.throwIfPresent();
        return builder.build();
    }

    /**
     * Wraps IdGenerator.parseHex, passing any parse error through unchanged and copying the parsed
     * bytes into an immutable ByteString.
     */
    private static Result2<ByteString> convertHexToUuidBytes(@Nullable String hex) {
        if (hex == null) {
            return Result2.failure(ServiceError.invalidArgument("UUID is required"));
        }
        final var result = IdGenerator.parseHex(hex);
        if (result.isError()) {
            return Result2.failure(result.getError());
        }
        return Result2.success(ByteString.copyFrom(result.getValue()));
    }
}
