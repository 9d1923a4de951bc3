package com.lanvivio.store;

import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;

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

/**
 * Static read access for lanvivio.embedder. Every method uses the caller's connection and never
 * commits or closes it. Failures come back as Result2 rather than thrown, and SQLException is
 * mapped by SqlErrors.
 */
public final class EmbedderStore {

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
   * Finds embedders by their identifiers; ids without a row are absent from the map.
   */
  public static Result2<Map<UUID, EmbedderConfig>> findByIds(
      Connection connection, Collection<UUID> embedderIds) {
    if (embedderIds == null || embedderIds.isEmpty()) {
      return Result2.success(Map.of());
    }
    try (PreparedStatement statement = connection.prepareStatement(SELECT + " WHERE embedder_id = ANY (?)")) {
      Array array = connection.createArrayOf("uuid", embedderIds.toArray());
      statement.setArray(1, array);
      try (ResultSet resultSet = statement.executeQuery()) {
        Map<UUID, EmbedderConfig> records = new HashMap<>();
        while (resultSet.next()) {
          Result2<EmbedderConfig> recordResult = mapRow(resultSet);
          if (recordResult.isError()) {
            return Result2.failure(recordResult.getError());
          }
          records.put(recordResult.getValue().getId(), recordResult.getValue());
        }
        return Result2.success(records);
      } finally {
        array.free();
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Reads columns by name, so every SELECT feeding this must list all of them, in any order. An
   * unknown provider type or modality becomes invalidArgument rather than an exception.
   */
  private static Result2<EmbedderConfig> mapRow(ResultSet resultSet) throws SQLException {
    Result2<UUID> embedderIdResult = TimestampConverter.readUuid(resultSet, "embedder_id");
    if (embedderIdResult.isError()) {
      return Result2.failure(embedderIdResult.getError());
    }

    String displayName = resultSet.getString("display_name");
    String description = resultSet.getString("description");
    String providerTypeStr = resultSet.getString("provider_type");

    ProviderType2 providerType;
    try {
      providerType = ProviderType2.fromWireName(providerTypeStr);
    } catch (IllegalArgumentException ex) {
      return Result2.failure(ServiceError.invalidArgument("Invalid provider type: " + providerTypeStr));
    }

    String endpointUrl = resultSet.getString("endpoint_url");
    String apiPath = resultSet.getString("api_path");
    String modelIdentifier = resultSet.getString("model_identifier");
    int dimensionality = resultSet.getInt("dimensionality");
    String distributionTypeStr = resultSet.getString("distribution_type");

    DistributionType2 distributionType;
    try {
      distributionType = DistributionType2.fromWireName(distributionTypeStr);
    } catch (IllegalArgumentException | NullPointerException ex) {
      return Result2.failure(ServiceError.invalidArgument("Invalid distribution type: " + distributionTypeStr));
    }
    // getObject keeps a NULL max_sequence_length as null instead of 0.
    Integer maxSequenceLength = resultSet.getObject("max_sequence_length", Integer.class);

    // Read supported_modalities array
    List<MediaType2> supportedModalities = new ArrayList<>();
    Array modalitiesArray = resultSet.getArray("supported_modalities");
    if (modalitiesArray != null) {
      // Expects the driver to return enum array elements as strings.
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
    // Missing credentials are stored on the record as null.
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
    AuditInfo timestamps =
        new AuditInfo(
            createdAtResult.getValue(),
            updatedAtResult.getValue(),
            createdByIdResult.getValue(),
            updatedByIdResult.getValue());

    return Result2.success(
        new EmbedderConfig(
            embedderIdResult.getValue(),
            displayName,
            description,
            providerType,
            endpointUrl,
            apiPath,
            modelIdentifier,
            dimensionality,
            distributionType,
            maxSequenceLength,
            supportedModalities,
            credentials,
            labelsResult.getValue(),
            version,
            monitoringEndpoint,
            ownerIdResult.getValue(),
            timestamps));
  }
}
