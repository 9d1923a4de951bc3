/*
 * Maps rows of the extension table to ExtensionRecord values and back, using a caller-supplied
 * Connection that is never closed, committed or rolled back here. Every read path funnels each row
 * through mapRow, and the first row it rejects ends the call with that error. Lists are returned
 * as ImmutableList copies. Writes go through save, which picks one of two INSERT statements by
 * ConflictMode. searchPage builds its SQL at run time, runs a separate COUNT over the same
 * filters, and wraps both results in an ExtensionPage.
 */
package com.lanvivio.store;

import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/**
 * Static access to lanvivio.extension. Every method returns a Result2, and SQLExceptions are turned
 * into errors through SqlErrors instead of being thrown.
 */
public final class ExtensionRepository {
  private ExtensionRepository() {
  }

  /**
   * Reads every row with no WHERE or ORDER BY, so list order is whatever the database returns; an
   * empty table gives an empty list, not an error.
   */
  public static Result2<List<ExtensionRecord>> listAll(Connection connection) {
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
        """;

    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql);
        java.sql.ResultSet resultSet = statement.executeQuery()) {
      List<ExtensionRecord> extensions = new ArrayList<>();
      while (resultSet.next()) {
        Result2<ExtensionRecord> mapped = mapRow(resultSet);
        // A row that fails to map discards the rows already collected and returns only that error.
        if (mapped.isError()) {
          return Result2.error(mapped.getError());
        }
        extensions.add(mapped.getValue());
      }
      return Result2.ok(ImmutableList.copyOf(extensions));
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  public static Result2<List<UUID>> listActiveIds(Connection connection) {
    return queryIdsByStatus(connection, true);
  }

  /**
   * Treats both INACTIVE and DISABLED as inactive, so together with listActiveIds this covers
   * every ExtensionStatus value.
   */
  public static Result2<List<UUID>> listInactiveIds(Connection connection) {
    return queryIdsByStatus(connection, false);
  }

  /**
   * Neither SQL text takes parameters; the flag only picks which fixed statement runs, and the
   * string literals are cast to the database enum type so they compare with the status column.
   */
  private static Result2<List<UUID>> queryIdsByStatus(Connection connection, boolean active) {
    String sql = active
        ? "SELECT extension_id\n"
            + "  FROM lanvivio.extension\n"
            + " WHERE status = 'ACTIVE'::extension_status_enum\n"
        : "SELECT extension_id\n"
            + "  FROM lanvivio.extension\n"
            + " WHERE status IN ('INACTIVE'::extension_status_enum, 'DISABLED'::extension_status_enum)\n";

    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql);
        java.sql.ResultSet resultSet = statement.executeQuery()) {
      List<UUID> ids = new ArrayList<>();
      while (resultSet.next()) {
        // A UUID that cannot be read returns the converter's error instead of a partial list.
        Result2<UUID> idResult = TimestampConverter.readUuid(resultSet, "extension_id");
        if (idResult.isError()) {
          return Result2.error(idResult.getError());
        }
        ids.add(idResult.getValue());
      }
      return Result2.ok(ImmutableList.copyOf(ids));
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Reads at most the first matching row; no match gives an empty Optional inside an ok result, so
   * callers must tell "absent" apart from a failed lookup.
   */
  public static Result2<Optional<ExtensionRecord>> findById(Connection connection, UUID id) {
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE extension_id = ?
        """;

    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      // The UUID is passed through setObject so the driver binds it as a UUID rather than as text.
      statement.setObject(1, id);
      try (java.sql.ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          Result2<ExtensionRecord> mapped = mapRow(resultSet);
          if (mapped.isError()) {
            return Result2.error(mapped.getError());
          }
          return Result2.ok(Optional.of(mapped.getValue()));
        }
        return Result2.ok(Optional.empty());
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Returns all extensions of one owner in database order; an owner with none gives an empty list.
   */
  public static Result2<List<ExtensionRecord>> listByOwner(Connection connection, UUID ownerId) {
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE owner_id = ?
        """;

    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, ownerId);
      try (java.sql.ResultSet resultSet = statement.executeQuery()) {
        List<ExtensionRecord> extensions = new ArrayList<>();
        while (resultSet.next()) {
          Result2<ExtensionRecord> mapped = mapRow(resultSet);
          if (mapped.isError()) {
            return Result2.error(mapped.getError());
          }
          extensions.add(mapped.getValue());
        }
        return Result2.ok(ImmutableList.copyOf(extensions));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Looks up by owner, type and display name, the same three columns named by the unique
   * constraint that save reports as alreadyExists.
   */
  public static Result2<Optional<ExtensionRecord>> findByOwnerTypeAndName(
      Connection connection,
      UUID ownerId,
      ProcessorKind extensionType,
      String displayName) {
    String sql = """
        SELECT extension_id, display_name, description, extension_type, filename,
               media_type, file_size, file_hash, plugin_content, status, owner_id,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.extension
         WHERE owner_id = ? AND extension_type = ?::extension_type_enum AND display_name = ?
        """;

    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, ownerId);
      // The enum is sent as its wire text, and the ?::extension_type_enum cast in the SQL turns
      // that text into the column's enum type.
      statement.setString(2, extensionType.wireName());
      statement.setString(3, displayName);
      try (java.sql.ResultSet resultSet = statement.executeQuery()) {
        if (resultSet.next()) {
          Result2<ExtensionRecord> mapped = mapRow(resultSet);
          if (mapped.isError()) {
            return Result2.error(mapped.getError());
          }
          return Result2.ok(Optional.of(mapped.getValue()));
        }
        return Result2.ok(Optional.empty());
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Shorthand for save in UPSERT mode.
   */
  public static Result2<Integer> upsert(Connection connection, ExtensionRecord extension) {
    return save(connection, extension, ConflictMode.UPSERT);
  }

  /**
   * Returns the number of rows inserted, or updated under UPSERT.
   */
  public static Result2<Integer> save(
      Connection connection,
      ExtensionRecord extension,
      ConflictMode mode) {
    String sql;
    // FAIL_ON_CONFLICT uses DO NOTHING, so an existing extension_id makes executeUpdate return 0
    // instead of raising; any other mode takes the updating statement below.
    if (mode == ConflictMode.FAIL_ON_CONFLICT) {
      sql = """
          INSERT INTO lanvivio.extension
                 (extension_id, display_name, description, extension_type, filename,
                  media_type, file_size, file_hash, plugin_content, status, owner_id,
                  created_at, updated_at, created_by_id, updated_by_id)
          VALUES (?, ?, ?, ?::extension_type_enum, ?, ?, ?, ?, ?, ?::extension_status_enum, ?, ?, ?, ?, ?)
          ON CONFLICT (extension_id) DO NOTHING
          """;
    } else {
      // The update list leaves extension_id, owner_id, created_at and created_by_id as already
      // stored, so an upsert keeps the original owner and creation audit and only refreshes the
      // content, status and update audit.
      sql = """
          INSERT INTO lanvivio.extension
                 (extension_id, display_name, description, extension_type, filename,
                  media_type, file_size, file_hash, plugin_content, status, owner_id,
                  created_at, updated_at, created_by_id, updated_by_id)
          VALUES (?, ?, ?, ?::extension_type_enum, ?, ?, ?, ?, ?, ?::extension_status_enum, ?, ?, ?, ?, ?)
          ON CONFLICT (extension_id) DO UPDATE SET
            display_name = EXCLUDED.display_name,
            description = EXCLUDED.description,
            extension_type = EXCLUDED.extension_type,
            filename = EXCLUDED.filename,
            media_type = EXCLUDED.media_type,
            file_size = EXCLUDED.file_size,
            file_hash = EXCLUDED.file_hash,
            plugin_content = EXCLUDED.plugin_content,
            status = EXCLUDED.status,
            updated_at = EXCLUDED.updated_at,
            updated_by_id = EXCLUDED.updated_by_id
          """;
    }

    // Parameter indexes must follow the column list above one for one; the fourth and tenth values
    // are text that the SQL casts to the enum types.
    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, extension.getId());
      statement.setString(2, extension.getDisplayName());
      statement.setString(3, extension.getDescription());
      statement.setString(4, extension.getExtensionType().wireName());
      statement.setString(5, extension.getFilename());
      statement.setString(6, extension.getMediaType());
      statement.setLong(7, extension.getFileSize());
      statement.setString(8, extension.getFileHash());
      statement.setBytes(9, extension.getContent());
      statement.setString(10, extension.getStatus().wireName());
      statement.setObject(11, extension.getOwnerId());
      statement.setTimestamp(12, TimestampConverter.toSqlTimestamp(extension.getAudit().getCreatedAt()));
      statement.setTimestamp(13, TimestampConverter.toSqlTimestamp(extension.getAudit().getUpdatedAt()));
      statement.setObject(14, extension.getAudit().getCreatedById());
      statement.setObject(15, extension.getAudit().getUpdatedById());
      return Result2.ok(statement.executeUpdate());
    } catch (SQLException e) {
      // ON CONFLICT names only extension_id, so a clash on the owner, type and display-name unique
      // key still raises in both modes and is reported here as alreadyExists; every other SQL
      // error goes through SqlErrors.failed.
      if (SqlErrors.hasConstraint(e, "extension_owner_id_extension_type_display_name_key")) {
        return Result2.error(ServiceError.alreadyExists(
            "An extension with this name and type already exists for this owner"));
      }
      return SqlErrors.failed(e);
    }
  }

  /**
   * Returns the number of deleted rows, which is 0 when no extension has this id.
   */
  public static Result2<Integer> deleteById(Connection connection, UUID id) {
    String sql = """
        DELETE FROM lanvivio.extension
         WHERE extension_id = ?
        """;

    try (java.sql.PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, id);
      return Result2.ok(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Reads columns by name, so SELECT order does not matter but every query passing rows here must
   * select all fifteen columns; SQLException is left for the caller's catch, while bad values
   * become error results.
   */
  private static Result2<ExtensionRecord> mapRow(java.sql.ResultSet resultSet) throws SQLException {
    Result2<UUID> idResult = TimestampConverter.readUuid(resultSet, "extension_id");
    if (idResult.isError()) {
      return Result2.error(idResult.getError());
    }
    UUID id = idResult.getValue();

    Result2<UUID> ownerIdResult = TimestampConverter.readUuid(resultSet, "owner_id");
    if (ownerIdResult.isError()) {
      return Result2.error(ownerIdResult.getError());
    }

    String displayName = resultSet.getString("display_name");
    String description = resultSet.getString("description");
    String filename = resultSet.getString("filename");
    String mediaType = resultSet.getString("media_type");
    // getLong yields 0 when file_size is SQL NULL.
    long fileSize = resultSet.getLong("file_size");
    String fileHash = resultSet.getString("file_hash");
    byte[] content = resultSet.getBytes("plugin_content");

    String extensionTypeValue = resultSet.getString("extension_type");
    ProcessorKind extensionType;
    // Text that does not name a ProcessorKind becomes an internal error result instead of an
    // exception escaping the read.
    try {
      extensionType = ProcessorKind.fromWireName(extensionTypeValue);
    } catch (IllegalArgumentException e) {
      return Result2.error(ServiceError.internal("Invalid extension_type value: " + extensionTypeValue));
    }

    String statusValue = resultSet.getString("status");
    ExtensionStatus status;
    try {
      // An unknown status name is reported the same way, with the stored text in the message.
      status = ExtensionStatus.fromWireName(statusValue);
    } catch (IllegalArgumentException e) {
      return Result2.error(ServiceError.internal("Invalid status value: " + statusValue));
    }

    Result2<Instant> createdAtResult = TimestampConverter.readInstant(resultSet, "created_at");
    if (createdAtResult.isError()) {
      return Result2.error(createdAtResult.getError());
    }
    Result2<Instant> updatedAtResult = TimestampConverter.readInstant(resultSet, "updated_at");
    if (updatedAtResult.isError()) {
      return Result2.error(updatedAtResult.getError());
    }
    Result2<UUID> createdByIdResult = TimestampConverter.readUuid(resultSet, "created_by_id");
    if (createdByIdResult.isError()) {
      return Result2.error(createdByIdResult.getError());
    }
    Result2<UUID> updatedByIdResult = TimestampConverter.readUuid(resultSet, "updated_by_id");
    if (updatedByIdResult.isError()) {
      return Result2.error(updatedByIdResult.getError());
    }
    // The four audit values are checked in order, and the first failing read returns before any
    // record is built.
    AuditInfo audit = new AuditInfo(
        createdAtResult.getValue(),
        updatedAtResult.getValue(),
        createdByIdResult.getValue(),
        updatedByIdResult.getValue());

    return Result2.ok(new ExtensionRecord(
        id,
        displayName,
        description,
        extensionType,
        filename,
        mediaType,
        fileSize,
        fileHash,
        content,
        status,
        ownerIdResult.getValue(),
        audit));
  }

  /**
   * One page of search results plus the total number of rows matching the filters, ignoring LIMIT
   * and OFFSET.
   */
  public static class ExtensionPage {
    private final List<ExtensionRecord> extensions;
    private final long totalCount;

    public ExtensionPage(List<ExtensionRecord> extensions, long totalCount) {
      // The list is copied, so later changes to the caller's list do not show up in the page.
      this.extensions = ImmutableList.copyOf(extensions);
      this.totalCount = totalCount;
    }

    public List<ExtensionRecord> getExtensions() {
      return extensions;
    }

    public long getTotalCount() {
      return totalCount;
    }

    /**
     * More rows remain when offset plus rows returned is below the total; for example offset 20,
     * 10 rows and total 35 gives 30 < 35, so true.
     */
    public boolean hasMore(int offset, int limit) {
      return offset + extensions.size() < totalCount;
    }

    /**
     * Next offset advances by the smaller of limit and rows returned, so offset 20 with 10 rows
     * and limit 10 gives 30; -1 means no further page.
     */
    public int nextOffset(int offset, int limit) {
      if (hasMore(offset, limit)) {
        return offset + Math.min(limit, extensions.size());
      }
      return -1;
    }
  }

  /**
   * A null ownerId, or a null or empty nameFilter, drops that condition; offset and limit are
   * bound as parameters, not written into the SQL text.
   */
  public static Result2<ExtensionPage> searchPage(
      Connection connection,
      @Nullable UUID ownerId,
      @Nullable String nameFilter,
      @Nullable String sortBy,
      boolean ascending,
      int offset,
      int limit) {

    StringBuilder builder = new StringBuilder();
    List<Object> params = new ArrayList<>();

    builder.append("SELECT extension_id, display_name, description, extension_type, filename,\n");
    builder.append("       media_type, file_size, file_hash, plugin_content, status, owner_id,\n");
    builder.append("       created_at, updated_at, created_by_id, updated_by_id\n");
    builder.append("  FROM lanvivio.extension\n");
    // The always-true condition lets each optional filter be appended with a leading AND whether
    // or not an earlier one was added.
    builder.append(" WHERE 1=1\n");

    if (ownerId != null) {
      builder.append(" AND owner_id = ?");
      params.add(ownerId);
    }

    if (nameFilter != null && !nameFilter.isEmpty()) {
      // The filter is bound exactly as given, so any % or _ wildcards come from the caller,
      // backslash is the escape character, and ILIKE matches without regard to case.
      builder.append(" AND display_name ILIKE ? ESCAPE '\\'");
      params.add(nameFilter);
    }

    // The count query wraps the SQL before ORDER BY and LIMIT are appended, so its total covers
    // every filtered row, not just this page.
    String countSql = "SELECT COUNT(*) FROM (" + builder + ") AS filtered_extensions";

    if (sortBy != null && !sortBy.isEmpty()) {
      // sortBy only chooses an entry from toColumnName, so only the column names listed there are
      // written into the ORDER BY text.
      String column = toColumnName(sortBy);
      builder.append(" ORDER BY ").append(column)
          .append(ascending ? " ASC" : " DESC");
      // extension_id breaks ties between equal sort values, keeping row order stable from one page
      // to the next.
      builder.append(", extension_id ").append(ascending ? "ASC" : "DESC");
    } else {
      builder.append(" ORDER BY created_at DESC, extension_id DESC");
    }

    // LIMIT and OFFSET must stay the last two parameters, because the count loop below binds all
    // but the final two.
    builder.append(" LIMIT ? OFFSET ?");
    params.add(limit);
    params.add(offset);

    try {
      // Stays 0 if the count query returns no row.
      long total = 0L;
      try (java.sql.PreparedStatement statement = connection.prepareStatement(countSql)) {
        // The count query takes every parameter except LIMIT and OFFSET.
        for (int index = 0; index < params.size() - 2; index++) {
          // For example, with both an owner and a name filter, params is [owner, name, limit,
          // offset] and only indexes 1 and 2 are bound here.
          statement.setObject(index + 1, params.get(index));
        }
        try (java.sql.ResultSet resultSet = statement.executeQuery()) {
          if (resultSet.next()) {
            total = resultSet.getLong(1);
          }
        }
      }

      List<ExtensionRecord> extensions = new ArrayList<>();
      // The page query is a second statement on the same connection and binds every parameter,
      // including LIMIT and OFFSET.
      try (java.sql.PreparedStatement statement = connection.prepareStatement(builder.toString())) {
        for (int index = 0; index < params.size(); index++) {
          statement.setObject(index + 1, params.get(index));
        }
        try (java.sql.ResultSet resultSet = statement.executeQuery()) {
          while (resultSet.next()) {
            Result2<ExtensionRecord> mapped = mapRow(resultSet);
            if (mapped.isError()) {
              return Result2.error(mapped.getError());
            }
            extensions.add(mapped.getValue());
          }
        }
      }

      return Result2.ok(new ExtensionPage(extensions, total));
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Sort keys are lower-cased with Locale.ROOT, created_time is an alias for created_at, and any
   * unknown key falls back to created_at rather than failing.
   */
  private static String toColumnName(String sortBy) {
    Map<String, String> map = new HashMap<>();
    map.put("display_name", "display_name");
    map.put("created_at", "created_at");
    map.put("updated_at", "updated_at");
    map.put("created_time", "created_at");
    map.put("extension_type", "extension_type");
    map.put("status", "status");
    map.put("file_size", "file_size");
    map.put("filename", "filename");
    return map.getOrDefault(sortBy.toLowerCase(Locale.ROOT), "created_at");
  }
}
