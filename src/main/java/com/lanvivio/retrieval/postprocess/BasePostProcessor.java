/*
 * Gives post processors shared helpers that read typed values from a protobuf Struct config and
 * push warning status events onto a retrieval response stream. Each extractor returns the caller's
 * default, or null for UUIDs, when a key is absent or holds the wrong kind of value. It logs a
 * warning only in the wrong-kind case, so a malformed config falls back to defaults instead of
 * failing.
 */
package com.lanvivio.retrieval.postprocess;

import com.lanvivio.convert2.IdGenerator;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;

import lanvivio.v1.Common;
import lanvivio.v1.MemoryOuterClass;

import io.grpc.stub.StreamObserver;

import java.util.Map;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

public abstract class BasePostProcessor implements PostProcessor{

    /**
     * Returns the string only when the key exists and holds a string value; a key holding a number
     * or boolean falls back to the default with a warning.
     */
    protected @Nullable String extractString(Struct config, String key, @Nullable String defaultValue) {
        if (!config.getFieldsMap().containsKey(key)) {
            return defaultValue;
        }
        Value value = config.getFieldsMap().get(key);
        if (value.hasStringValue()) {
            return value.getStringValue();
        }
        Logger.warn("Config key '{}' is not a string, using default: {}", key, defaultValue);
        return defaultValue;
    }

    /**
     * The null check exists only for the Nullable signature of extractString, which returns null
     * only when its default is null, so the result here is never null.
     */
    protected String extractStringOrDefault(Struct config, String key, String defaultValue) {
        var r = extractString(config, key, defaultValue);
        return r != null ? r : defaultValue;
    }

    protected double extractDouble(Struct config, String key, double defaultValue) {
        if (!config.getFieldsMap().containsKey(key)) {
            return defaultValue;
        }
        Value value = config.getFieldsMap().get(key);
        if (value.hasNumberValue()) {
            return value.getNumberValue();
        }
        Logger.warn("Config key '{}' is not a number, using default: {}", key, defaultValue);
        return defaultValue;
    }

    protected boolean extractBoolean(Struct config, String key, boolean defaultValue) {
        if (!config.getFieldsMap().containsKey(key)) {
            return defaultValue;
        }
        Value value = config.getFieldsMap().get(key);
        if (value.hasBoolValue()) {
            return value.getBoolValue();
        }
        Logger.warn("Config key '{}' is not a boolean, using default: {}", key, defaultValue);
        return defaultValue;
    }

    /**
     * Reads the key as a string with no default, so a missing or non-string key yields null; a
     * string that IdGenerator.parse rejects is logged and also yields null.
     */
    protected @Nullable UUID extractUuid(Struct config, String key) {
        String uuidStr = extractString(config, key, null);
        if (uuidStr == null) {
            return null;
        }
        var r= IdGenerator.parse(uuidStr);
        if (r.isError()) {
            Logger.warn("Config key '{}' contains invalid UUID: {}", key, uuidStr);
            return null;
        }
        return r.getValue();
    }

    protected int extractInt(Struct config, String key, int defaultValue) {
        if (!config.getFieldsMap().containsKey(key)) {
            return defaultValue;
        }
        Value value = config.getFieldsMap().get(key);
        if (value.hasNumberValue()) {
            // The cast truncates toward zero by Java rules: 2.9 becomes 2, -2.9 becomes -2, NaN
            // becomes 0, and values beyond int range clamp to Integer.MIN_VALUE or
            // Integer.MAX_VALUE.
            return (int) value.getNumberValue();
        }
        Logger.warn("Config key '{}' is not a number, using default: {}", key, defaultValue);
        return defaultValue;
    }

    /**
     * Sends the status as an ordinary onNext event, so the stream stays open and later events can
     * follow; details are added only when a map is given.
     */
    protected void streamWarning(Common.LanviVioStatusCode code, String message,@Nullable Map<String,String> details, StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver) {
        var s=Common.LanviVioStatus.newBuilder().setCode(code).setMessage(message);
        if(details!=null) {
           s.putAllDetails(details);
        }
        responseObserver.onNext(MemoryOuterClass.RetrieveMemoryEvent.newBuilder().setStatus(s.build()).build());
        Logger.warn("PostProcessor warning [{}]: {}", code.name(), message);
    }

}
