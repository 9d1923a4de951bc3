/*
 * Loads, stores and deletes rows of the lanvivio.llm table over a caller-supplied JDBC Connection,
 * and reports SQL failures as Result2 errors instead of throwing them. Every query that returns
 * whole rows selects the same twenty-one columns and passes each row to mapRow, which builds an
 * LlmConfig and stops at the first column that fails to convert. The write path mirrors this:
 * bindParams fills those twenty-one columns in the same order for the INSERT that save builds.
 * Identity lookup tries a fingerprint match in SQL first and only then compares decoded
 * credentials row by row. The class holds no state, so the caller owns transactions and the
 * connection's lifetime.
 */
package com.lanvivio.store;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.credentials.EndpointAuthenticationJson;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;

import lanvivio.v1.Credentials;
import lanvivio.v1.Llm;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static data-access object for {@code lanvivio.llm}.
 *
 * <p>{@link #save(Connection, LlmConfig, ConflictMode)} supports two modes: {@link ConflictMode#UPSERT}
 * updates the writable columns on {@code llm_id} conflict, while
 * {@link ConflictMode#FAIL_ON_CONFLICT} inserts with {@code ON CONFLICT DO NOTHING} and returns an
 * error when zero rows were affected. List reads return immutable lists.
 */
public final class LlmRepository {

    /**
     * Private constructor so the class cannot be instantiated; every member is static.
     */
    private LlmRepository() {}

    /** Lists all LLMs. */
    public static Result2<List<LlmConfig>> listAll(Connection connection) {
        // Without a WHERE or ORDER BY clause this returns every row, in whatever order the
        // database produces.
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
            """;
        // The nested try-with-resources closes the ResultSet before the statement, and an
        // SQLException thrown by prepare, execute or mapRow reaches the single catch below.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            try (ResultSet rs = stmt.executeQuery()) {
                List<LlmConfig> rows = new ArrayList<>();
                while (rs.next()) {
                    Result2<LlmConfig> row = mapRow(rs);
                    // The first row that fails to map aborts the whole listing, and any rows
                    // already collected are discarded.
                    if (row.isError()) {
                        return Result2.error(row.getError());
                    }
                    rows.add(row.getValue());
                }
                // The rows are copied into an immutable list so callers cannot change the result;
                // an empty table yields an empty list, not an error.
                return Result2.ok(ImmutableList.copyOf(rows));
            }
        } catch (SQLException ex) {
            // Any SQLException, including one that mapRow throws, is handed to SqlErrors.failed to
            // produce the returned result.
            return SqlErrors.failed(ex);
        }
    }

    /** Finds an LLM by ID. */
    public static Result2<Optional<LlmConfig>> findById(Connection connection, UUID id) {
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
             WHERE llm_id = ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The UUID is bound as an object, so the driver sends it as a uuid value rather than
            // as text.
            stmt.setObject(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                // At most one row can match, because save's ON CONFLICT(llm_id) needs a unique
                // index on llm_id; only that first row is read.
                if (rs.next()) {
                    Result2<LlmConfig> row = mapRow(rs);
                    if (row.isError()) {
                        return Result2.error(row.getError());
                    }
                    return Result2.ok(Optional.of(row.getValue()));
                }
                // A missing row is a successful empty Optional, which lets callers tell "not
                // found" apart from a query failure.
                return Result2.ok(Optional.empty());
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /** Bulk-loads LLMs by their IDs into a map keyed by ID. */
    static Result2<Map<UUID, LlmConfig>> findByIds(Connection connection, @Nullable Collection<UUID> llmIds) {
        // A null or empty collection returns an empty map without touching the database, so no
        // empty array is ever bound to ANY.
        if (llmIds == null || llmIds.isEmpty()) {
            return Result2.ok(Map.of());
        }
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
             WHERE llm_id = ANY (?)
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Binding all IDs as one uuid array makes a single round trip. For example, IDs {A, B,
            // C} where only A and B exist give a map with two entries. A duplicate ID still
            // matches its row only once.
            Array idArray = connection.createArrayOf("uuid", llmIds.toArray());
            stmt.setArray(1, idArray);
            // The inner try/finally frees the driver array on every exit path, including the early
            // error return from inside the loop.
            try {
                try (ResultSet rs = stmt.executeQuery()) {
                    // Unlike the list methods, the map is returned as a mutable HashMap keyed by
                    // each row's ID.
                    Map<UUID, LlmConfig> result = new HashMap<>();
                    while (rs.next()) {
                        Result2<LlmConfig> row = mapRow(rs);
                        if (row.isError()) {
                            return Result2.error(row.getError());
                        }
                        result.put(row.getValue().getId(), row.getValue());
                    }
                    return Result2.ok(result);
                }
            } finally {
                idArray.free();
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /** Lists LLMs by owner ID. */
    public static Result2<List<LlmConfig>> listByOwner(Connection connection, UUID ownerId) {
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
             WHERE owner_id = ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Filters on owner_id equality only; an owner with no rows gives an empty list.
            stmt.setObject(1, ownerId);
            try (ResultSet rs = stmt.executeQuery()) {
                List<LlmConfig> rows = new ArrayList<>();
                while (rs.next()) {
                    Result2<LlmConfig> row = mapRow(rs);
                    if (row.isError()) {
                        return Result2.error(row.getError());
                    }
                    rows.add(row.getValue());
                }
                return Result2.ok(ImmutableList.copyOf(rows));
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /** Lists LLMs by provider type. */
    public static Result2<List<LlmConfig>> listByProviderType(Connection connection, LlmProviderType providerType) {
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
             WHERE provider_type = ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // The name is bound with Types.OTHER, which sends the text without a declared type so
            // the server can cast it to the type of provider_type. The stored name must be one
            // that LlmProviderType.fromName in mapRow accepts back.
            stmt.setObject(1, providerType.getName(), Types.OTHER);
            try (ResultSet rs = stmt.executeQuery()) {
                List<LlmConfig> rows = new ArrayList<>();
                while (rs.next()) {
                    Result2<LlmConfig> row = mapRow(rs);
                    if (row.isError()) {
                        return Result2.error(row.getError());
                    }
                    rows.add(row.getValue());
                }
                return Result2.ok(ImmutableList.copyOf(rows));
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /** Lists LLMs by owner and provider type. */
    public static Result2<List<LlmConfig>> listByOwnerAndProviderType(
        Connection connection,
        UUID ownerId,
        LlmProviderType providerType
    ) {
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
             WHERE owner_id = ? AND provider_type = ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setObject(1, ownerId);
            // Both filters are bound the same way as in the single-filter methods: owner as a uuid
            // object, provider type as untyped text.
            stmt.setObject(2, providerType.getName(), Types.OTHER);
            try (ResultSet rs = stmt.executeQuery()) {
                List<LlmConfig> rows = new ArrayList<>();
                while (rs.next()) {
                    Result2<LlmConfig> row = mapRow(rs);
                    if (row.isError()) {
                        return Result2.error(row.getError());
                    }
                    rows.add(row.getValue());
                }
                return Result2.ok(ImmutableList.copyOf(rows));
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /** Finds an LLM by its endpoint URL, API path, and model identifier. */
    public static Result2<Optional<LlmConfig>> findByEndpoint(
        Connection connection,
        String endpointUrl,
        String apiPath,
        String modelIdentifier
    ) {
        // Neither owner nor provider type is part of the filter, so several rows can match. Only
        // the first row is returned, and with no ORDER BY which one comes first is not defined.
        String sql = """
            SELECT llm_id, display_name, description, provider_type, endpoint_url, api_path,
                   model_identifier, supported_modalities, credentials, capabilities,
                   default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                   owner_id, created_at, updated_at, created_by_id, updated_by_id
              FROM lanvivio.llm
             WHERE endpoint_url = ? AND api_path = ? AND model_identifier = ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, endpointUrl);
            stmt.setString(2, apiPath);
            stmt.setString(3, modelIdentifier);
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    Result2<LlmConfig> row = mapRow(rs);
                    if (row.isError()) {
                        return Result2.error(row.getError());
                    }
                    return Result2.ok(Optional.of(row.getValue()));
                }
                return Result2.ok(Optional.empty());
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /**
     * Finds the identity of a stored LLM matching owner, provider type, endpoint, API path, model
     * identifier, and credentials.
     *
     * <p>The first query matches {@code credentials_fingerprint} against the SHA-256 of the bound
     * credentials JSON. When that finds nothing, {@link #findByCredentials(Connection, UUID,
     * LlmProviderType, String, String, String, Credentials.EndpointAuthentication)} compares the
     * credentials of each candidate row instead.
     */
    public static Result2<Optional<LlmIdentity>> findIdentity(
        Connection connection,
        UUID ownerId,
        LlmProviderType providerType,
        String endpointUrl,
        String apiPath,
        String modelIdentifier,
        Credentials.@Nullable EndpointAuthentication credentials
    ) {
        // NULL fingerprints and NULL credentials both compare as an empty string.
        String sql = """
            SELECT llm_id, owner_id
              FROM lanvivio.llm
             WHERE owner_id = ?
               AND provider_type = ?
               AND endpoint_url = ?
               AND api_path = ?
               AND model_identifier = ?
               AND COALESCE(credentials_fingerprint, '') =
                   COALESCE(encode(digest((?::jsonb)::text, 'sha256'), 'hex'), '')
             LIMIT 1
            """;
        // Parameters 1 to 5 match the five equality filters; parameter 6 feeds the credentials
        // JSON into the fingerprint expression.
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setObject(1, ownerId);
            stmt.setObject(2, providerType.getName(), Types.OTHER);
            stmt.setString(3, endpointUrl);
            stmt.setString(4, apiPath);
            stmt.setString(5, modelIdentifier);
            // The bound credentials are cast to jsonb and printed back as text before hashing.
            // Because jsonb normalizes whitespace and key order, two JSON texts that differ only
            // in layout produce the same digest. A hit needs credentials_fingerprint to hold that
            // same hex string.
            ServiceError bindError = TimestampConverter.bindCredentials(stmt, 6, credentials);
            // A credentials value that cannot be bound is returned as the error before the query
            // runs.
            if (!bindError.isOk()) {
                return Result2.error(bindError);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // A miss falls through to the row-by-row comparison instead of returning empty.
                // For example, a row whose fingerprint is NULL but whose credentials match the
                // passed non-null message fails the first query but is found by findByCredentials.
                if (!rs.next()) {
                    return findByCredentials(connection, ownerId, providerType, endpointUrl, apiPath,
                        modelIdentifier, credentials);
                }
                // Both UUIDs are read through the same converter that mapRow uses; a failure on
                // either column ends the lookup with that error.
                Result2<UUID> llmIdResult = TimestampConverter.readUuid(rs, "llm_id");
                if (llmIdResult.isError()) {
                    return Result2.error(llmIdResult.getError());
                }
                Result2<UUID> ownerIdResult = TimestampConverter.readUuid(rs, "owner_id");
                if (ownerIdResult.isError()) {
                    return Result2.error(ownerIdResult.getError());
                }
                return Result2.ok(Optional.of(
                    new LlmIdentity(llmIdResult.getValue(), ownerIdResult.getValue())));
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /**
     * Selects every candidate that shares the five non-credential columns and tests credentials in
     * Java. The first candidate whose decoded credentials match wins, and the result is empty when
     * no candidate matches.
     */
    private static Result2<Optional<LlmIdentity>> findByCredentials(
        Connection connection,
        UUID ownerId,
        LlmProviderType providerType,
        String endpointUrl,
        String apiPath,
        String modelIdentifier,
        Credentials.@Nullable EndpointAuthentication credentials
    ) {
        String sql = """
            SELECT llm_id, owner_id, credentials
              FROM lanvivio.llm
             WHERE owner_id = ?
               AND provider_type = ?
               AND endpoint_url = ?
               AND api_path = ?
               AND model_identifier = ?
            """;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setObject(1, ownerId);
            stmt.setObject(2, providerType.getName(), Types.OTHER);
            stmt.setString(3, endpointUrl);
            stmt.setString(4, apiPath);
            stmt.setString(5, modelIdentifier);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    Result2<Optional<Credentials.EndpointAuthentication>> storedResult =
                        TimestampConverter.readCredentials(rs, "credentials");
                    // A row whose stored credentials cannot be read stops the whole search with
                    // that error rather than being skipped.
                    if (storedResult.isError()) {
                        return Result2.error(storedResult.getError());
                    }
                    // An absent stored value becomes null, so a row without credentials matches
                    // only when the passed credentials are also null.
                    Credentials.EndpointAuthentication stored = storedResult.getValue().orElse(null);
                    // Rows with different credentials are skipped; the identity columns are read
                    // only for a matching row.
                    if (!sameAuthentication(stored, credentials)) {
                        continue;
                    }
                    Result2<UUID> llmIdResult = TimestampConverter.readUuid(rs, "llm_id");
                    if (llmIdResult.isError()) {
                        return Result2.error(llmIdResult.getError());
                    }
                    Result2<UUID> ownerIdResult = TimestampConverter.readUuid(rs, "owner_id");
                    if (ownerIdResult.isError()) {
                        return Result2.error(ownerIdResult.getError());
                    }
                    return Result2.ok(Optional.of(
                        new LlmIdentity(llmIdResult.getValue(), ownerIdResult.getValue())));
                }
                return Result2.ok(Optional.empty());
            }
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /**
     * Compares two credentials messages by their JSON form, falling back to message equality when
     * no JSON form is available. Two null values are equal.
     */
    private static boolean sameAuthentication(
        Credentials.@Nullable EndpointAuthentication stored,
        Credentials.@Nullable EndpointAuthentication expected
    ) {
        // Covers the null cases: both null gives true, and exactly one null gives false, before
        // either side is serialized.
        if (stored == null || expected == null) {
            return stored == null && expected == null;
        }
        try {
            @Nullable String storedJson = EndpointAuthenticationJson.toJson(stored);
            @Nullable String expectedJson = EndpointAuthenticationJson.toJson(expected);
            // When either message has no JSON form, the comparison falls back to protobuf message
            // equality.
            if (storedJson == null || expectedJson == null) {
                return stored.equals(expected);
            }
            // With both JSON forms present, the two messages count as the same only if their JSON
            // strings are equal character for character.
            return storedJson.equals(expectedJson);
        } catch (InvalidProtocolBufferException ex) {
            // A serialization failure on either side also falls back to message equality, so this
            // method never propagates the exception.
            return stored.equals(expected);
        }
    }

    /** Identity of a stored LLM, returned by {@link #findIdentity}. */
    public record LlmIdentity(UUID llmId, UUID ownerId) {}

    /** Upserts an LLM, overwriting on {@code llm_id} conflict. */
    public static Result2<Integer> upsert(Connection connection, LlmConfig llm) {
        // Same as save with UPSERT: the row is inserted, or overwritten when its llm_id already
        // exists.
        return save(connection, llm, ConflictMode.UPSERT);
    }

    /**
     * Inserts (or upserts) an LLM.
     *
     * <p>With {@link ConflictMode#FAIL_ON_CONFLICT} the insert uses {@code ON CONFLICT DO NOTHING}
     * and returns an already-exists {@link ServiceError} when no row was affected; a violation of the
     * {@code llm_unique_connection} constraint is reported the same way.
     */
    public static Result2<Integer> save(Connection connection, LlmConfig llm, ConflictMode mode) {
        // The column list and the twenty-one placeholders must stay in the same order as the
        // indexes bindParams sets; adding a column means changing all three together.
        String insertPart = """
            INSERT INTO lanvivio.llm
                   (llm_id, display_name, description, provider_type, endpoint_url, api_path,
                    model_identifier, supported_modalities, credentials, capabilities,
                    default_sampling_params, max_context_length, client_config, labels, version, monitoring_endpoint,
                    owner_id, created_at, updated_at, created_by_id, updated_by_id)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            """;
        // Only the writable columns are overwritten on conflict. provider_type, owner_id,
        // created_at and created_by_id are left out of the SET list, so an upsert keeps the values
        // from the first insert for those, whatever the passed LlmConfig carries.
        String conflictPart = switch (mode) {
            // excluded names the row that the INSERT proposed, so each listed column takes the
            // incoming value. updated_at and updated_by_id are refreshed, while the creation audit
            // fields stay unchanged.
            case UPSERT -> """
                ON CONFLICT(llm_id)
                DO UPDATE SET display_name           = excluded.display_name,
                              description            = excluded.description,
                              endpoint_url           = excluded.endpoint_url,
                              api_path               = excluded.api_path,
                              model_identifier       = excluded.model_identifier,
                              supported_modalities   = excluded.supported_modalities,
                              credentials            = excluded.credentials,
                              capabilities           = excluded.capabilities,
                              default_sampling_params = excluded.default_sampling_params,
                              max_context_length     = excluded.max_context_length,
                              client_config          = excluded.client_config,
                              labels                 = excluded.labels,
                              version                = excluded.version,
                              monitoring_endpoint    = excluded.monitoring_endpoint,
                              updated_at             = excluded.updated_at,
                              updated_by_id          = excluded.updated_by_id
                """;
            // DO NOTHING makes a duplicate llm_id a silent no-op with an update count of 0, and
            // the check after executeUpdate turns that into an error.
            case FAIL_ON_CONFLICT -> "ON CONFLICT(llm_id) DO NOTHING";
        };
        // The insert text block ends with a newline, so the conflict clause starts on its own line
        // in the combined statement.
        String sql = insertPart + conflictPart;
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // All parameters are bound before execution. A converter error returns here and the
            // statement never runs.
            ServiceError bindError = bindParams(connection, stmt, llm);
            if (!bindError.isOk()) {
                return Result2.error(bindError);
            }
            // For example, a FAIL_ON_CONFLICT save of an existing ID returns 0 and becomes
            // alreadyExists, while an UPSERT reports 1 whether it inserted or updated.
            int updated = stmt.executeUpdate();
            if (mode == ConflictMode.FAIL_ON_CONFLICT && updated == 0) {
                return Result2.error(ServiceError.alreadyExists("LLM with ID " + llm.getId() + " already exists"));
            }
            return Result2.ok(updated);
        } catch (SQLException ex) {
            // ON CONFLICT(llm_id) only covers the llm_id index. A different ID that collides on
            // the llm_unique_connection constraint still raises an SQLException in either mode,
            // and that exception is mapped to the same already-exists error.
            if (SqlErrors.hasConstraint(ex, "llm_unique_connection")) {
                return Result2.error(ServiceError.alreadyExists(
                    "An LLM with the same provider, endpoint, model, and credentials already exists for this owner"));
            }
            return SqlErrors.failed(ex);
        }
    }

    /**
     * Returns converter problems as a ServiceError, but lets SQLException escape to save's catch.
     * Each index here must match the column's position in save's INSERT list.
     */
    private static ServiceError bindParams(Connection connection, PreparedStatement stmt, LlmConfig llm) throws SQLException {
        stmt.setObject(1, llm.getId());
        stmt.setString(2, llm.getDisplayName());
        // Optional text columns are bound as a typed NULL when absent, so the driver knows the
        // parameter's type.
        if (llm.getDescription() != null) {
            stmt.setString(3, llm.getDescription());
        } else {
            stmt.setNull(3, Types.VARCHAR);
        }
        // The provider type is bound as untyped text, the same way the query filters bind it, so
        // the server can cast it to the column's type.
        stmt.setObject(4, llm.getProviderType().getName(), Types.OTHER);
        stmt.setString(5, llm.getEndpointUrl());
        stmt.setString(6, llm.getApiPath());
        stmt.setString(7, llm.getModelIdentifier());

        // A null and an empty modality list are both stored as NULL. mapRow reads NULL back as an
        // empty list, so both cases round-trip as an empty list.
        if (llm.getSupportedModalities() != null && !llm.getSupportedModalities().isEmpty()) {
            String[] modalityStrings = llm.getSupportedModalities().stream()
                .map(Enum::name)
                .toArray(String[]::new);
            // The array is built from Enum.name() and typed as lanvivio.modality_enum, so each name
            // must be a valid label of that database type or the insert fails.
            Array modalityArray = connection.createArrayOf("lanvivio.modality_enum", modalityStrings);
            stmt.setArray(8, modalityArray);
        } else {
            // Types.ARRAY gives the NULL an array type, matching the array bound in the other
            // branch.
            stmt.setNull(8, Types.ARRAY);
        }

        // Only the credentials column is bound. credentials_fingerprint is not in the INSERT list,
        // so this class never writes the value that findIdentity's first query compares against.
        ServiceError credentialsError = TimestampConverter.bindCredentials(stmt, 9, llm.getCredentials());
        if (!credentialsError.isOk()) {
            return credentialsError;
        }
        // The JSON-backed columns are bound one after another, and the first converter error stops
        // binding before the statement is executed.
        ServiceError capabilitiesError = TimestampConverter.bindCapabilities(stmt, 10, llm.getCapabilities());
        if (!capabilitiesError.isOk()) {
            return capabilitiesError;
        }
        ServiceError samplingError = TimestampConverter.bindSamplingParams(stmt, 11, llm.getDefaultSamplingParams());
        if (!samplingError.isOk()) {
            return samplingError;
        }
        // A non-null Integer is unboxed into setInt; null is stored as SQL NULL rather than 0.
        if (llm.getMaxContextLength() != null) {
            stmt.setInt(12, llm.getMaxContextLength());
        } else {
            stmt.setNull(12, Types.INTEGER);
        }
        ServiceError clientConfigError = TimestampConverter.bindClientConfig(stmt, 13, llm.getClientConfig());
        if (!clientConfigError.isOk()) {
            return clientConfigError;
        }
        ServiceError labelsError = TimestampConverter.bindLabels(stmt, 14, llm.getLabels());
        if (!labelsError.isOk()) {
            return labelsError;
        }
        // version and monitoring_endpoint follow the same pattern as description: a null value
        // becomes a typed VARCHAR NULL.
        if (llm.getVersion() != null) {
            stmt.setString(15, llm.getVersion());
        } else {
            stmt.setNull(15, Types.VARCHAR);
        }
        if (llm.getMonitoringEndpoint() != null) {
            stmt.setString(16, llm.getMonitoringEndpoint());
        } else {
            stmt.setNull(16, Types.VARCHAR);
        }
        // Owner and both actor IDs are bound as uuid objects, like llm_id.
        stmt.setObject(17, llm.getOwnerId());
        // Audit instants are converted to SQL timestamps through the shared converter before
        // binding.
        stmt.setTimestamp(18, TimestampConverter.toSqlTimestamp(llm.getAudit().getCreatedAt()));
        stmt.setTimestamp(19, TimestampConverter.toSqlTimestamp(llm.getAudit().getUpdatedAt()));
        stmt.setObject(20, llm.getAudit().getCreatedById());
        stmt.setObject(21, llm.getAudit().getUpdatedById());
        // Reaching here means every parameter from 1 to 21 has been set.
        return ServiceError.ok();
    }

    /** Deletes an LLM by ID and returns the number of rows removed. */
    public static Result2<Integer> deleteById(Connection connection, UUID id) {
        // Deleting a missing ID is not an error: the result is ok(0), while a removed row gives
        // ok(1).
        String sql = "DELETE FROM lanvivio.llm WHERE llm_id = ?";
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setObject(1, id);
            return Result2.ok(stmt.executeUpdate());
        } catch (SQLException ex) {
            return SqlErrors.failed(ex);
        }
    }

    /**
     * Reads by column name, so the SELECT's column order does not matter, but all twenty-one
     * columns must be present. The caller must already have moved the cursor onto a row.
     */
    private static Result2<LlmConfig> mapRow(ResultSet rs) throws SQLException {
        Result2<UUID> llmIdResult = TimestampConverter.readUuid(rs, "llm_id");
        if (llmIdResult.isError()) {
            return Result2.error(llmIdResult.getError());
        }
        // Plain text columns are read directly; a NULL column comes back as a Java null.
        String displayName = rs.getString("display_name");
        String description = rs.getString("description");
        String providerTypeStr = rs.getString("provider_type");
        LlmProviderType providerType;
        try {
            // An unknown provider name causes fromName to throw IllegalArgumentException, which is
            // turned into an invalidArgument error instead of escaping.
            providerType = LlmProviderType.fromName(providerTypeStr);
        } catch (IllegalArgumentException ex) {
            return Result2.error(ServiceError.invalidArgument("Invalid provider type: " + providerTypeStr));
        }
        String endpointUrl = rs.getString("endpoint_url");
        String apiPath = rs.getString("api_path");
        String modelIdentifier = rs.getString("model_identifier");

        // getArray returns null for a NULL column, which leaves modalities as an empty list.
        Array modalityArray = rs.getArray("supported_modalities");
        List<MediaType2> modalities = new ArrayList<>();
        if (modalityArray != null) {
            String[] modalityStrings = (String[]) modalityArray.getArray();
            // A single unrecognized modality name fails the whole row, and no partial list is
            // kept.
            for (String modalityStr : modalityStrings) {
                try {
                    modalities.add(MediaType2.fromWireName(modalityStr));
                } catch (IllegalArgumentException ex) {
                    return Result2.error(ServiceError.invalidArgument("Invalid modality: " + modalityStr));
                }
            }
        }

        Result2<Optional<Credentials.EndpointAuthentication>> credentialsResult =
            TimestampConverter.readCredentials(rs, "credentials");
        if (credentialsResult.isError()) {
            return Result2.error(credentialsResult.getError());
        }
        // Missing credentials become null in LlmConfig, which is the same form sameAuthentication
        // treats as "no credentials".
        Credentials.EndpointAuthentication credentials = credentialsResult.getValue().orElse(null);

        Result2<Llm.LLMCapabilities> capabilitiesResult =
            TimestampConverter.readCapabilities(rs, "capabilities");
        if (capabilitiesResult.isError()) {
            return Result2.error(capabilitiesResult.getError());
        }
        // Capabilities are read without an Optional wrapper, so a successful read always supplies
        // a value here.
        Llm.LLMCapabilities capabilities = capabilitiesResult.getValue();

        Result2<Optional<Llm.LLMSamplingParams>> samplingResult =
            TimestampConverter.readSamplingParams(rs, "default_sampling_params");
        if (samplingResult.isError()) {
            return Result2.error(samplingResult.getError());
        }
        Llm.LLMSamplingParams samplingParams = samplingResult.getValue().orElse(null);

        Integer maxContextLength = null;
        // getInt returns 0 for NULL, so wasNull is what separates a stored 0 from NULL. For
        // example, 0 gives Integer 0, while NULL leaves maxContextLength null.
        int maxContextRaw = rs.getInt("max_context_length");
        if (!rs.wasNull()) {
            maxContextLength = maxContextRaw;
        }
        Result2<Optional<Struct>> clientConfigResult =
            TimestampConverter.readClientConfig(rs, "client_config");
        if (clientConfigResult.isError()) {
            return Result2.error(clientConfigResult.getError());
        }
        // An absent client_config becomes null; labels below come back as a map rather than an
        // Optional.
        com.google.protobuf.Struct clientConfig = clientConfigResult.getValue().orElse(null);
        Result2<Map<String, String>> labelsResult = TimestampConverter.readLabels(rs, "labels");
        if (labelsResult.isError()) {
            return Result2.error(labelsResult.getError());
        }
        Map<String, String> labels = labelsResult.getValue();
        String version = rs.getString("version");
        String monitoringEndpoint = rs.getString("monitoring_endpoint");

        // The owner and audit columns are read after the payload columns, and each one stops the
        // mapping with its own error on failure.
        Result2<UUID> ownerIdResult = TimestampConverter.readUuid(rs, "owner_id");
        if (ownerIdResult.isError()) {
            return Result2.error(ownerIdResult.getError());
        }
        Result2<Instant> createdAtResult = TimestampConverter.readTimestamp(rs, "created_at");
        if (createdAtResult.isError()) {
            return Result2.error(createdAtResult.getError());
        }
        Result2<Instant> updatedAtResult = TimestampConverter.readTimestamp(rs, "updated_at");
        if (updatedAtResult.isError()) {
            return Result2.error(updatedAtResult.getError());
        }
        Result2<UUID> createdByResult = TimestampConverter.readUuid(rs, "created_by_id");
        if (createdByResult.isError()) {
            return Result2.error(createdByResult.getError());
        }
        Result2<UUID> updatedByResult = TimestampConverter.readUuid(rs, "updated_by_id");
        if (updatedByResult.isError()) {
            return Result2.error(updatedByResult.getError());
        }

        // The four audit values are grouped in the order createdAt, updatedAt, createdById,
        // updatedById.
        AuditInfo audit = new AuditInfo(
            createdAtResult.getValue(),
            updatedAtResult.getValue(),
            createdByResult.getValue(),
            updatedByResult.getValue()
        );

        // The arguments are positional and must follow the LlmConfig constructor's parameter
        // order, which matches the order of the values read above.
        return Result2.ok(new LlmConfig(
            llmIdResult.getValue(),
            displayName,
            description,
            providerType,
            endpointUrl,
            apiPath,
            modelIdentifier,
            modalities,
            credentials,
            capabilities,
            samplingParams,
            maxContextLength,
            clientConfig,
            labels,
            version,
            monitoringEndpoint,
            ownerIdResult.getValue(),
            audit
        ));
    }
}
