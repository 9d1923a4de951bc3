/*
 * Reads and writes rows of the lanvivio.reranker table with plain JDBC, turning each row into a
 * RerankerConfig or, for identity checks, a RerankerKey. Every lookup except findIdentity prepares
 * its SQL, binds parameters by position, then passes each row to mapRow. mapRow decodes one row
 * column by column and stops at the first value it cannot convert. That failure, like any
 * SQLException, becomes a failed Result2, and any rows already decoded are dropped. save writes
 * all seventeen columns with either upsert or insert-only conflict handling, and deleteById
 * removes a row by key. The class holds no state between calls.
 */
package com.lanvivio.store;

import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.google.common.collect.ImmutableList;

import lanvivio.v1.Credentials;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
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
 * Static data access for lanvivio.reranker. Every method uses the caller's connection and never
 * commits or closes it. Failures come back as Result2 rather than thrown, and SQLException is
 * mapped by SqlErrors.
 */
public final class RerankerDao {

  /**
   * Private so the class is used only through its static methods.
   */
  private RerankerDao() {}

  /**
   * Finds rerankers by their identifiers.
   *
   * @param connection JDBC connection.
   * @param rerankerIds collection of reranker identifiers.
   * @return map of reranker records keyed by ID, or an error.
   */
  static Result2<Map<UUID, RerankerConfig>> findByIds(
      Connection connection, Collection<UUID> rerankerIds) {
    // Returns before touching the database, so a null or empty collection yields an empty map
    // rather than running a query with an empty array.
    if (rerankerIds == null || rerankerIds.isEmpty()) {
      return Result2.success(Map.of());
    }

    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities, credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
         WHERE reranker_id = ANY (?)
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // All identifiers go into one uuid array bound to ANY (?), so the statement text stays the
      // same whatever the number of ids. Duplicate ids in the input still produce one row each.
      Array array = connection.createArrayOf("uuid", rerankerIds.toArray());
      statement.setArray(1, array);
      try (ResultSet resultSet = statement.executeQuery()) {
        Map<UUID, RerankerConfig> records = new HashMap<>();
        while (resultSet.next()) {
          Result2<RerankerConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          // Ids with no matching row are simply absent from the map, so callers must check for
          // missing keys rather than expect an error.
          records.put(recordResult.getValue().getId(), recordResult.getValue());
        }
        return Result2.success(records);
      } finally {
        // The array is released in finally, which covers both a full read and an early return on a
        // bad row.
        array.free();
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Returns every row in the table with no filter and no ORDER BY, so the list order is whatever
   * the database returns.
   */
  public static Result2<List<RerankerConfig>> listAll(Connection connection) {
    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities,
               credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql);
        ResultSet resultSet = statement.executeQuery()) {
      List<RerankerConfig> records = new ArrayList<>();
      while (resultSet.next()) {
        Result2<RerankerConfig> recordResult = mapRow(resultSet);
        if (recordResult.isError()) {
          return Result2.failure(recordResult.getError());
        }
        records.add(recordResult.getValue());
      }
      // The result is an immutable copy, so callers cannot add to or remove from the returned
      // list.
      return Result2.success(ImmutableList.copyOf(records));
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * reranker_id is the ON CONFLICT target in save and so must carry a unique index, meaning at
   * most one row matches. Absence is a success holding an empty Optional, not an error.
   */
  public static Result2<Optional<RerankerConfig>> findById(
      Connection connection, UUID rerankerId) {
    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities,
               credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
         WHERE reranker_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, rerankerId);
      try (ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          Result2<RerankerConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          return Result2.success(Optional.of(recordResult.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Same decoding as listAll, limited to rows whose owner_id equals the given id; an owner with no
   * rerankers gets an empty list.
   */
  public static Result2<List<RerankerConfig>> listByOwner(Connection connection, UUID ownerId) {
    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities,
               credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
         WHERE owner_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, ownerId);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<RerankerConfig> records = new ArrayList<>();
        while (resultSet.next()) {
          Result2<RerankerConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          records.add(recordResult.getValue());
        }
        return Result2.success(ImmutableList.copyOf(records));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Finds rerankers by provider type (global search, no ownership filter).
   *
   * @param connection JDBC connection.
   * @param providerType provider type to filter by.
   * @return list of reranker records matching the provider type, or an error.
   */
  public static Result2<List<RerankerConfig>> listByProviderType(
      Connection connection, ProviderType2 providerType) {
    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities,
               credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
         WHERE provider_type = ?::provider_type_enum
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // The wire name is bound as text and cast in SQL to provider_type_enum, so it must match a
      // label of that database type or the query fails with an SQLException.
      statement.setString(1, providerType.wireName());
      try (ResultSet resultSet = statement.executeQuery()) {
        List<RerankerConfig> records = new ArrayList<>();
        while (resultSet.next()) {
          Result2<RerankerConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          records.add(recordResult.getValue());
        }
        return Result2.success(ImmutableList.copyOf(records));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Finds rerankers by owner ID and provider type.
   *
   * @param connection JDBC connection.
   * @param ownerId owner identifier.
   * @param providerType provider type to filter by.
   * @return list of reranker records matching owner and provider type, or an error.
   */
  public static Result2<List<RerankerConfig>> listByOwnerAndProviderType(
      Connection connection, UUID ownerId, ProviderType2 providerType) {
    // Combines the owner and provider filters; the two parameters are bound in the order they
    // appear in the WHERE clause.
    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities,
               credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
         WHERE owner_id = ? AND provider_type = ?::provider_type_enum
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, ownerId);
      statement.setString(2, providerType.wireName());
      try (ResultSet resultSet = statement.executeQuery()) {
        List<RerankerConfig> records = new ArrayList<>();
        while (resultSet.next()) {
          Result2<RerankerConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          records.add(recordResult.getValue());
        }
        return Result2.success(ImmutableList.copyOf(records));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Finds rerankers by endpoint connection parameters.
   *
   * @param connection JDBC connection.
   * @param endpointUrl endpoint URL.
   * @param apiPath API path.
   * @param modelId model identifier.
   * @return optional matching reranker record, or an error.
   */
  public static Result2<Optional<RerankerConfig>> findByEndpoint(
      Connection connection, String endpointUrl, String apiPath, String modelId) {
    String sql =
        """
        SELECT reranker_id, display_name, description, provider_type, endpoint_url, api_path,
               model_identifier, supported_modalities,
               credentials, labels, version, monitoring_endpoint,
               owner_id, created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.reranker
         WHERE endpoint_url = ? AND api_path = ? AND model_identifier = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, endpointUrl);
      statement.setString(2, apiPath);
      statement.setString(3, modelId);
      try (ResultSet resultSet = statement.executeQuery()) {
        // There is no owner filter, so if several rows share these three values, only the first
        // one returned is decoded and the rest are ignored.
        if (resultSet.next()) {
          Result2<RerankerConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          return Result2.success(Optional.of(recordResult.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Finds a reranker by its identity tuple.
   *
   * @param connection JDBC connection.
   * @param ownerId owner identifier.
   * @param providerType the provider type.
   * @param endpointUrl endpoint URL.
   * @param apiPath API path.
   * @param modelIdentifier model identifier.
   * @param credentials optional endpoint authentication credentials.
   * @return optional reranker key with ID and owner ID if a matching reranker exists.
   */
  public static Result2<Optional<RerankerKey>> findIdentity(
      Connection connection,
      UUID ownerId,
      ProviderType2 providerType,
      String endpointUrl,
      String apiPath,
      String modelIdentifier,
      Credentials.@Nullable EndpointAuthentication credentials) {
    // Credentials are compared by fingerprint: the bound JSON is cast to jsonb and back to text,
    // hashed with digest using sha256, and hex-encoded. Both sides fall back to an empty string,
    // so when the bound value is NULL the hash is NULL and only a row whose
    // credentials_fingerprint is NULL or empty matches.
    String sql =
        """
        SELECT reranker_id, owner_id
          FROM lanvivio.reranker
         WHERE owner_id = ?
           AND provider_type = ?::provider_type_enum
           AND endpoint_url = ?
           AND api_path = ?
           AND model_identifier = ?
           AND COALESCE(credentials_fingerprint, '') =
               COALESCE(encode(digest((?::jsonb)::text, 'sha256'), 'hex'), '')
         LIMIT 1
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, ownerId);
      statement.setString(2, providerType.wireName());
      statement.setString(3, endpointUrl);
      statement.setString(4, apiPath);
      statement.setString(5, modelIdentifier);
      // Parameter 6 is bound by the same helper save uses for the credentials column. A bind
      // failure is returned before the query runs.
      ServiceError bindError = TimestampConverter.bindEndpointAuthentication(statement, 6, credentials);
      if (!bindError.isOk()) {
        return Result2.failure(bindError);
      }
      try (ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          // Only the two key columns are selected, so they are read directly instead of through
          // mapRow.
          Result2<UUID> rerankerIdResult = TimestampConverter.readUuid(resultSet, "reranker_id");
          if (rerankerIdResult.isError()) {
            return Result2.failure(rerankerIdResult.getError());
          }
          Result2<UUID> ownerIdResult = TimestampConverter.readUuid(resultSet, "owner_id");
          if (ownerIdResult.isError()) {
            return Result2.failure(ownerIdResult.getError());
          }
          return Result2.success(Optional.of(new RerankerKey(rerankerIdResult.getValue(), ownerIdResult.getValue())));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Key containing reranker ID and owner ID. */
  public record RerankerKey(UUID rerankerId, UUID ownerId) {}

  /**
   * Defaults to UPSERT, so an existing row with the same reranker_id is overwritten rather than
   * rejected.
   */
  public static Result2<Integer> save(Connection connection, RerankerConfig record) {
    return save(connection, record, ConflictMode.UPSERT);
  }

  public static Result2<Integer> save(
      Connection connection, RerankerConfig record, ConflictMode saveMode) {
    String baseSql =
        """
        INSERT INTO lanvivio.reranker (
          reranker_id, display_name, description, provider_type, endpoint_url, api_path,
          model_identifier, supported_modalities, credentials, labels, version, monitoring_endpoint,
          owner_id, created_at, updated_at, created_by_id, updated_by_id
        ) VALUES (?, ?, ?, ?::provider_type_enum, ?, ?, ?, ?, ?, ?::jsonb, ?, ?, ?, ?, ?, ?, ?)
        """;

    // The switch expression covers both ConflictMode constants with no default, so a new constant
    // in ConflictMode will not compile until a case is added here.
    String sql =
        switch (saveMode) {
          case FAIL_ON_CONFLICT -> baseSql + "ON CONFLICT (reranker_id) DO NOTHING";
          // owner_id, created_at and created_by_id are left out of the update list, so an upsert
          // keeps the row's original owner and creation audit even when the record carries
          // different values.
          case UPSERT ->
              baseSql
                  + """
                  ON CONFLICT (reranker_id) DO UPDATE SET
                    display_name = EXCLUDED.display_name,
                    description = EXCLUDED.description,
                    provider_type = EXCLUDED.provider_type,
                    endpoint_url = EXCLUDED.endpoint_url,
                    api_path = EXCLUDED.api_path,
                    model_identifier = EXCLUDED.model_identifier,
                    supported_modalities = EXCLUDED.supported_modalities,
                    credentials = EXCLUDED.credentials,
                    labels = EXCLUDED.labels,
                    version = EXCLUDED.version,
                    monitoring_endpoint = EXCLUDED.monitoring_endpoint,
                    updated_at = EXCLUDED.updated_at,
                    updated_by_id = EXCLUDED.updated_by_id
                  """;
        };

    // Placeholders are bound by position in the order of the INSERT column list, from 1
    // reranker_id to 17 updated_by_id. Adding a column means changing that list, the VALUES
    // placeholders and these indexes together.
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, record.getId());
      statement.setString(2, record.getDisplayName());
      statement.setString(3, record.getDescription());
      statement.setString(4, record.getProviderType().wireName());
      statement.setString(5, record.getEndpointUrl());
      statement.setString(6, record.getApiPath());
      statement.setString(7, record.getModelIdentifier());

      // A null or empty modality list is stored as SQL NULL, and mapRow reads NULL back as an
      // empty list, so the two cannot be told apart after a round trip.
      if (record.getSupportedModalities() != null && !record.getSupportedModalities().isEmpty()) {
        Array modalitiesArray =
            connection.createArrayOf(
                "lanvivio.modality_enum",
                record.getSupportedModalities().stream()
                    .map(MediaType2::wireName)
                    .toArray(String[]::new));
        statement.setArray(8, modalitiesArray);
      } else {
        statement.setArray(8, null);
      }

      // A credentials bind failure is returned before the statement executes, so nothing is
      // written.
      ServiceError bindError = TimestampConverter.bindEndpointAuthentication(statement, 9, record.getCredentials());
      if (!bindError.isOk()) {
        return Result2.failure(bindError);
      }

      // Labels follow the same rule: null or empty becomes SQL NULL; otherwise the JSON text is
      // cast to jsonb by the SQL.
      if (record.getLabels() != null && !record.getLabels().isEmpty()) {
        Result2<String> labelsJson = TimestampConverter.toJsonb(record.getLabels());
        if (labelsJson.isError()) {
          return Result2.failure(labelsJson.getError());
        }
        statement.setString(10, labelsJson.getValue());
      } else {
        statement.setString(10, null);
      }

      statement.setString(11, record.getVersion());
      statement.setString(12, record.getMonitoringEndpoint());
      statement.setObject(13, record.getOwnerId());
      statement.setTimestamp(
          14, TimestampConverter.toSqlTimestamp(record.getAudit().getCreatedAt()));
      statement.setTimestamp(
          15, TimestampConverter.toSqlTimestamp(record.getAudit().getUpdatedAt()));
      statement.setObject(16, record.getAudit().getCreatedById());
      statement.setObject(17, record.getAudit().getUpdatedById());

      // With DO NOTHING, a clash on reranker_id inserts nothing and reports 0 rows, which is
      // turned into alreadyExists. Under UPSERT, both an insert and an update report one row.
      int updated = statement.executeUpdate();
      if (saveMode == ConflictMode.FAIL_ON_CONFLICT && updated == 0) {
        return Result2.failure(
            ServiceError.alreadyExists(
                "Reranker with ID " + record.getId() + " already exists"));
      }
      return Result2.success(updated);
    } catch (SQLException ex) {
      // A clash on reranker_unique_connection is not handled by ON CONFLICT (reranker_id), so it
      // surfaces as an SQLException in either mode and is reported as alreadyExists. Any other SQL
      // error goes through SqlErrors.
      if (SqlErrors.hasConstraint(ex, "reranker_unique_connection")) {
        return Result2.failure(
            ServiceError.alreadyExists(
                "A reranker with the same provider, endpoint, model, and credentials already exists"
                    + " for this owner"));
      }
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Returns the number of rows removed; deleting an id that does not exist is a success with 0,
   * not an error.
   */
  public static Result2<Integer> deleteById(Connection connection, UUID rerankerId) {
    String sql = "DELETE FROM lanvivio.reranker WHERE reranker_id = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, rerankerId);
      int updated = statement.executeUpdate();
      return Result2.success(updated);
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Decodes the current row by column name, so every SELECT that uses it must list all seventeen
   * columns. SQLException propagates to the calling method's catch, while values that cannot be
   * converted become failed results.
   */
  private static Result2<RerankerConfig> mapRow(ResultSet resultSet) throws SQLException {
    Result2<UUID> rerankerIdResult = TimestampConverter.readUuid(resultSet, "reranker_id");
    if (rerankerIdResult.isError()) {
      return Result2.failure(rerankerIdResult.getError());
    }

    String displayName = resultSet.getString("display_name");
    String description = resultSet.getString("description");
    String providerTypeStr = resultSet.getString("provider_type");

    // An unknown provider_type label from the database is reported as invalidArgument instead of
    // propagating the exception.
    ProviderType2 providerType;
    try {
      providerType = ProviderType2.fromWireName(providerTypeStr);
    } catch (IllegalArgumentException ex) {
      return Result2.failure(ServiceError.invalidArgument("Invalid provider type: " + providerTypeStr));
    }

    String endpointUrl = resultSet.getString("endpoint_url");
    String apiPath = resultSet.getString("api_path");
    String modelIdentifier = resultSet.getString("model_identifier");

    // Read supported_modalities array
    List<MediaType2> supportedModalities = new ArrayList<>();
    Array modalitiesArray = resultSet.getArray("supported_modalities");
    if (modalitiesArray != null) {
      // Each element is converted with MediaType2.fromWireName; one unknown name fails the whole
      // row rather than being skipped.
      String[] modalityNames = (String[]) modalitiesArray.getArray();
      for (String name : modalityNames) {
        try {
          supportedModalities.add(MediaType2.fromWireName(name));
        } catch (IllegalArgumentException ex) {
          return Result2.failure(ServiceError.invalidArgument("Invalid modality: " + name));
        }
      }
    }

    Result2<Optional<Credentials.EndpointAuthentication>> credentialsResult =
        TimestampConverter.readAuthentication(resultSet, "credentials");
    if (credentialsResult.isError()) {
      return Result2.failure(credentialsResult.getError());
    }
    // Missing credentials become null in the resulting config.
    Credentials.EndpointAuthentication credentials = credentialsResult.getValue().orElse(null);

    Result2<Map<String, String>> labelsResult =
        TimestampConverter.readLabels(resultSet, "labels");
    if (labelsResult.isError()) {
      return Result2.failure(labelsResult.getError());
    }

    String version = resultSet.getString("version");
    String monitoringEndpoint = resultSet.getString("monitoring_endpoint");

    Result2<UUID> ownerIdResult = TimestampConverter.readUuid(resultSet, "owner_id");
    if (ownerIdResult.isError()) {
      return Result2.failure(ownerIdResult.getError());
    }
    Result2<Instant> createdAtResult = TimestampConverter.readTimestamp(resultSet, "created_at");
    if (createdAtResult.isError()) {
      return Result2.failure(createdAtResult.getError());
    }
    Result2<Instant> updatedAtResult = TimestampConverter.readTimestamp(resultSet, "updated_at");
    if (updatedAtResult.isError()) {
      return Result2.failure(updatedAtResult.getError());
    }
    Result2<UUID> createdByIdResult = TimestampConverter.readUuid(resultSet, "created_by_id");
    if (createdByIdResult.isError()) {
      return Result2.failure(createdByIdResult.getError());
    }
    Result2<UUID> updatedByIdResult = TimestampConverter.readUuid(resultSet, "updated_by_id");
    if (updatedByIdResult.isError()) {
      return Result2.failure(updatedByIdResult.getError());
    }
    // Audit fields are assembled only after every earlier column has decoded, so the first failure
    // in the sequence is the one returned.
    AuditInfo timestamps =
        new AuditInfo(
            createdAtResult.getValue(),
            updatedAtResult.getValue(),
            createdByIdResult.getValue(),
            updatedByIdResult.getValue());

    return Result2.success(
        new RerankerConfig(
            rerankerIdResult.getValue(),
            displayName,
            description,
            providerType,
            endpointUrl,
            apiPath,
            modelIdentifier,
            supportedModalities,
            credentials,
            labelsResult.getValue(),
            version,
            monitoringEndpoint,
            ownerIdResult.getValue(),
            timestamps));
  }
}
