/*
 * Reads and writes API key rows with plain JDBC on a connection the caller owns, returning every
 * outcome as Result2 and turning SQLException into a failure through SqlErrors. A lookup by raw
 * key hashes the key with hashKey and joins the owning user, while findById loads the key row
 * alone; both build the key through mapRow from the shared COLUMNS list. updateBatch sends all
 * last-used times as one JDBC batch, and insert, update and deleteById write single rows, leaving
 * the commit to the caller.
 */
package com.lanvivio.store;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.convert2.Digests;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.google.protobuf.ByteString;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static data access for lanvivio.api_key. Keys are stored only as the SHA-256 of the raw key's
 * UTF-8 bytes (key_hash) plus a short readable prefix; the raw key is never stored. Every method
 * uses the caller's connection and never commits or closes it.
 */
public final class ApiKeyBatchUpdater {

  /**
   * Qualified with the alias k so the same list serves the joined query in findApiKey and the
   * single-table query in findById; mapRow reads these by their bare column names, so a column
   * added here must also be read there.
   */
  private static final String COLUMNS =
      """
      k.api_key_id, k.user_id, k.key_prefix, k.key_hash, k.status, k.labels, k.expires_at,
      k.last_used_at, k.created_at, k.updated_at, k.created_by_id, k.updated_by_id
      """;

  private ApiKeyBatchUpdater() {}

  /** An API key row together with the user it belongs to. */
  public record ApiKeyRecord(com.lanvivio.store.ApiKeyRecord apiKey, UserRecord user) {
    public com.lanvivio.store.ApiKeyRecord getApiKey() {
      return apiKey;
    }

    public UserRecord getUser() {
      return user;
    }
  }

  /** SHA-256 of the raw key's UTF-8 bytes, as stored in key_hash. */
  public static ByteString hashKey(String rawKey) {
    // The digest comes from Digests.sha256 with the provider name passed as given; the same raw
    // key always yields the same bytes, which is what lets findApiKey match key_hash by equality.
    return ByteString.copyFrom(Digests.sha256(rawKey.getBytes(StandardCharsets.UTF_8), "BCFIPS"));
  }

