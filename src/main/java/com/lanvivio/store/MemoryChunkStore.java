/*
 * Reads and writes rows of the lanvivio.memory_chunk table through JDBC, using static methods that
 * each take a caller-supplied Connection and return a Result2 rather than throwing. Every query
 * selects the shared column list and hands its ResultSet to readAll. readAll maps rows one at a
 * time through readChunk and stops at the first row that fails to map. Full-row writes go through
 * the upsert statement filled by bind, either once in save or in batches in saveAll. Targeted
 * UPDATEs change vector status or metadata and take updated_at from the database clock. Each
 * public method turns a caught SQLException into a failure via SqlErrors.failed, and the class
 * holds no state beyond constant SQL text.
 */
package com.lanvivio.store;

import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.Struct;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Static repository for {@code lanvivio.memory_chunk}.
 */
public final class MemoryChunkStore {

  /**
   * Used by findBySpan: OVERLAP matches chunks whose chunk_span shares at least one position with
   * the requested range (the && operator), and CONTAINED matches only spans lying wholly inside it
   * (the <@ operator).
   */
  public enum SpanMatchMode { OVERLAP, CONTAINED }

  /**
   * Single source for every SELECT list. readChunk reads columns by name, so their order here does
   * not affect mapping, but every column readChunk reads must be listed.
   */
  private static final List<String> columns = List.of(
      "chunk_id",
      "memory_id",
      "chunk_sequence_number",
      "chunk_text",
      "vector_status",
      "start_offset",
      "end_offset",
      "metadata",
      "created_at",
      "updated_at",
      "created_by_id",
      "updated_by_id");

  /**
   * Unqualified form for single-table queries. findAroundAnchor uses qualifiedColumns instead,
   * because its anchor CTE also exposes memory_id and an unqualified name would be ambiguous in
   * the join.
   */
  private static final String columnList = String.join(", ", columns);

  /**
   * Placeholder order matches the parameter indexes 1 to 12 set by bind. On conflict, created_at
   * and created_by_id are left out of the update set, so an existing row keeps its original
   * creation audit while every other column takes the new values.
   */
  private static final String upsertSql = """
      INSERT INTO lanvivio.memory_chunk
             (chunk_id, memory_id, chunk_sequence_number, chunk_text,
              vector_status, start_offset, end_offset, metadata, created_at, updated_at,
              created_by_id, updated_by_id)
      VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      ON CONFLICT(chunk_id)
      DO UPDATE SET memory_id           = excluded.memory_id,
                    chunk_sequence_number = excluded.chunk_sequence_number,
                    chunk_text          = excluded.chunk_text,
                    vector_status       = excluded.vector_status,
                    start_offset        = excluded.start_offset,
                    end_offset          = excluded.end_offset,
                    metadata            = excluded.metadata,
                    updated_at          = excluded.updated_at,
                    updated_by_id       = excluded.updated_by_id
      """;

  /**
   * A null or blank alias yields the same text as columnList. Alias "mc" yields "mc.chunk_id,
   * mc.memory_id, ..." in the order of columns.
   */
  private static String qualifiedColumns(@Nullable String alias) {
    String prefix = (alias == null || alias.isBlank()) ? "" : alias + ".";
    StringBuilder builder = new StringBuilder();
    for (String column : columns) {
      if (!builder.isEmpty()) {
        builder.append(", ");
      }
      builder.append(prefix).append(column);
    }
    return builder.toString();
  }

