/*
 * Gathers the JDBC and protobuf conversions the stores share, as static methods over three shared
 * codecs: a Jackson ObjectMapper and a protobuf JsonFormat printer and parser. Bind paths turn a
 * value into JSON text or a pgvector object, and all end in setJsonText, setNull or setObject;
 * read paths start from readJsonText or getObject and decode. Every SQLException is mapped through
 * SqlErrors.toServiceError. Stored JSON that no longer parses becomes an internal error through
 * invalidStoredJson, since it is not the caller's input. Many public names only delegate to
 * another method here.
 */
package com.lanvivio.convert2;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Struct;
import com.google.protobuf.Timestamp;
import com.google.protobuf.util.JsonFormat;
import com.lanvivio.credentials.EndpointAuthenticationJson;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.pgvector.PGsparsevec;
import com.pgvector.PGvector;

import lanvivio.v1.Credentials;
import lanvivio.v1.Llm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jooq.JSON;
import org.jooq.JSONB;
import org.jspecify.annotations.Nullable;
import org.postgresql.util.PGobject;

/**
 * JDBC and protobuf conversions used by the stores: instants to proto and SQL timestamps, and
 * binding/reading of uuid, timestamptz, jsonb and pgvector columns.
 *
 * <p>jsonb columns hold protobuf messages in protobuf JSON (JsonFormat; credentials through
 * {@link EndpointAuthenticationJson}), labels as a JSON object of strings, and free metadata as
 * plain JSON. A SQL NULL binds and reads as an absent value.
 *
 * <p>Bind helpers return {@link ServiceError#ok()} or the error; read helpers return a Result2.
 * Neither throws: a driver failure becomes the error. A NULL in a column read as a required
 * value (uuid, timestamp, vector) and stored text that does not parse are internal errors.
 */
public final class TimestampConverter {

    /**
     * A single static instance is shared by every call and is never reconfigured after creation.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final JsonFormat.Printer printer = JsonFormat.printer();
    /**
     * Unknown fields are ignored on read, so a stored message holding fields the current message
     * types lack still parses instead of failing as invalid stored JSON.
     */
    private static final JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();

    private TimestampConverter() {}

    // ===== Instants =====

    public static Timestamp toTimestamp(Instant instant) {
        // Seconds and nanos come straight from Instant, whose nano part is always 0 to 999,999,999
        // even before the epoch: half a second before it gives seconds -1 and nanos 500,000,000,
        // the form protobuf Timestamp expects.
        return Timestamp.newBuilder()
                .setSeconds(instant.getEpochSecond())
                .setNanos(instant.getNano())
                .build();
    }

    public static Timestamp toProtoTimestamp(Instant instant) {
        return toTimestamp(instant);
    }

    public static Timestamp toProto(Instant instant) {
        return toTimestamp(instant);
    }

    public static java.sql.Timestamp toSqlTimestamp(Instant instant) {
        // Timestamp.from keeps the instant's nanoseconds.
        return java.sql.Timestamp.from(instant);
    }

    // ===== uuid and timestamp columns =====

    public static Result2<UUID> readUuid(ResultSet rs, String column) {
        try {
            // getObject is used so a driver that returns java.util.UUID for uuid columns needs no
            // parsing; any other object falls back to its text.
            Object raw = rs.getObject(column);
            if (raw == null) {
                return Result2.failure(ServiceError.internal("NULL " + column + " returned from database"));
            }
            if (raw instanceof UUID uuid) {
                return Result2.success(uuid);
            }
            // The text path accepts the hyphenated form or 32 hex digits; a failure is reported as
            // internal with the raw value, because it comes from stored data.
            Result2<UUID> parsed = IdGenerator.parse(raw.toString());
            if (parsed.isFailure()) {
                return Result2.failure(ServiceError.internal("Invalid UUID in column " + column + ": " + raw));
            }
            return parsed;
        } catch (SQLException e) {
            return Result2.failure(SqlErrors.toServiceError(e));
        }
    }

    public static Result2<UUID> getUuid(ResultSet rs, String column) {
        return readUuid(rs, column);
    }

    public static Result2<Instant> readInstant(ResultSet rs, String column) {
        try {
            // getTimestamp returns null for SQL NULL, which is turned into an internal error
            // because this reads required columns.
            java.sql.Timestamp timestamp = rs.getTimestamp(column);
            if (timestamp == null) {
                return Result2.failure(ServiceError.internal("NULL " + column + " returned from database"));
            }
            return Result2.success(timestamp.toInstant());
        } catch (SQLException e) {
            return Result2.failure(SqlErrors.toServiceError(e));
        }
    }

    public static Result2<Instant> readTimestamp(ResultSet rs, String column) {
        return readInstant(rs, column);
    }