  /**
   * Looks a raw key up by its hash. Only an ACTIVE key whose expiry, if any, lies in the future is
   * found; anything else gives an empty Optional.
   */
  public static Result2<Optional<ApiKeyRecord>> findApiKey(Connection connection, String rawKey) {
    // The user's timestamps are aliased because api_key has its own created_at and updated_at;
    // without the aliases, mapRow's lookups by those names could pick up the user's columns
    // instead of the key's. Expiry is compared with the database clock through now(), so a key
    // expiring at 12:00 stops being found once the server's now() passes 12:00.
    String sql =
        "SELECT " + COLUMNS
            + """
            , u.username, u.email, u.display_name, u.created_at AS user_created_at,
              u.updated_at AS user_updated_at
              FROM lanvivio.api_key k
              JOIN lanvivio."user" u ON u.user_id = k.user_id
             WHERE k.key_hash = ?
               AND k.status = 'ACTIVE'
               AND (k.expires_at IS NULL OR k.expires_at > now())
            """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setBytes(1, hashKey(rawKey).toByteArray());
      try (ResultSet resultSet = statement.executeQuery()) {
        // A wrong, revoked or expired key all end here as an empty Optional, so callers cannot
        // tell those cases apart; only the first matching row is read.
        if (!resultSet.next()) {
          return Result2.success(Optional.empty());
        }
        Result2<com.lanvivio.store.ApiKeyRecord> key = mapRow(resultSet);
        if (key.isError()) {
          return Result2.failure(key.getError());
        }
        Result2<Instant> userCreatedAt = TimestampConverter.readInstant(resultSet, "user_created_at");
        if (userCreatedAt.isError()) {
          return Result2.failure(userCreatedAt.getError());
        }
        Result2<Instant> userUpdatedAt = TimestampConverter.readInstant(resultSet, "user_updated_at");
        if (userUpdatedAt.isError()) {
          return Result2.failure(userUpdatedAt.getError());
        }
        // The user id comes from the key row; the join condition makes it equal to u.user_id.
        UserRecord user = new UserRecord(
            key.getValue().userId(),
            resultSet.getString("username"),
            resultSet.getString("email"),
            resultSet.getString("display_name"),
            userCreatedAt.getValue(),
            userUpdatedAt.getValue());
        return Result2.success(Optional.of(new ApiKeyRecord(key.getValue(), user)));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Writes last_used_at for each key; a stored later time is kept. Returns the rows changed.
   */
  public static Result2<Integer> updateBatch(Connection connection, Map<UUID, Instant> lastUsedById) {
    // An empty map returns 0 without preparing a statement, so no round trip is made.
    if (lastUsedById.isEmpty()) {
      return Result2.success(0);
    }
    // The guard keeps the newest time: if the stored value is 10:05 and the map says 10:00, the
    // WHERE fails and the row is left alone, counting 0; a NULL stored value is always
    // overwritten.
    String sql =
        """
        UPDATE lanvivio.api_key
           SET last_used_at = ?
         WHERE api_key_id = ?
           AND (last_used_at IS NULL OR last_used_at < ?)
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      for (Map.Entry<UUID, Instant> entry : lastUsedById.entrySet()) {
        // The same timestamp fills both the SET value and the comparison in the guard, so one
        // conversion serves both placeholders.
        Timestamp usedAt = TimestampConverter.toSqlTimestamp(entry.getValue());
        statement.setTimestamp(1, usedAt);
        statement.setObject(2, entry.getKey());
        statement.setTimestamp(3, usedAt);
        statement.addBatch();
      }
      int rows = 0;
      // The total is a lower bound when the driver reports no counts: results [1, -2, 0] sum to 1
      // even if two rows changed. An id with no row also counts 0 rather than failing.
      for (int count : statement.executeBatch()) {
        // With batch rewriting the driver reports SUCCESS_NO_INFO (-2) instead of a count.
        rows += Math.max(count, 0);
      }
      return Result2.success(rows);
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Loads a key row by id with no status or expiry filter and no user join, so revoked and expired
   * keys are returned here, unlike findApiKey; no row gives an empty Optional, and a row that
   * fails to map is an error.
   */
  public static Result2<Optional<com.lanvivio.store.ApiKeyRecord>> findById(
      Connection connection, UUID apiKeyId) {
    String sql = "SELECT " + COLUMNS + " FROM lanvivio.api_key k WHERE k.api_key_id = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, apiKeyId);
      try (ResultSet resultSet = statement.executeQuery()) {
        if (!resultSet.next()) {
          return Result2.success(Optional.empty());
        }
        Result2<com.lanvivio.store.ApiKeyRecord> key = mapRow(resultSet);
        if (key.isError()) {
          return Result2.failure(key.getError());
        }
        return Result2.success(Optional.of(key.getValue()));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Inserts a new key. An existing api_key_id inserts nothing and comes back as alreadyExists.
   */
  public static Result2<Integer> insert(Connection connection, com.lanvivio.store.ApiKeyRecord record) {
    // ON CONFLICT requires a unique constraint on api_key_id, so the table holds at most one row
    // per id. The labels placeholder is cast to jsonb, so the database parses whatever bindLabels
    // binds as JSON.
    String sql =
        """
        INSERT INTO lanvivio.api_key (
          api_key_id, user_id, key_prefix, key_hash, status, labels, expires_at, last_used_at,
          created_at, updated_at, created_by_id, updated_by_id
        ) VALUES (?, ?, ?, ?, ?, ?::jsonb, ?, ?, ?, ?, ?, ?)
        ON CONFLICT (api_key_id) DO NOTHING
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, record.id());
      statement.setObject(2, record.userId());
      statement.setString(3, record.keyPrefix());
      statement.setBytes(4, record.keyHash().toByteArray());
      statement.setString(5, record.status());
      // A labels binding error returns before the statement runs, so nothing is written; the try
      // block still closes the statement.
      ServiceError labelsError = TimestampConverter.bindLabels(statement, 6, record.labels());
      if (!labelsError.isOk()) {
        return Result2.failure(labelsError);
      }
      // Expiry and last-used time are optional, so a null is bound as SQL NULL through
      // toSqlTimestampOrNull.
      statement.setTimestamp(7, toSqlTimestampOrNull(record.expiresAt()));
      statement.setTimestamp(8, toSqlTimestampOrNull(record.lastUsedAt()));
      statement.setTimestamp(9, TimestampConverter.toSqlTimestamp(record.audit().getCreatedAt()));
      statement.setTimestamp(10, TimestampConverter.toSqlTimestamp(record.audit().getUpdatedAt()));
      statement.setObject(11, record.audit().getCreatedById());
      statement.setObject(12, record.audit().getUpdatedById());
      int inserted = statement.executeUpdate();
      // With DO NOTHING, a count of 0 can only come from an id that already has a row.
      if (inserted == 0) {
        return Result2.failure(
            ServiceError.alreadyExists("API key with ID " + record.id() + " already exists"));
      }
      return Result2.success(inserted);
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Writes status, labels and the update audit of an existing key. Returns the rows changed. */
  public static Result2<Integer> update(Connection connection, com.lanvivio.store.ApiKeyRecord record) {
    // Key prefix, hash, expiry, owner and creation audit are left as stored; only these four
    // columns change.
    String sql =
        """
        UPDATE lanvivio.api_key
           SET status = ?, labels = ?::jsonb, updated_at = ?, updated_by_id = ?
         WHERE api_key_id = ?
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, record.status());
      ServiceError labelsError = TimestampConverter.bindLabels(statement, 2, record.labels());
      if (!labelsError.isOk()) {
        return Result2.failure(labelsError);
      }
      statement.setTimestamp(3, TimestampConverter.toSqlTimestamp(record.audit().getUpdatedAt()));
      statement.setObject(4, record.audit().getUpdatedById());
      statement.setObject(5, record.id());
      // An unknown id updates 0 rows and still succeeds, so callers that need the row to exist
      // must check for 0.
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Returns the row count; 0 means no such key. */
  public static Result2<Integer> deleteById(Connection connection, UUID apiKeyId) {
    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM lanvivio.api_key WHERE api_key_id = ?")) {
      statement.setObject(1, apiKeyId);
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Maps an absent optional time to SQL NULL and otherwise converts through TimestampConverter.
   */
  private static @Nullable Timestamp toSqlTimestampOrNull(@Nullable Instant instant) {
    return instant == null ? null : TimestampConverter.toSqlTimestamp(instant);
  }

  /**
   * Builds a key from the current row by the bare column names in COLUMNS, stopping at the first
   * column that fails to read and returning its error; the result set must already be positioned
   * on a row.
   */
  private static Result2<com.lanvivio.store.ApiKeyRecord> mapRow(ResultSet resultSet) throws SQLException {
    Result2<UUID> id = TimestampConverter.readUuid(resultSet, "api_key_id");
    if (id.isError()) {
      return Result2.failure(id.getError());
    }
    Result2<UUID> userId = TimestampConverter.readUuid(resultSet, "user_id");
    if (userId.isError()) {
      return Result2.failure(userId.getError());
    }
    Result2<Map<String, String>> labels = TimestampConverter.readLabels(resultSet, "labels");
    if (labels.isError()) {
      return Result2.failure(labels.getError());
    }
    // expires_at and last_used_at may be NULL, so they are read raw here and turned into an
    // Instant only when present, whereas created_at and updated_at go through readInstant.
    Timestamp expiresAt = resultSet.getTimestamp("expires_at");
    Timestamp lastUsedAt = resultSet.getTimestamp("last_used_at");
    Result2<Instant> createdAt = TimestampConverter.readInstant(resultSet, "created_at");
    if (createdAt.isError()) {
      return Result2.failure(createdAt.getError());
    }
    Result2<Instant> updatedAt = TimestampConverter.readInstant(resultSet, "updated_at");
    if (updatedAt.isError()) {
      return Result2.failure(updatedAt.getError());
    }
    Result2<UUID> createdById = TimestampConverter.readUuid(resultSet, "created_by_id");
    if (createdById.isError()) {
      return Result2.failure(createdById.getError());
    }
    Result2<UUID> updatedById = TimestampConverter.readUuid(resultSet, "updated_by_id");
    if (updatedById.isError()) {
      return Result2.failure(updatedById.getError());
    }
    return Result2.success(new com.lanvivio.store.ApiKeyRecord(
        id.getValue(),
        userId.getValue(),
        resultSet.getString("key_prefix"),
        ByteString.copyFrom(resultSet.getBytes("key_hash")),
        resultSet.getString("status"),
        labels.getValue(),
        expiresAt == null ? null : expiresAt.toInstant(),
        lastUsedAt == null ? null : lastUsedAt.toInstant(),
        new AuditInfo(createdAt.getValue(), updatedAt.getValue(), createdById.getValue(),
            updatedById.getValue())));
  }
}
