/*
 * Reads and writes embedder configurations with plain JDBC on a caller-owned connection, returning
 * Result2 and mapping SQLException through SqlErrors. The three readers append their WHERE clause
 * to the shared SELECT and turn each row into an EmbedderConfig through mapRow, which fails the
 * whole call on the first row that cannot be decoded. save inserts or upserts one row depending on
 * ConflictMode, and deleteById removes one; committing is left to the caller.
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
 * Static data access for lanvivio.embedder. Every method uses the caller's connection and never
 * commits or closes it. Failures come back as Result2 rather than thrown, and SQLException is
 * mapped by SqlErrors.
 */
public final class EmbedderStore {

  /**
   * Ends at the FROM clause so callers append their own WHERE; mapRow reads every column listed
   * here by name, so the two must change together.
   */
  private static final String SELECT =
      """
      SELECT embedder_id, display_name, description, provider_type, endpoint_url, api_path,
             model_identifier, dimensionality, distribution_type, max_sequence_length,
             supported_modalities, credentials, labels, version, monitoring_endpoint,
             owner_id, created_at, updated_at, created_by_id, updated_by_id
        FROM lanvivio.embedder
      """;

  private EmbedderStore() {}

  /**
   * An empty Optional means no row. A row that fails to map is an error, not empty.
   */
  public static Result2<Optional<EmbedderConfig>> findById(Connection connection, UUID embedderId) {
    try (PreparedStatement statement = connection.prepareStatement(SELECT + " WHERE embedder_id = ?")) {
      statement.setObject(1, embedderId);
      try (ResultSet resultSet = statement.executeQuery()) {
        // ON CONFLICT (embedder_id) in save requires a unique constraint on that column, so at
        // most one row can match and only the first is read.
        if (resultSet.next()) {
          Result2<EmbedderConfig> recordResult = mapRow(resultSet);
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
   * Ids with no row are absent from the map; an empty input returns an empty map without a query.
   */
  public static Result2<Map<UUID, EmbedderConfig>> findByIds(
      Connection connection, Collection<UUID> embedderIds) {
    // A null or empty collection returns an immutable empty map with no query, so callers may pass
    // either.
    if (embedderIds == null || embedderIds.isEmpty()) {
      return Result2.success(Map.of());
    }
    try (PreparedStatement statement = connection.prepareStatement(SELECT + " WHERE embedder_id = ANY (?)")) {
      // The ids travel as one uuid array parameter to ANY, so one statement serves any number of
      // ids; a duplicated id still returns its row once.
      Array array = connection.createArrayOf("uuid", embedderIds.toArray());
      statement.setArray(1, array);
      try (ResultSet resultSet = statement.executeQuery()) {
        Map<UUID, EmbedderConfig> records = new HashMap<>();
        while (resultSet.next()) {
          Result2<EmbedderConfig> recordResult = mapRow(resultSet);
          // A row that fails to map discards the rows already read and fails the whole call.
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          records.put(recordResult.getValue().getId(), recordResult.getValue());
        }
        return Result2.success(records);
      } finally {
        // Runs after the result set closes, freeing the driver array on success, on a mapping
        // failure and on SQLException alike.
        array.free();
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Lists embedders, narrowed by owner and provider type when those are given, oldest first.
   */
  public static Result2<List<EmbedderConfig>> list(
      Connection connection, @Nullable UUID ownerId, @Nullable ProviderType2 providerType) {
    // Each filter is bound twice, once for the IS NULL test and once for the comparison, and the
    // casts give the driver a type for a null parameter. With ownerId null the first condition is
    // true for every row, so all owners pass; ordering by embedder_id after created_at returns
    // ties in a fixed order.
    String sql = SELECT
        + """
         WHERE (?::uuid IS NULL OR owner_id = ?::uuid)
           AND (?::text IS NULL OR provider_type = ?::provider_type_enum)
         ORDER BY created_at, embedder_id
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, ownerId);
      statement.setObject(2, ownerId);
      // The wire name is cast to provider_type_enum, so a name that is not one of that enum's
      // labels makes the query fail with an SQL error.
      String provider = providerType == null ? null : providerType.wireName();
      statement.setString(3, provider);
      statement.setString(4, provider);
      try (ResultSet resultSet = statement.executeQuery()) {
        List<EmbedderConfig> records = new ArrayList<>();
        while (resultSet.next()) {
          Result2<EmbedderConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          records.add(recordResult.getValue());
        }
        // The caller gets an immutable copy, so it cannot add to or remove from the list.
        return Result2.success(ImmutableList.copyOf(records));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * FAIL_ON_CONFLICT turns an existing embedder_id into alreadyExists; UPSERT overwrites every
   * column but owner_id, created_at and created_by_id.
   */
  public static Result2<Integer> save(
      Connection connection, EmbedderConfig record, ConflictMode conflictMode) {
    String baseSql =
        """
        INSERT INTO lanvivio.embedder (
          embedder_id, display_name, description, provider_type, endpoint_url, api_path,
          model_identifier, dimensionality, distribution_type, max_sequence_length,
          supported_modalities, credentials, labels, version, monitoring_endpoint,
          owner_id, created_at, updated_at, created_by_id, updated_by_id
        ) VALUES (?, ?, ?, ?::provider_type_enum, ?, ?, ?, ?, ?, ?, ?, ?, ?::jsonb, ?, ?, ?, ?, ?, ?, ?)
        """;
    // The switch expression over the enum has no default, so adding a ConflictMode constant fails
    // to compile until it gets a branch here.
    String sql =
        switch (conflictMode) {
          case FAIL_ON_CONFLICT -> baseSql + "ON CONFLICT (embedder_id) DO NOTHING";
          // owner_id, created_at and created_by_id are absent from the SET list, so an upsert
          // keeps the first writer's owner and creation audit while taking every other value from
          // the new record.
          case UPSERT ->
              baseSql
                  + """
                  ON CONFLICT (embedder_id) DO UPDATE SET
                    display_name = EXCLUDED.display_name,
                    description = EXCLUDED.description,
                    provider_type = EXCLUDED.provider_type,
                    endpoint_url = EXCLUDED.endpoint_url,
                    api_path = EXCLUDED.api_path,
                    model_identifier = EXCLUDED.model_identifier,
                    dimensionality = EXCLUDED.dimensionality,
                    distribution_type = EXCLUDED.distribution_type,
                    max_sequence_length = EXCLUDED.max_sequence_length,
                    supported_modalities = EXCLUDED.supported_modalities,
                    credentials = EXCLUDED.credentials,
                    labels = EXCLUDED.labels,
                    version = EXCLUDED.version,
                    monitoring_endpoint = EXCLUDED.monitoring_endpoint,
                    updated_at = EXCLUDED.updated_at,
                    updated_by_id = EXCLUDED.updated_by_id
                  """;
        };

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, record.getId());
      statement.setString(2, record.getDisplayName());
      statement.setString(3, record.getDescription());
      statement.setString(4, record.getProviderType().wireName());
      statement.setString(5, record.getEndpointUrl());
      statement.setString(6, record.getApiPath());
      statement.setString(7, record.getModelIdentifier());
      statement.setInt(8, record.getDimensionality());
      statement.setString(9, record.getDistributionType().wireName());
      // setObject with an explicit INTEGER type lets a null maximum length be stored as SQL NULL.
      statement.setObject(10, record.getMaxSequenceLength(), java.sql.Types.INTEGER);
      // A null or empty list is stored as SQL NULL and reads back as an empty list.
      if (record.getSupportedModalities() != null && !record.getSupportedModalities().isEmpty()) {
        // Modalities are sent by wire name as an array typed lanvivio.modality_enum.
        statement.setArray(11, connection.createArrayOf(
            "lanvivio.modality_enum",
            record.getSupportedModalities().stream().map(MediaType2::wireName).toArray(String[]::new)));
      } else {
        statement.setArray(11, null);
      }
      // A credentials binding error returns before execution, so nothing is written.
      ServiceError bindError = TimestampConverter.bindEndpointAuthentication(statement, 12, record.getCredentials());
      if (!bindError.isOk()) {
        return Result2.failure(bindError);
      }
      // Labels follow the same rule as modalities: a null or empty map is stored as SQL NULL;
      // otherwise the map is serialized by toJsonb and the statement casts it to jsonb.
      if (record.getLabels() != null && !record.getLabels().isEmpty()) {
        Result2<String> labelsJson = TimestampConverter.toJsonb(record.getLabels());
        if (labelsJson.isError()) {
          return Result2.failure(labelsJson.getError());
        }
        statement.setString(13, labelsJson.getValue());
      } else {
        statement.setString(13, null);
      }
      statement.setString(14, record.getVersion());
      statement.setString(15, record.getMonitoringEndpoint());
      statement.setObject(16, record.getOwnerId());
      statement.setTimestamp(17, TimestampConverter.toSqlTimestamp(record.getAudit().getCreatedAt()));
      statement.setTimestamp(18, TimestampConverter.toSqlTimestamp(record.getAudit().getUpdatedAt()));
      statement.setObject(19, record.getAudit().getCreatedById());
      statement.setObject(20, record.getAudit().getUpdatedById());

      // In PostgreSQL an upsert reports 1 whether it inserted or updated, so under UPSERT the
      // count does not say which happened.
      int updated = statement.executeUpdate();
      // Only FAIL_ON_CONFLICT treats 0 as an error, because DO NOTHING skips the row when the id
      // already exists.
      if (conflictMode == ConflictMode.FAIL_ON_CONFLICT && updated == 0) {
        return Result2.failure(
            ServiceError.alreadyExists("Embedder with ID " + record.getId() + " already exists"));
      }
      return Result2.success(updated);
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Returns the row count; 0 means no such id. An embedder a space still uses is refused by the
   * foreign key, which comes back as failedPrecondition.
   */
  public static Result2<Integer> deleteById(Connection connection, UUID embedderId) {
    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM lanvivio.embedder WHERE embedder_id = ?")) {
      statement.setObject(1, embedderId);
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Decodes the current row, stopping at the first column that cannot be read; the result set must
   * already be on a row.
   */
  private static Result2<EmbedderConfig> mapRow(ResultSet resultSet) throws SQLException {
    Result2<UUID> idResult = TimestampConverter.readUuid(resultSet, "embedder_id");
    if (idResult.isError()) {
      return Result2.failure(idResult.getError());
    }
    String providerTypeName = resultSet.getString("provider_type");
    ProviderType2 providerType;
    try {
      // fromWireName throws IllegalArgumentException for a stored name the enum lacks; that
      // becomes invalidArgument carrying the stored name instead of escaping as an exception.
      providerType = ProviderType2.fromWireName(providerTypeName);
    } catch (IllegalArgumentException ex) {
      return Result2.failure(ServiceError.invalidArgument("Invalid provider type: " + providerTypeName));
    }
    String distributionName = resultSet.getString("distribution_type");
    DistributionType2 distributionType;
    try {
      distributionType = DistributionType2.fromWireName(distributionName);
    } catch (IllegalArgumentException ex) {
      return Result2.failure(ServiceError.invalidArgument("Invalid distribution type: " + distributionName));
    }
    // getInt returns 0 for SQL NULL, so wasNull is checked right after to tell a missing limit
    // from a real 0.
    int maxSequenceLength = resultSet.getInt("max_sequence_length");
    Integer maxSequence = resultSet.wasNull() ? null : maxSequenceLength;

    List<MediaType2> supportedModalities = new ArrayList<>();
    Array modalitiesArray = resultSet.getArray("supported_modalities");
    // A NULL array gives an empty list, matching how save stores an empty list; a single unknown
    // modality name fails the whole row.
    if (modalitiesArray != null) {
      for (String name : (String[]) modalitiesArray.getArray()) {
        try {
          supportedModalities.add(MediaType2.fromWireName(name));
        } catch (IllegalArgumentException ex) {
          return Result2.failure(ServiceError.invalidArgument("Invalid modality: " + name));
        }
      }
    }

    // Absent credentials become null in the config through orElse(null).
    Result2<Optional<Credentials.EndpointAuthentication>> credentialsResult =
        TimestampConverter.readAuthentication(resultSet, "credentials");
    if (credentialsResult.isError()) {
      return Result2.failure(credentialsResult.getError());
    }
    Result2<Map<String, String>> labelsResult = TimestampConverter.readLabels(resultSet, "labels");
    if (labelsResult.isError()) {
      return Result2.failure(labelsResult.getError());
    }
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
    // dimensionality is read with getInt and no wasNull check, so a NULL column would appear as 0.
    return Result2.success(
        new EmbedderConfig(
            idResult.getValue(),
            resultSet.getString("display_name"),
            resultSet.getString("description"),
            providerType,
            resultSet.getString("endpoint_url"),
            resultSet.getString("api_path"),
            resultSet.getString("model_identifier"),
            resultSet.getInt("dimensionality"),
            distributionType,
            maxSequence,
            supportedModalities,
            credentialsResult.getValue().orElse(null),
            labelsResult.getValue(),
            resultSet.getString("version"),
            resultSet.getString("monitoring_endpoint"),
            ownerIdResult.getValue(),
            new AuditInfo(
                createdAtResult.getValue(),
                updatedAtResult.getValue(),
                createdByIdResult.getValue(),
                updatedByIdResult.getValue())));
  }
}
