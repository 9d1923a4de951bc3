/*
 * Reads and writes spaces together with their embedder links over a caller-supplied connection.
 * Every read goes through readSpaces, which maps space rows with mapSpace and then fetches all
 * their embedders in one array query, so a list costs two queries however many spaces it returns.
 * Column decoding failures inside the mappers travel as StoredValueException through value() and
 * are turned back into Result2 failures by findById and list. insert writes the space row before
 * its embedder rows and returns early on conflict, so an existing space gets no extra embedder
 * rows.
 */
package com.lanvivio.store;

import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Common;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static data access for lanvivio.space and lanvivio.space_embedder. A space is always read
 * together with its embedders. Every method uses the caller's connection and never commits or
 * closes it; writes that touch both tables need the caller's transaction to be atomic.
 */
public final class SpaceStore {

  /**
   * Every column is qualified with alias s, which each space query here declares.
   */
  private static final String SPACE_COLUMNS =
      """
      s.space_id, s.owner_id, s.name, s.labels, s.public_read, s.default_chunking_config,
      s.created_at, s.updated_at, s.created_by_id, s.updated_by_id
      """;

  /** Columns ListSpaces may sort by, mapped to their SQL. */
  private static final Map<String, String> SORT_COLUMNS = Map.of(
      "name", "s.name",
      "created_at", "s.created_at",
      "updated_at", "s.updated_at");

  private SpaceStore() {}