    public static Result2<Instant> getInstant(ResultSet rs, String column) {
        return readInstant(rs, column);
    }

    // ===== jsonb: credentials =====

    public static ServiceError bindCredentials(
            PreparedStatement ps, int index, Credentials.@Nullable EndpointAuthentication credentials) {
        // json is final and assigned inside the try so that a write failure returns before any
        // parameter is bound.
        final @Nullable String json;
        try {
            // Whatever text the writer returns is bound as jsonb, and a null result binds SQL
            // NULL.
            json = EndpointAuthenticationJson.toJson(credentials);
        } catch (InvalidProtocolBufferException e) {
            return ServiceError.invalidArgumentWithCause("Credentials cannot be written as JSON", e);
        }
        return setJsonText(ps, index, json);
    }

    public static ServiceError bindEndpointAuthentication(
            PreparedStatement ps, int index, Credentials.@Nullable EndpointAuthentication credentials) {
        return bindCredentials(ps, index, credentials);
    }

    public static Result2<Optional<Credentials.EndpointAuthentication>> readCredentials(
            ResultSet rs, String column) {
        Result2<Optional<String>> text = readJsonText(rs, column);
        if (text.isFailure()) {
            return Result2.failure(text.getError());
        }
        try {
            // A NULL column is passed on as null, and the reader's result is wrapped with
            // ofNullable, so a null result becomes an empty Optional rather than an error.
            return Result2.success(Optional.ofNullable(
                    EndpointAuthenticationJson.fromJson(text.getValue().orElse(null))));
        } catch (InvalidProtocolBufferException e) {
            return Result2.failure(invalidStoredJson(column, e));
        }
    }

    public static Result2<Optional<Credentials.EndpointAuthentication>> readAuthentication(
            ResultSet rs, String column) {
        return readCredentials(rs, column);
    }

    // ===== jsonb: other protobuf messages =====

    public static ServiceError bindCapabilities(
            PreparedStatement ps, int index, Llm.@Nullable LLMCapabilities capabilities) {
        return bindMessage(ps, index, capabilities);
    }

    public static ServiceError bindSamplingParams(
            PreparedStatement ps, int index, Llm.@Nullable LLMSamplingParams samplingParams) {
        return bindMessage(ps, index, samplingParams);
    }

    public static ServiceError bindClientConfig(PreparedStatement ps, int index, @Nullable Struct clientConfig) {
        return bindMessage(ps, index, clientConfig);
    }

    public static ServiceError bindStruct(PreparedStatement ps, int index, @Nullable Struct struct) {
        return bindMessage(ps, index, struct);
    }

    /** A NULL column reads as the message with no field set. */
    public static Result2<Llm.LLMCapabilities> readCapabilities(ResultSet rs, String column) {
        Result2<Optional<Llm.LLMCapabilities>> read =
                readMessage(rs, column, Llm.LLMCapabilities.newBuilder());
        if (read.isFailure()) {
            return Result2.failure(read.getError());
        }
        // Unlike readSamplingParams, an absent value is replaced with the default instance, so
        // callers always get a message.
        return Result2.success(read.getValue().orElse(Llm.LLMCapabilities.getDefaultInstance()));
    }

    public static Result2<Optional<Llm.LLMSamplingParams>> readSamplingParams(ResultSet rs, String column) {
        return readMessage(rs, column, Llm.LLMSamplingParams.newBuilder());
    }

    public static Result2<Optional<Struct>> readClientConfig(ResultSet rs, String column) {
        return readMessage(rs, column, Struct.newBuilder());
    }

    public static Result2<Optional<Struct>> readStruct(ResultSet rs, String column) {
        return readMessage(rs, column, Struct.newBuilder());
    }

    // ===== jsonb: labels and plain JSON =====

    public static Result2<String> toJsonb(Map<String, String> labels) {
        try {
            // Example: {env=prod} is written as {"env":"prod"}; an empty map gives {} rather than
            // NULL.
            return Result2.success(objectMapper.writeValueAsString(labels));
        } catch (JsonProcessingException e) {
            return Result2.failure(ServiceError.invalidArgumentWithCause("Labels cannot be written as JSON", e));
        }
    }

    public static ServiceError bindLabels(PreparedStatement ps, int index, @Nullable Map<String, String> labels) {
        // Null and empty labels differ in the database: null binds SQL NULL, an empty map binds
        // the jsonb object {}.
        if (labels == null) {
            return setJsonText(ps, index, null);
        }
        Result2<String> json = toJsonb(labels);
        if (json.isFailure()) {
            return json.getError();
        }
        return setJsonText(ps, index, json.getValue());
    }