  /**
   * Fills the parameters of upsertSql in its column order. If bindStruct reports an error, it
   * returns early and leaves parameters 9 to 12 unset, so callers must check the result before
   * executing.
   */
  private static ServiceError bind(PreparedStatement statement, MemoryChunk2 chunk) throws SQLException {
    statement.setObject(1, chunk.getId());
    statement.setObject(2, chunk.getMemoryId());
    // setInt takes a primitive int, and unboxing a null Integer would throw NullPointerException.
    // A missing value is therefore bound as a typed SQL NULL instead.
    if (chunk.getChunkSequenceNumber() != null) {
      statement.setInt(3, chunk.getChunkSequenceNumber());
    } else {
      statement.setNull(3, Types.INTEGER);
    }

    statement.setString(4, chunk.getChunkText());

    if (chunk.getVectorStatus() != null) {
      // The enum name is sent as a string with Types.OTHER, which leaves the server to resolve the
      // value against the column's own type rather than a text type.
      statement.setObject(5, chunk.getVectorStatus().name(), Types.OTHER);
    } else {
      statement.setNull(5, Types.OTHER);
    }

    if (chunk.getStartOffset() != null) {
      statement.setInt(6, chunk.getStartOffset());
    } else {
      statement.setNull(6, Types.INTEGER);
    }

    if (chunk.getEndOffset() != null) {
      statement.setInt(7, chunk.getEndOffset());
    } else {
      statement.setNull(7, Types.INTEGER);
    }

    // Metadata goes at index 8; any failure from the conversion is returned as-is instead of being
    // thrown.
    ServiceError err = TimestampConverter.bindStruct(statement, 8, chunk.getMetadata());
    if (!err.isOk()) return err;
    // Both timestamps come from the chunk's audit info. The targeted update methods below set
    // updated_at with now() instead.
    statement.setTimestamp(9, TimestampConverter.toSqlTimestamp(chunk.getAudit().getCreatedAt()));
    statement.setTimestamp(10, TimestampConverter.toSqlTimestamp(chunk.getAudit().getUpdatedAt()));
    statement.setObject(11, chunk.getAudit().getCreatedById());
    statement.setObject(12, chunk.getAudit().getUpdatedById());
    return ServiceError.ok();
  }

  private MemoryChunkStore() {
    // utility class
  }