  /**
   * An empty Optional means no row. A row that fails to map is an error, not empty.
   */
  public static Result2<Optional<SpaceRecord>> findById(Connection connection, UUID spaceId) {
    String sql = "SELECT " + SPACE_COLUMNS + " FROM lanvivio.space s WHERE s.space_id = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, spaceId);
      // space_id selects at most one row, so the first space found is the only one.
      List<SpaceRecord> spaces = readSpaces(connection, statement);
      return Result2.success(spaces.stream().findFirst());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    } catch (StoredValueException ex) {
      return Result2.failure(ex.error);
    }
  }

  /** Same as {@link #findById}; retrieval loads the space with its embedders through this. */
  public static Result2<Optional<SpaceRecord>> loadSpace(Connection connection, UUID spaceId) {
    return findById(connection, spaceId);
  }

  /**
   * Lists the spaces a caller may see: with {@code visibleTo} set, those it owns and the public
   * ones; {@code ownerId} and {@code nameFilter} (case-insensitive substring) narrow further.
   * sortBy is name, created_at or updated_at (default created_at); ties are broken by id.
   */
  public static Result2<List<SpaceRecord>> list(
      Connection connection,
      @Nullable UUID visibleTo,
      @Nullable UUID ownerId,
      @Nullable String nameFilter,
      @Nullable String sortBy,
      boolean ascending) {
    // A null sortBy selects created_at; the lookup is case-sensitive, unlike MemoryStore.listPage.
    String sortColumn = SORT_COLUMNS.get(sortBy == null ? "created_at" : sortBy);
    if (sortColumn == null) {
      return Result2.failure(ServiceError.invalidArgument(
          "Invalid sort_by: " + sortBy + " (expected name, created_at or updated_at)"));
    }
    // The same direction is applied to the space_id tiebreak, so the order is fully fixed.
    String direction = ascending ? "ASC" : "DESC";
    String sql = "SELECT " + SPACE_COLUMNS
        + """
          FROM lanvivio.space s
         WHERE (?::uuid IS NULL OR s.owner_id = ?::uuid OR s.public_read)
           AND (?::uuid IS NULL OR s.owner_id = ?::uuid)
           AND (?::text IS NULL OR s.name ILIKE '%' || ? || '%')
        """
        + " ORDER BY " + sortColumn + " " + direction + ", s.space_id " + direction;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // Each optional argument is bound twice because its placeholder appears twice, once for the
      // IS NULL test and once for the comparison; null turns its clause true, so visibleTo null
      // with ownerId X returns all of X's spaces, public or not.
      statement.setObject(1, visibleTo);
      statement.setObject(2, visibleTo);
      statement.setObject(3, ownerId);
      statement.setObject(4, ownerId);
      // The name is wrapped in % on both sides, so "ab" matches any name containing ab in any
      // case.
      statement.setString(5, nameFilter);
      statement.setString(6, nameFilter);
      return Result2.success(readSpaces(connection, statement));
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    } catch (StoredValueException ex) {
      return Result2.failure(ex.error);
    }
  }

  /**
   * Inserts the space and its embedder rows. An existing space_id inserts nothing and comes back
   * as alreadyExists; an unknown embedder id fails the foreign key (failedPrecondition).
   */
  public static Result2<Integer> insert(Connection connection, SpaceRecord space) {
    String sql =
        """
        INSERT INTO lanvivio.space (
          space_id, owner_id, name, labels, public_read, default_chunking_config,
          created_at, updated_at, created_by_id, updated_by_id
        ) VALUES (?, ?, ?, ?::jsonb, ?, ?::jsonb, ?, ?, ?, ?)
        ON CONFLICT (space_id) DO NOTHING
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, space.id());
      statement.setObject(2, space.ownerId());
      statement.setString(3, space.name());
      // bindLabels binds parameter 4 or returns a non-OK error, which is returned before anything
      // executes.
      ServiceError labelsError = TimestampConverter.bindLabels(statement, 4, space.labels());
      if (!labelsError.isOk()) {
        return Result2.failure(labelsError);
      }
      statement.setBoolean(5, space.publicRead());
      statement.setString(6, space.chunkingConfig() == null
          ? null
          : JsonFormat.printer().print(space.chunkingConfig().toProto()));
      statement.setTimestamp(7, TimestampConverter.toSqlTimestamp(space.audit().getCreatedAt()));
      statement.setTimestamp(8, TimestampConverter.toSqlTimestamp(space.audit().getUpdatedAt()));
      statement.setObject(9, space.audit().getCreatedById());
      statement.setObject(10, space.audit().getUpdatedById());
      int inserted = statement.executeUpdate();
      // 0 rows means DO NOTHING hit an existing space_id; returning here skips the embedder
      // inserts.
      if (inserted == 0) {
        return Result2.failure(ServiceError.alreadyExists("Space with ID " + space.id() + " already exists"));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    } catch (InvalidProtocolBufferException ex) {
      return Result2.failure(ServiceError.invalidArgumentWithCause("Chunking config cannot be written as JSON", ex));
    }

    String embedderSql =
        """
        INSERT INTO lanvivio.space_embedder (
          space_id, embedder_id, default_retrieval_weight,
          created_at, updated_at, created_by_id, updated_by_id
        ) VALUES (?, ?, ?, ?, ?, ?, ?)
        """;
    // Embedder rows are inserted after the space row they reference, each with its own audit
    // rather than the space's.
    try (PreparedStatement statement = connection.prepareStatement(embedderSql)) {
      for (SpaceEmbedding embedder : space.embedders()) {
        statement.setObject(1, space.id());
        statement.setObject(2, embedder.embedderId());
        statement.setDouble(3, embedder.defaultRetrievalWeight());
        statement.setTimestamp(4, TimestampConverter.toSqlTimestamp(embedder.audit().getCreatedAt()));
        statement.setTimestamp(5, TimestampConverter.toSqlTimestamp(embedder.audit().getUpdatedAt()));
        statement.setObject(6, embedder.audit().getCreatedById());
        statement.setObject(7, embedder.audit().getUpdatedById());
        statement.executeUpdate();
      }
      // Success is always 1, the one space, however many embedder rows were written.
      return Result2.success(1);
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Writes name, labels, public_read and the update audit. Returns the rows changed. */
  public static Result2<Integer> update(Connection connection, SpaceRecord space) {
    // Leaves owner, default chunking config, creation audit and embedder rows unchanged.
    String sql =
        """
        UPDATE lanvivio.space
           SET name = ?, labels = ?::jsonb, public_read = ?, updated_at = ?, updated_by_id = ?
         WHERE space_id = ?
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, space.name());
      ServiceError labelsError = TimestampConverter.bindLabels(statement, 2, space.labels());
      if (!labelsError.isOk()) {
        return Result2.failure(labelsError);
      }
      statement.setBoolean(3, space.publicRead());
      statement.setTimestamp(4, TimestampConverter.toSqlTimestamp(space.audit().getUpdatedAt()));
      statement.setObject(5, space.audit().getUpdatedById());
      statement.setObject(6, space.id());
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Returns the row count; 0 means no such id. Embedder rows, memories and their chunks go with
   * the space (ON DELETE CASCADE).
   */
  public static Result2<Integer> deleteById(Connection connection, UUID spaceId) {
    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM lanvivio.space WHERE space_id = ?")) {
      statement.setObject(1, spaceId);
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Runs the space query, then loads the embedders of every space found in one more query. */
  private static List<SpaceRecord> readSpaces(Connection connection, PreparedStatement statement)
      throws SQLException, StoredValueException {
    // LinkedHashMap keeps the order of the space query, so the ORDER BY of list survives into the
    // result.
    Map<UUID, SpaceRow> rows = new LinkedHashMap<>();
    try (ResultSet resultSet = statement.executeQuery()) {
      while (resultSet.next()) {
        SpaceRow row = mapSpace(resultSet);
        rows.put(row.id(), row);
      }
    }
    // With no spaces the embedder query is skipped entirely.
    if (rows.isEmpty()) {
      return List.of();
    }
    Map<UUID, List<SpaceEmbedding>> embedders = new LinkedHashMap<>();
    String sql =
        """
        SELECT space_id, embedder_id, default_retrieval_weight,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.space_embedder
         WHERE space_id = ANY (?)
         ORDER BY created_at, embedder_id
        """;
    try (PreparedStatement embedderStatement = connection.prepareStatement(sql)) {
      java.sql.Array ids = connection.createArrayOf("uuid", rows.keySet().toArray());
      embedderStatement.setArray(1, ids);
      try (ResultSet resultSet = embedderStatement.executeQuery()) {
        while (resultSet.next()) {
          UUID spaceId = value(TimestampConverter.readUuid(resultSet, "space_id"));
          // Groups rows by space; within a space, embedders keep the query's created_at,
          // embedder_id order.
          embedders.computeIfAbsent(spaceId, id -> new ArrayList<>()).add(new SpaceEmbedding(
              spaceId,
              value(TimestampConverter.readUuid(resultSet, "embedder_id")),
              resultSet.getDouble("default_retrieval_weight"),
              readAudit(resultSet)));
        }
      } finally {
        // Freed in finally so the array is released even when a row fails to map.
        ids.free();
      }
    }
    List<SpaceRecord> spaces = new ArrayList<>(rows.size());
    for (SpaceRow row : rows.values()) {
      spaces.add(new SpaceRecord(
          row.id(),
          row.ownerId(),
          row.name(),
          row.labels(),
          ImmutableList.copyOf(embedders.getOrDefault(row.id(), List.of())),
          row.publicRead(),
          row.chunkingConfig(),
          row.audit()));
    }
    return spaces;
  }

  private record SpaceRow(
      UUID id,
      UUID ownerId,
      String name,
      Map<String, String> labels,
      boolean publicRead,
      @Nullable ChunkingStrategy chunkingConfig,
      AuditInfo audit) {}

  private static SpaceRow mapSpace(ResultSet resultSet) throws SQLException, StoredValueException {
    String chunkingJson = resultSet.getString("default_chunking_config");
    ChunkingStrategy chunking = null;
    if (chunkingJson != null) {
      Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();
      try {
        JsonFormat.parser().ignoringUnknownFields().merge(chunkingJson, builder);
      } catch (InvalidProtocolBufferException ex) {
        throw new StoredValueException(
            ServiceError.internal("Stored default_chunking_config is not a chunking config", ex));
      }
      chunking = ChunkingStrategy.fromProto(builder.build());
    }
    return new SpaceRow(
        value(TimestampConverter.readUuid(resultSet, "space_id")),
        value(TimestampConverter.readUuid(resultSet, "owner_id")),
        resultSet.getString("name"),
        value(TimestampConverter.readLabels(resultSet, "labels")),
        resultSet.getBoolean("public_read"),
        chunking,
        readAudit(resultSet));
  }

  private static AuditInfo readAudit(ResultSet resultSet) throws StoredValueException {
    Instant createdAt = value(TimestampConverter.readInstant(resultSet, "created_at"));
    Instant updatedAt = value(TimestampConverter.readInstant(resultSet, "updated_at"));
    return new AuditInfo(
        createdAt,
        updatedAt,
        value(TimestampConverter.readUuid(resultSet, "created_by_id")),
        value(TimestampConverter.readUuid(resultSet, "updated_by_id")));
  }

  /**
   * Unwraps a successful read or throws, so the mappers read as plain expressions; findById and
   * list catch the exception and return its error.
   */
  private static <T> T value(Result2<T> result) throws StoredValueException {
    if (result.isError()) {
      throw new StoredValueException(result.getError());
    }
    return result.getValue();
  }

  /** Carries a column read failure out of the row mappers. */
  private static final class StoredValueException extends Exception {
    /**
     * transient keeps the ServiceError out of Java serialization of the exception.
     */
    private final transient ServiceError error;

    StoredValueException(ServiceError error) {
      // Takes the message from the error, with no cause, suppression or stack trace; only the
      // carried error is ever read.
      super(error.getMessage(), null, false, false);
      this.error = error;
    }
  }
}