    /** A NULL column reads as an empty map. */
    public static Result2<Map<String, String>> readLabels(ResultSet rs, String column) {
        Result2<Optional<String>> text = readJsonText(rs, column);
        if (text.isFailure()) {
            return Result2.failure(text.getError());
        }
        if (text.getValue().isEmpty()) {
            return Result2.success(new HashMap<>());
        }
        try {
            // Values are read as strings; a stored array or object value cannot bind and becomes
            // an internal error through invalidStoredJson.
            Map<String, String> labels =
                    objectMapper.readValue(text.getValue().get(), new TypeReference<HashMap<String, String>>() {});
            // Jackson returns null for the stored JSON literal null, which is mapped to an empty
            // map like a SQL NULL.
            return Result2.success(labels == null ? new HashMap<>() : labels);
        } catch (JsonProcessingException e) {
            return Result2.failure(invalidStoredJson(column, e));
        }
    }

    public static ServiceError bindJson(PreparedStatement ps, int index, @Nullable JsonNode json) {
        // JsonNode.toString renders the node as JSON text, so a NullNode binds the jsonb value
        // null, not SQL NULL; only a Java null does that.
        return setJsonText(ps, index, json == null ? null : json.toString());
    }

    public static ServiceError setJsonb(PreparedStatement ps, int index, @Nullable JsonNode json) {
        return bindJson(ps, index, json);
    }

    public static Result2<Optional<JsonNode>> readJson(ResultSet rs, String column) {
        Result2<Optional<String>> text = readJsonText(rs, column);
        if (text.isFailure()) {
            return Result2.failure(text.getError());
        }
        return parseJson(column, text.getValue().orElse(null));
    }

    public static Result2<Optional<JsonNode>> getOptionalJson(ResultSet rs, String column) {
        return readJson(rs, column);
    }

    /** The same for a jOOQ record, whose jsonb value may come as JSONB, JSON or text. */
    public static Result2<Optional<JsonNode>> readJsonFromRecord(org.jooq.Record record, String field) {
        final Object raw;
        try {
            // jOOQ's Record.get throws IllegalArgumentException for a field not in the record,
            // which is reported here as an internal error instead of escaping.
            raw = record.get(field);
        } catch (IllegalArgumentException e) {
            return Result2.failure(ServiceError.internal("Field " + field + " missing from record", e));
        }
        if (raw == null) {
            return Result2.success(Optional.empty());
        }
        // JSONB and JSON expose their raw text through data(); any other object, such as a String,
        // is parsed from its toString.
        String text = raw instanceof JSONB jsonb ? jsonb.data()
                : raw instanceof JSON json ? json.data()
                : raw.toString();
        return parseJson(field, text);
    }

    public static Result2<Optional<JsonNode>> getRecordJson(org.jooq.Record record, String field) {
        return readJsonFromRecord(record, field);
    }

    // ===== pgvector =====

    public static ServiceError setVector(PreparedStatement ps, int index, @Nullable DenseFloat32Vector vector) {
        try {
            if (vector == null) {
                // Same untyped NULL as setJsonText, so it can fill a vector column.
                ps.setNull(index, Types.OTHER);
            } else {
                ps.setObject(index, new PGvector(vector.toArray()));
            }
            return ServiceError.ok();
        } catch (SQLException e) {
            return SqlErrors.toServiceError(e);
        }
    }

    /**
     * PGsparsevec is built from an index map, as in SparseVectorBinding: a repeated index keeps its
     * last value.
     */
    public static ServiceError bindVector(PreparedStatement ps, int index, @Nullable SparseFloat32Vector vector) {
        try {
            if (vector == null) {
                ps.setNull(index, Types.OTHER);
            } else {
                Map<Integer, Float> entries = new HashMap<>();
                // Indices and values are paired by position, so the entry for indices[i] gets
                // values[i].
                int[] indices = vector.getIndices();
                float[] values = vector.getValues();
                for (int i = 0; i < indices.length; i++) {
                    entries.put(indices[i], values[i]);
                }
                // The dimension is passed separately so trailing empty positions survive: indices
                // {2,5} in dimension 10 keep dimension 10, not 6.
                ps.setObject(index, new PGsparsevec(entries, vector.dimension()));
            }
            return ServiceError.ok();
        } catch (SQLException e) {
            return SqlErrors.toServiceError(e);
        }
    }

    public static Result2<DenseFloat32Vector> getVector(ResultSet rs, String column) {
        try {
            // A driver with the pgvector types registered returns PGvector directly; otherwise the
            // value arrives as a PGobject or string and is parsed from its text.
            Object raw = rs.getObject(column);
            if (raw == null) {
                return Result2.failure(ServiceError.internal("NULL " + column + " returned from database"));
            }
            PGvector vector = raw instanceof PGvector pg ? pg : new PGvector(pgText(raw));
            return Result2.success(new DenseFloat32Vector(vector.toArray()));
        } catch (SQLException e) {
            return Result2.failure(SqlErrors.toServiceError(e));
        } catch (RuntimeException e) {
            return Result2.failure(ServiceError.internal("Invalid vector in column " + column, e));
        }
    }

