/*
 * Static JDBC helpers that list, look up, upsert and delete rows of the user table on a connection
 * the caller supplies and keeps open. Every query reads the same six columns and passes each row
 * through mapUser, so a bad UUID or timestamp in any row turns the whole call into an error.
 * SQLException from any statement is converted by SqlErrors.failed, so SQL failures reach callers
 * as Result2 errors.
 */
package com.lanvivio.store;

import com.lanvivio.result.Result2;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Data access helpers for the {@code lanvivio."user"} table. */
public final class UserDao {

  /**
   * Private constructor, because the class serves only as a namespace for static methods.
   */
  private UserDao() {}

  public static Result2<List<UserRecord>> listUsers(Connection connection) {
    final String sql =
        """
        SELECT user_id, username, email, display_name, created_at, updated_at
          FROM lanvivio."user"
        """;

    // Statement and result set are closed by try-with-resources; the connection is not.
    try (PreparedStatement statement = connection.prepareStatement(sql);
        ResultSet resultSet = statement.executeQuery()) {
      // No ORDER BY is given, so rows arrive in whatever order the database returns them. The
      // first row that fails to map aborts the whole listing.
      List<UserRecord> records = new ArrayList<>();
      while (resultSet.next()) {
        Result2<UserRecord> mapped = mapUser(resultSet);
        if (mapped.isError()) {
          return Result2.error(mapped.getError());
        }
        records.add(mapped.getValue());
      }
      // Copied into an immutable list so callers cannot alter the result.
      return Result2.success(ImmutableList.copyOf(records));
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  public static Result2<Optional<UserRecord>> findUserById(Connection connection, UUID userId) {
    final String sql =
        """
        SELECT user_id, username, email, display_name, created_at, updated_at
          FROM lanvivio."user"
         WHERE user_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // The UUID is bound with setObject and handed to the driver as is.
      statement.setObject(1, userId);
      try (ResultSet resultSet = statement.executeQuery()) {
        // Only the first row is read. An absent user is a successful empty Optional, not an error.
        if (resultSet.next()) {
          Result2<UserRecord> mapped = mapUser(resultSet);
          if (mapped.isError()) {
            return Result2.error(mapped.getError());
          }
          return Result2.success(Optional.of(mapped.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  public static Result2<Optional<UserRecord>> findUserByEmail(Connection connection, String email) {
    final String sql =
        """
        SELECT user_id, username, email, display_name, created_at, updated_at
          FROM lanvivio."user"
         WHERE email = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, email);
      try (ResultSet resultSet = statement.executeQuery()) {
        // As with the ID lookup, only the first matching row is used, so if several rows share an
        // email the others are ignored.
        if (resultSet.next()) {
          Result2<UserRecord> mapped = mapUser(resultSet);
          if (mapped.isError()) {
            return Result2.error(mapped.getError());
          }
          return Result2.success(Optional.of(mapped.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  public static Result2<Optional<UserRecord>> findUserByUsername(
      Connection connection, String username) {
    final String sql =
        """
        SELECT user_id, username, email, display_name, created_at, updated_at
          FROM lanvivio."user"
         WHERE username = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, username);
      try (ResultSet resultSet = statement.executeQuery()) {
        // Same single-row rule as the email lookup: further rows with this username are ignored.
        if (resultSet.next()) {
          Result2<UserRecord> mapped = mapUser(resultSet);
          if (mapped.isError()) {
            return Result2.error(mapped.getError());
          }
          return Result2.success(Optional.of(mapped.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  public static Result2<Integer> upsertUser(
      Connection connection, UserRecord userRecord) {
    // On a user_id conflict the existing row keeps its original created_at. Username, email,
    // display_name and updated_at take the new values.
    final String sql =
        """
        INSERT INTO lanvivio."user"
               (user_id, username, email, display_name, created_at, updated_at)
        VALUES (?, ?, ?, ?, ?, ?)
        ON CONFLICT(user_id)
        DO UPDATE SET username     = excluded.username,
                      email        = excluded.email,
                      display_name = excluded.display_name,
                      updated_at   = excluded.updated_at
        """;

    // Parameters are bound in the column order of the INSERT list. created_at is bound even though
    // the update branch ignores it.
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, userRecord.userId());
      statement.setString(2, userRecord.username());
      statement.setString(3, userRecord.email());
      statement.setString(4, userRecord.displayName());
      statement.setTimestamp(5, TimestampConverter.toSqlTimestamp(userRecord.createdAt()));
      statement.setTimestamp(6, TimestampConverter.toSqlTimestamp(userRecord.updatedAt()));
      // Returns the driver's affected-row count rather than the record.
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  public static Result2<Integer> deleteUser(Connection connection, UUID userId) {
    final String sql =
        """
        DELETE FROM lanvivio."user"
         WHERE user_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, userId);
      // Returns the number of rows deleted, which is 0 when no user has this ID. A missing user is
      // not an error.
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  private static Result2<UserRecord> mapUser(ResultSet resultSet) throws SQLException {
    // The UUID and both timestamps are read through TimestampConverter helpers that return
    // Result2, and the first failure is returned. Text columns are read directly and are null for
    // SQL NULL.
    Result2<UUID> userIdResult = TimestampConverter.readUuid(resultSet, "user_id");
    if (userIdResult.isError()) {
      return Result2.error(userIdResult.getError());
    }
    String username = resultSet.getString("username");
    String email = resultSet.getString("email");
    String displayName = resultSet.getString("display_name");
    Result2<Instant> createdAt = TimestampConverter.readInstant(resultSet, "created_at");
    if (createdAt.isError()) {
      return Result2.error(createdAt.getError());
    }
    Result2<Instant> updatedAt = TimestampConverter.readInstant(resultSet, "updated_at");
    if (updatedAt.isError()) {
      return Result2.error(updatedAt.getError());
    }
    return Result2.success(
        new UserRecord(
            userIdResult.getValue(),
            username,
            email,
            displayName,
            createdAt.getValue(),
            updatedAt.getValue()));
  }
}