  /**
   * Fetches all stored chunks.
   */
  public static Result2<List<MemoryChunk2>> findAll(Connection connection) {
    // No ORDER BY, so rows come back in whatever order the database produces.
    String sql = "SELECT " + columnList + " FROM lanvivio.memory_chunk";

    try (PreparedStatement statement = connection.prepareStatement(sql);
         ResultSet rs = statement.executeQuery()) {

      return readAll(rs);

    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Fetches a single chunk by ID.
   */
  public static Result2<Optional<MemoryChunk2>> findById(Connection connection, UUID chunkId) {
    String sql = "SELECT " + columnList + " FROM lanvivio.memory_chunk WHERE chunk_id = ?";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, chunkId);

      try (ResultSet rs = statement.executeQuery()) {
        if (rs.next()) {
          // chunk_id is the conflict key of the upsert, so only the first row is read. A mapping
          // failure is passed on rather than turned into an empty Optional.
          Result2<MemoryChunk2> chunk = readChunk(rs);
          if (chunk.isFailure()) {
            return Result2.failure(chunk.getError());
          }
          return Result2.success(Optional.of(chunk.getValue()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Fetches chunks in bulk.
   */
  public static Result2<List<MemoryChunk2>> findByIds(Connection connection, @Nullable UUID @Nullable ... chunkIds) {
    // A null or empty varargs array returns an empty list without touching the connection.
    // Otherwise Arrays.asList wraps the array for the List overload.
    if (chunkIds == null || chunkIds.length == 0) {
      return Result2.success(ImmutableList.of());
    }
    return findByIds(connection, Arrays.asList(chunkIds));
  }

  /**
   * Builds one placeholder per id, so three ids give "IN (?, ?, ?)". Ids with no row are simply
   * absent, a duplicated id still yields its row once, and the result is not ordered to match the
   * input.
   */
  public static Result2<List<MemoryChunk2>> findByIds(Connection connection, @Nullable List<UUID> chunkIds) {
    if (chunkIds == null || chunkIds.isEmpty()) {
      return Result2.success(ImmutableList.of());
    }

    StringBuilder builder = new StringBuilder();
    builder.append("SELECT ").append(columnList).append(" FROM lanvivio.memory_chunk WHERE chunk_id IN (");
    for (int i = 0; i < chunkIds.size(); i++) {
      if (i > 0) {
        builder.append(", ");
      }
      builder.append("?");
    }
    builder.append(")");

    // JDBC parameter indexes are 1-based, hence i + 1 when binding list element i.
    try (PreparedStatement statement = connection.prepareStatement(builder.toString())) {
      for (int i = 0; i < chunkIds.size(); i++) {
        statement.setObject(i + 1, chunkIds.get(i));
      }

      try (ResultSet rs = statement.executeQuery()) {
        return readAll(rs);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Finds all chunks for a given memory, ordered by chunk sequence number.
   */
  public static Result2<List<MemoryChunk2>> findByMemoryId(Connection connection, UUID memoryId) {
    // Ascending order on chunk_sequence_number. In PostgreSQL's default ordering, rows whose
    // sequence is NULL come last.
    String sql = "SELECT " + columnList + " FROM lanvivio.memory_chunk WHERE memory_id = ? " +
        "ORDER BY chunk_sequence_number";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, memoryId);

      try (ResultSet rs = statement.executeQuery()) {
        return readAll(rs);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Finds chunks for a memory constrained to an inclusive sequence window.
   */
  public static Result2<List<MemoryChunk2>> findByMemoryIdInRange(
      Connection connection,
      UUID memoryId,
      int startSeqInclusive,
      int endSeqInclusive) {

    // Equal bounds are allowed and select a single sequence number. BETWEEN includes both ends, so
    // 3 and 5 return sequences 3, 4 and 5.
    if (startSeqInclusive > endSeqInclusive) {
      return Result2.failure(ServiceError.invalidArgument(
          "startSeqInclusive must be <= endSeqInclusive"));
    }

    String sql = "SELECT " + columnList + " FROM lanvivio.memory_chunk " +
        "WHERE memory_id = ? AND chunk_sequence_number BETWEEN ? AND ? " +
        "ORDER BY chunk_sequence_number";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, memoryId);
      statement.setInt(2, startSeqInclusive);
      statement.setInt(3, endSeqInclusive);

      try (ResultSet rs = statement.executeQuery()) {
        return readAll(rs);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Fetches chunks around an anchor chunk within the same memory using plain SQL seek logic.
   *
   * A null limit leaves that side unbounded.
   */
  public static Result2<List<MemoryChunk2>> findAroundAnchor(
      Connection connection,
      UUID anchorChunkId,
      @Nullable Integer chunksBeforeLimit,
      @Nullable Integer chunksAfterLimit) {

    // Negative limits are rejected before any SQL is prepared. Zero is valid and excludes that
    // side except for the anchor's own position.
    if (chunksBeforeLimit != null && chunksBeforeLimit < 0) {
      return Result2.failure(ServiceError.invalidArgument("chunksBeforeLimit must be >= 0"));
    }
    if (chunksAfterLimit != null && chunksAfterLimit < 0) {
      return Result2.failure(ServiceError.invalidArgument("chunksAfterLimit must be >= 0"));
    }

    // The anchor CTE finds the anchor's memory and sequence. If no row has that chunk_id, the join
    // is empty and the result is an empty list, not a failure. Limits are distances in sequence
    // numbers, not row counts: with anchor_seq 10, before 2 and after 3, sequences 8 to 13 are
    // returned, anchor included, and gaps in numbering give fewer rows. If the anchor's sequence
    // is NULL, any non-null limit compares to NULL and excludes every row.
    String sql = "WITH anchor AS (" +
        " SELECT memory_id, chunk_sequence_number AS anchor_seq" +
        " FROM lanvivio.memory_chunk" +
        " WHERE chunk_id = ?" +
        ") " +
        "SELECT " + qualifiedColumns("mc") +
        " FROM lanvivio.memory_chunk mc" +
        " JOIN anchor a ON mc.memory_id = a.memory_id" +
        " WHERE (? IS NULL OR mc.chunk_sequence_number >= a.anchor_seq - ?)" +
        " AND (? IS NULL OR mc.chunk_sequence_number <= a.anchor_seq + ?)" +
        " ORDER BY mc.chunk_sequence_number";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, anchorChunkId);
      // Each limit is bound twice, once for the IS NULL test and once for the arithmetic.
      // Parameters 2 and 3 belong to the lower bound, and 4 and 5 to the upper.
      if (chunksBeforeLimit != null) {
        statement.setInt(2, chunksBeforeLimit);
        statement.setInt(3, chunksBeforeLimit);
      } else {
        // A typed NULL gives the server an INTEGER type for the "? IS NULL" test, making that
        // side's condition true for every row.
        statement.setNull(2, Types.INTEGER);
        statement.setNull(3, Types.INTEGER);
      }

      if (chunksAfterLimit != null) {
        statement.setInt(4, chunksAfterLimit);
        statement.setInt(5, chunksAfterLimit);
      } else {
        statement.setNull(4, Types.INTEGER);
        statement.setNull(5, Types.INTEGER);
      }

      try (ResultSet rs = statement.executeQuery()) {
        return readAll(rs);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Finds chunks for a memory whose span overlaps or is contained within a requested range.
   */
  public static Result2<List<MemoryChunk2>> findBySpan(
      Connection connection,
      UUID memoryId,
      int startInclusive,
      int endExclusive,
      @Nullable SpanMatchMode spanMatchMode) {

    // The range is half-open, so start 0 and end 10 cover positions 0 to 9, and start equal to end
    // would be empty and is rejected. For that range, a chunk span of [8,12) matches OVERLAP but
    // not CONTAINED.
    if (startInclusive >= endExclusive) {
      return Result2.failure(ServiceError.invalidArgument(
          "startInclusive must be < endExclusive"));
    }

    if (spanMatchMode == null) {
      return Result2.failure(ServiceError.invalidArgument("spanMatchMode must be provided"));
    }

    // The switch covers both enum constants. Only fixed operator text is spliced into the SQL,
    // while the numbers are bound as parameters.
    String condition = switch (spanMatchMode) {
      case OVERLAP -> "chunk_span && int4range(?, ?, '[)')";
      case CONTAINED -> "chunk_span <@ int4range(?, ?, '[)')";
    };

    // Rows with no chunk_span are excluded before the range test. chunk_span is only filtered on;
    // it is not among the selected columns.
    String sql = "SELECT " + columnList + " FROM lanvivio.memory_chunk " +
        "WHERE memory_id = ? AND chunk_span IS NOT NULL AND " + condition +
        " ORDER BY chunk_sequence_number";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, memoryId);
      statement.setInt(2, startInclusive);
      statement.setInt(3, endExclusive);

      try (ResultSet rs = statement.executeQuery()) {
        return readAll(rs);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Finds chunks with a specific vector status.
   */
  public static Result2<List<MemoryChunk2>> findByVectorStatus(
      Connection connection,
      MemoryRecord.@Nullable ProcessingStatus vectorStatus,
      @Nullable Integer limit) {

    // Checked before SQL is built because the enum name is dereferenced when binding.
    if (vectorStatus == null) {
      return Result2.failure(ServiceError.invalidArgument("vectorStatus must not be null"));
    }

    String sql = "SELECT " + columnList + " FROM lanvivio.memory_chunk " +
        "WHERE vector_status = ? " +
        "ORDER BY created_at " +
        "LIMIT ?";

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, vectorStatus.name(), Types.OTHER);
      // A null limit becomes Integer.MAX_VALUE, which in practice returns every matching row,
      // oldest created_at first.
      statement.setInt(2, limit != null ? limit : Integer.MAX_VALUE);

      try (ResultSet rs = statement.executeQuery()) {
        return readAll(rs);
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Inserts or updates a single chunk.
   */
  public static Result2<Integer> save(Connection connection, MemoryChunk2 chunk) {
    // The returned count is what executeUpdate reports for the single upsert.
    try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
      ServiceError err = bind(statement, chunk);
      if (!err.isOk()) {
        return Result2.failure(err);
      }

      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Inserts or updates multiple chunks in batches.
   */
  public static Result2<Integer> saveAll(Connection connection, @Nullable Iterable<@Nullable MemoryChunk2> chunks) {
    // A null iterable counts as nothing to save and returns 0 without preparing a statement.
    if (chunks == null) {
      return Result2.success(0);
    }

    // One prepared statement is reused for every chunk, and the batch is flushed every 1000
    // chunks. For 2500 chunks, executeBatch runs after the 1000th and 2000th, then once more for
    // the remaining 500.
    final int BATCH_SIZE = 1000;
    int totalUpdated = 0;
    int count = 0;
    int totalProcessed = 0;
    long startTime = System.nanoTime();

    try (PreparedStatement statement = connection.prepareStatement(upsertSql)) {
      for (MemoryChunk2 chunk : chunks) {
        // A null element aborts the loop. Batches already sent by executeBatch stay applied unless
        // the caller's transaction on this connection is rolled back.
        if (chunk == null) {
          return Result2.failure(ServiceError.invalidArgument("chunks must not contain null elements"));
        }

        ServiceError err = bind(statement, chunk);
        if (!err.isOk()) {
          return Result2.failure(err);
        }
        statement.addBatch();
        count++;
        totalProcessed++;

        if (count >= BATCH_SIZE) {
          // Adds each statement's row count from the batch into the running total, then resets the
          // in-batch counter.
          int[] results = statement.executeBatch();
          for (int rows : results) {
            totalUpdated += rows;
          }
          count = 0;
        }
      }

      // Flushes the remainder that did not fill a full batch. It is skipped when the total was an
      // exact multiple of the batch size or when the iterable was empty.
      if (count > 0) {
        int[] results = statement.executeBatch();
        for (int rows : results) {
          totalUpdated += rows;
        }
      }

      long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
      // The batch count is derived rather than counted: ceil(2500 / 1000.0) gives 3, matching the
      // executeBatch calls above.
      Logger.debug("saveAll complete: chunks={}, rows={}, batches={}, elapsed_ms={}",
          totalProcessed, totalUpdated, (int) Math.ceil(totalProcessed / (double) BATCH_SIZE), elapsedMs);

      return Result2.success(totalUpdated);
    } catch (SQLException e) {
      Logger.error(e, "SQLException during batch save operation: {}", e.getMessage());
      return SqlErrors.failed(e);
    }
  }

  /**
   * Updates vector status for a single chunk.
   */
  public static Result2<Integer> updateVectorStatus(
      Connection connection,
      UUID chunkId,
      MemoryRecord.@Nullable ProcessingStatus vectorStatus,
      UUID updatedById) {
    // updated_at comes from the database's now(), not from a Java clock. A chunkId with no row
    // yields 0 rather than a failure.
    if (vectorStatus == null) {
      return Result2.failure(ServiceError.invalidArgument("vectorStatus must not be null"));
    }

    String sql = """
        UPDATE lanvivio.memory_chunk
           SET vector_status = ?,
               updated_by_id = ?,
               updated_at = now()
         WHERE chunk_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, vectorStatus.name(), Types.OTHER);
      statement.setObject(2, updatedById);
      statement.setObject(3, chunkId);

      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Updates vector status for all chunks in the provided list.
   */
  public static Result2<Integer> updateVectorStatusAll(
      Connection connection,
      @Nullable Iterable<@Nullable UUID> chunkIds,
      MemoryRecord.@Nullable ProcessingStatus vectorStatus,
      UUID updatedById) {
    if (vectorStatus == null) {
      return Result2.failure(ServiceError.invalidArgument("vectorStatus must not be null"));
    }
    // A null iterable only logs a warning and reports 0 rows.
    if (chunkIds == null) {
      Logger.warn("updateVectorStatus called with null chunkIds; no rows will be updated");
      return Result2.success(0);
    }

    List<UUID> filteredIds = new ArrayList<>();
    // Null ids are skipped with a warning instead of failing the call, so the remaining ids are
    // still updated.
    for (UUID id : chunkIds) {
      if (id == null) {
        Logger.warn("Null chunkId encountered during batch update; skipping");
        continue;
      }
      filteredIds.add(id);
    }

    // If every id was null or the iterable was empty, it returns 0 without preparing any SQL.
    if (filteredIds.isEmpty()) {
      return Result2.success(0);
    }

    // A single array parameter with ANY keeps the statement text fixed whatever the number of ids,
    // unlike the per-id placeholders built in findByIds.
    String sql = """
        UPDATE lanvivio.memory_chunk
           SET vector_status = ?,
               updated_by_id = ?,
               updated_at = now()
          WHERE chunk_id = ANY (?)
        """;

    // Declared outside the try so the finally block can free the array. A failure to free is only
    // logged and does not replace the update's result.
    Array pgArray = null;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, vectorStatus.name(), Types.OTHER);
      statement.setObject(2, updatedById);

      UUID[] arrayContent = filteredIds.toArray(UUID[]::new);
      // The array element type "uuid" must match the chunk_id column for the ANY comparison.
      pgArray = connection.createArrayOf("uuid", arrayContent);
      statement.setArray(3, pgArray);

      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    } finally {
      if (pgArray != null) {
        try {
          pgArray.free();
        } catch (SQLException e) {
          Logger.warn(e, "Failed to free chunk UUID array after batch update");
        }
      }
    }
  }

  /**
   * Replaces metadata for a chunk with the provided value.
   */
  public static Result2<Integer> replaceMetadata(
      Connection connection,
      UUID chunkId,
      @Nullable Struct metadata,
      UUID updatedById) {
    // Overwrites the whole metadata value rather than merging. clearMetadata calls this with a
    // null metadata argument.
    String sql = """
        UPDATE lanvivio.memory_chunk
           SET metadata = ?,
               updated_by_id = ?,
               updated_at = now()
         WHERE chunk_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      ServiceError err = TimestampConverter.bindStruct(statement, 1, metadata);
      if (!err.isOk()) return Result2.failure(err);
      statement.setObject(2, updatedById);
      statement.setObject(3, chunkId);

      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Merges a metadata patch into the existing chunk metadata.
   */
  public static Result2<Integer> mergeMetadata(
      Connection connection,
      UUID chunkId,
      @Nullable Struct metadataPatch,
      UUID updatedById) {
    // Unlike replaceMetadata, a null patch is rejected here.
    if (metadataPatch == null) {
      return Result2.failure(ServiceError.invalidArgument("metadataPatch must not be null"));
    }

    // The jsonb || operator merges top-level keys, with the patch winning on conflicts, and nested
    // objects are replaced rather than deep-merged. For example, {"a":1,"b":{"x":1}} merged with
    // {"b":{"y":2}} becomes {"a":1,"b":{"y":2}}. COALESCE lets a row with NULL metadata start from
    // an empty object.
    String sql = """
        UPDATE lanvivio.memory_chunk
           SET metadata = COALESCE(metadata, '{}'::jsonb) || COALESCE(?::jsonb, '{}'::jsonb),
               updated_by_id = ?,
               updated_at = now()
         WHERE chunk_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      ServiceError err = TimestampConverter.bindStruct(statement, 1, metadataPatch);
      if (!err.isOk()) return Result2.failure(err);
      statement.setObject(2, updatedById);
      statement.setObject(3, chunkId);

      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Clears metadata for a chunk by setting it to NULL.
   */
  public static Result2<Integer> clearMetadata(Connection connection, UUID chunkId, UUID updatedById) {
    // Delegates to replaceMetadata with null, so it shares the same audit update and row count.
    return replaceMetadata(connection, chunkId, null, updatedById);
  }

  /**
   * Deletes a chunk by ID.
   */
  public static Result2<Integer> deleteById(Connection connection, UUID chunkId) {
    // Returns 0 when no row has the id, so callers can tell whether anything was deleted.
    String sql = """
        DELETE FROM lanvivio.memory_chunk
         WHERE chunk_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, chunkId);
      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Deletes all chunks for a given memory.
   */
  public static Result2<Integer> deleteByMemoryId(Connection connection, UUID memoryId) {
    // Removes every chunk of the memory in one statement and returns how many rows were deleted,
    // which is 0 for a memory with no chunks.
    String sql = """
        DELETE FROM lanvivio.memory_chunk
         WHERE memory_id = ?
        """;

    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, memoryId);
      return Result2.success(statement.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Maps rows in cursor order. The first row that fails to map discards everything read so far and
   * returns that error. An empty result set gives an empty immutable list.
   */
  private static Result2<List<MemoryChunk2>> readAll(ResultSet rs) throws SQLException {
    List<MemoryChunk2> chunks = new ArrayList<>();
    while (rs.next()) {
      Result2<MemoryChunk2> chunk = readChunk(rs);
      if (chunk.isFailure()) {
        return Result2.failure(chunk.getError());
      }
      chunks.add(chunk.getValue());
    }
    return Result2.success(ImmutableList.copyOf(chunks));
  }

  /**
   * Reads each column by name. Nullable integer columns use getInt followed by wasNull, because
   * getInt returns 0 for SQL NULL. A NULL start_offset thus becomes null, while a stored 0 stays
   * 0. wasNull must be called straight after the getter it refers to.
   */
  private static Result2<MemoryChunk2> readChunk(ResultSet rs) throws SQLException {
    Result2<UUID> id = TimestampConverter.readUuid(rs, "chunk_id");
    if (id.isFailure()) return Result2.failure(id.getError());

    Result2<UUID> memoryId = TimestampConverter.readUuid(rs, "memory_id");
    if (memoryId.isFailure()) return Result2.failure(memoryId.getError());

    Integer chunkSeq = rs.getInt("chunk_sequence_number");
    if (rs.wasNull()) {
      chunkSeq = null;
    }

    String chunkText = rs.getString("chunk_text");

    MemoryRecord.ProcessingStatus vectorStatus = MemoryRecord.ProcessingStatus.fromString(rs.getString("vector_status"));

    Integer startOffset = rs.getInt("start_offset");
    if (rs.wasNull()) {
      startOffset = null;
    }

    Integer endOffset = rs.getInt("end_offset");
    if (rs.wasNull()) {
      endOffset = null;
    }

    Result2<Optional<Struct>> metadataResult = TimestampConverter.readStruct(rs, "metadata");
    if (metadataResult.isFailure()) return Result2.failure(metadataResult.getError());
    // An empty Optional from readStruct becomes null metadata on the chunk.
    @Nullable Struct metadata = metadataResult.getValue().orElse(null);

    Result2<Instant> createdAt = TimestampConverter.readInstant(rs, "created_at");
    if (createdAt.isFailure()) return Result2.failure(createdAt.getError());

    Result2<Instant> updatedAt = TimestampConverter.readInstant(rs, "updated_at");
    if (updatedAt.isFailure()) return Result2.failure(updatedAt.getError());

    Result2<UUID> createdById = TimestampConverter.readUuid(rs, "created_by_id");
    if (createdById.isFailure()) return Result2.failure(createdById.getError());

    Result2<UUID> updatedById = TimestampConverter.readUuid(rs, "updated_by_id");
    if (updatedById.isFailure()) return Result2.failure(updatedById.getError());

    // The four audit columns are read only after all earlier reads succeeded, so a partial
    // AuditInfo is never built.
    AuditInfo audit = new AuditInfo(
        createdAt.getValue(),
        updatedAt.getValue(),
        createdById.getValue(),
        updatedById.getValue());

    MemoryChunk2 chunk = new MemoryChunk2(
        id.getValue(),
        memoryId.getValue(),
        chunkSeq,
        chunkText,
        vectorStatus,
        startOffset,
        endOffset,
        metadata,
        audit);
    return Result2.success(chunk);
  }

}