    public static Result2<SparseFloat32Vector> readVector(ResultSet rs, String column) {
        try {
            Object raw = rs.getObject(column);
            if (raw == null) {
                return Result2.failure(ServiceError.internal("NULL " + column + " returned from database"));
            }
            // Sparse vectors follow the same path as getVector: a registered PGsparsevec is used
            // as is, anything else is parsed from pgText.
            PGsparsevec vector = raw instanceof PGsparsevec pg ? pg : new PGsparsevec(pgText(raw));
            return Result2.success(
                    new SparseFloat32Vector(vector.getIndices(), vector.getValues(), vector.getDimensions()));
        } catch (SQLException e) {
            return Result2.failure(SqlErrors.toServiceError(e));
        } catch (RuntimeException e) {
            return Result2.failure(ServiceError.internal("Invalid sparse vector in column " + column, e));
        }
    }

    // ===== helpers =====

    private static String pgText(Object raw) {
        // A PGobject whose value is null falls back to toString, so the vector parsers still
        // receive a string.
        if (raw instanceof PGobject pgObject && pgObject.getValue() != null) {
            return pgObject.getValue();
        }
        return raw.toString();
    }

    private static ServiceError bindMessage(PreparedStatement ps, int index, @Nullable Message message) {
        if (message == null) {
            return setJsonText(ps, index, null);
        }
        try {
            // The printer writes protobuf JSON with lowerCamelCase field names and omits fields
            // left at their default.
            return setJsonText(ps, index, printer.print(message));
        } catch (InvalidProtocolBufferException e) {
            return ServiceError.invalidArgumentWithCause(
                    message.getDescriptorForType().getName() + " cannot be written as JSON", e);
        }
    }

    /**
     * The cast is unchecked: callers must pass a fresh builder of the same type as T, as every
     * caller here does with newBuilder().
     */
    @SuppressWarnings("unchecked")
    private static <T extends Message> Result2<Optional<T>> readMessage(
            ResultSet rs, String column, Message.Builder builder) {
        Result2<Optional<String>> text = readJsonText(rs, column);
        if (text.isFailure()) {
            return Result2.failure(text.getError());
        }
        if (text.getValue().isEmpty()) {
            return Result2.success(Optional.empty());
        }
        try {
            // merge adds to whatever the builder already holds, which is why each read passes a
            // new builder.
            parser.merge(text.getValue().get(), builder);
            return Result2.success(Optional.of((T) builder.build()));
        } catch (InvalidProtocolBufferException e) {
            return Result2.failure(invalidStoredJson(column, e));
        }
    }

    /** Binds JSON text as a jsonb value, or a NULL of unspecified type. */
    private static ServiceError setJsonText(PreparedStatement ps, int index, @Nullable String json) {
        try {
            if (json == null) {
                ps.setNull(index, Types.OTHER);
            } else {
                // Typing the PGobject as jsonb makes the driver send the parameter as jsonb; a
                // plain string would be sent as varchar and not accepted by a jsonb column without
                // a cast.
                PGobject jsonb = new PGobject();
                jsonb.setType("jsonb");
                jsonb.setValue(json);
                ps.setObject(index, jsonb);
            }
            return ServiceError.ok();
        } catch (SQLException e) {
            return SqlErrors.toServiceError(e);
        }
    }

    private static Result2<Optional<String>> readJsonText(ResultSet rs, String column) {
        try {
            // getString returns the stored JSON text, or null for SQL NULL, which becomes an empty
            // Optional; every jsonb reader here starts from this.
            return Result2.success(Optional.ofNullable(rs.getString(column)));
        } catch (SQLException e) {
            return Result2.failure(SqlErrors.toServiceError(e));
        }
    }

    private static Result2<Optional<JsonNode>> parseJson(String column, @Nullable String text) {
        if (text == null) {
            return Result2.success(Optional.empty());
        }
        try {
            // readTree parses any JSON value, not only objects, so a stored array or number comes
            // back as that node.
            return Result2.success(Optional.of(objectMapper.readTree(text)));
        } catch (JsonProcessingException e) {
            return Result2.failure(invalidStoredJson(column, e));
        }
    }

    private static ServiceError invalidStoredJson(String column, Exception e) {
        // The parser's message is copied into the text and the exception kept as the cause, so the
        // log shows why the stored JSON did not parse.
        return ServiceError.internal("Invalid JSON in column " + column + ": " + e.getMessage(), e);
    }
}
