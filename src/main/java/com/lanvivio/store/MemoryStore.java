/*
 * Reads and writes rows of lanvivio.memory over a caller-supplied JDBC connection, turning every
 * outcome into a Result2. Reads go through selectColumns, which fixes the column list, and mapRow,
 * which rebuilds a MemoryRecord and stops at the first column that cannot be decoded. Writes share
 * one INSERT text from insertSql, whose conflict clause follows the ConflictMode, and insertOne,
 * which binds all fourteen parameters for one record. listPage and deleteFiltered build their
 * queries with jOOQ and both start from addConditions, so a page and a filtered delete select the
 * same rows for the same arguments.
 */
package com.lanvivio.store;

import com.lanvivio.result.ServiceError;
import com.lanvivio.result.Result2;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.doc.JsonNumberNormalizer;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.query.QueryBuilder;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Struct;
import com.google.protobuf.util.JsonFormat;

import lanvivio.v1.Common;

import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jooq.DSLContext;
import org.jooq.Record;
import org.jooq.SQLDialect;
import org.jooq.SelectQuery;
import org.jooq.impl.DSL;
import org.jspecify.annotations.Nullable;

/**
 * Static data access for lanvivio.memory. Every method uses the caller's connection and never
 * commits or closes it. Failures come back as Result2 rather than thrown, and SQLException is
 * mapped by SqlErrors. Content length and SHA-256 are computed by the database and only read.
 * Metadata filters are translated by {@link QueryBuilder} against memory.metadata.
 */
public final class MemoryStore {

  /**
   * Table alias shared by selectColumns, addConditions, the sort fields and the compiled metadata
   * filter, so all of them must use the same letter.
   */
  private static final String ALIAS = "m";
  /**
   * Used only to read the printed metadata JSON back into a tree for normalization.
   */
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * Every column mapRow reads except original_content, which selectColumns appends on its own so
   * it can be left out.
   */
  private static final List<String> COLUMNS = List.of(
      "memory_id", "space_id", "original_content_length", "original_content_sha256",
      "original_content_ref", "content_type", "metadata", "chunking_config", "processing_status",
      "page_image_status", "page_image_count", "created_at", "updated_at", "created_by_id",
      "updated_by_id");

  /** Columns ListMemories may sort by (compared case-insensitively). */
  private static final Set<String> SORT_COLUMNS = Set.of(
      "created_at", "updated_at", "content_type", "processing_status");

  private MemoryStore() {}

  /** One page of memories plus the number of all matching rows. */
  public record MemoryPage(List<MemoryRecord> items, long totalCount) {
    public MemoryPage {
      // Copying means a page never changes after construction, whatever the caller later does to
      // the list it passed; Guava's copy also rejects null elements.
      items = ImmutableList.copyOf(items);
    }

    public boolean hasMore(int offset, int limit) {
      // True while rows remain beyond this page: with offset 20, 5 items and totalCount 25, 20 + 5
      // is not below 25, so this gives false.
      return offset + items.size() < totalCount;
    }

    /** The offset of the next page, or -1 when this is the last one. */
    public int nextOffset(int offset, int limit) {
      if (hasMore(offset, limit)) {
        // Advances by the rows actually returned when fewer than limit came back; offset 0, limit
        // 10, 10 items of 25 gives 10.
        return offset + Math.min(limit, items.size());
      }
      return -1;
    }
  }

  /** Outcome of saveAll: the positions in the input list that were not stored because of an id conflict. */
  public record SaveAllResult(int saved, Set<Integer> conflicts) {}

  private static String selectColumns(boolean includeContent) {
    // Prefixes each column with the alias, giving "m.memory_id, m.space_id, ..." in the COLUMNS
    // order.
    String columns = String.join(", ", COLUMNS.stream().map(c -> ALIAS + "." + c).toList());
    // Without content, a typed NULL still yields a column named original_content, so mapRow's
    // getBytes finds it and reads null.
    return includeContent
        ? columns + ", " + ALIAS + ".original_content"
        : columns + ", NULL::bytea AS original_content";
  }

  /** Loads a memory with its content. */
  public static Result2<Optional<MemoryRecord>> findById(Connection connection, UUID memoryId) {
    // Delegates with includeContent true, so the content bytes are fetched.
    return findById(connection, memoryId, true);
  }

  public static Result2<Optional<MemoryRecord>> findById(
      Connection connection, UUID memoryId, boolean includeContent) {
    String sql = "SELECT " + selectColumns(includeContent) + " FROM lanvivio.memory m WHERE m.memory_id = ?";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setObject(1, memoryId);
      try (ResultSet resultSet = statement.executeQuery()) {
        // No row is a success with an empty Optional; only a row that cannot be mapped is an
        // error.
        if (!resultSet.next()) {
          return Result2.success(Optional.empty());
        }
        Result2<MemoryRecord> record = mapRow(resultSet);
        if (record.isError()) {
          return Result2.failure(record.getError());
        }
        return Result2.success(Optional.of(record.getValue()));
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Loads memories without their content; ids with no row are absent from the map. */
  public static Result2<Map<UUID, MemoryRecord>> findByIds(Connection connection, Collection<UUID> memoryIds) {
    // Returns before touching the database, so an empty collection never builds an empty array or
    // runs a query.
    if (memoryIds.isEmpty()) {
      return Result2.success(Map.of());
    }
    String sql = "SELECT " + selectColumns(false) + " FROM lanvivio.memory m WHERE m.memory_id = ANY (?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      // All ids go as one uuid array, so the query runs once for any count; a repeated id still
      // matches its row once and the map keeps one entry per id.
      Array ids = connection.createArrayOf("uuid", memoryIds.toArray());
      statement.setArray(1, ids);
      try (ResultSet resultSet = statement.executeQuery()) {
        Map<UUID, MemoryRecord> records = new HashMap<>();
        while (resultSet.next()) {
          Result2<MemoryRecord> record = mapRow(resultSet);
          if (record.isError()) {
            return Result2.failure(record.getError());
          }
          records.put(record.getValue().getId(), record.getValue());
        }
        return Result2.success(records);
      } finally {
        // Freed in finally so the array is released whether reading succeeds, throws or returns
        // early on a mapping error.
        ids.free();
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Maps each found memory id to (memory id, space id). */
  public static Result2<Map<UUID, UuidPair>> findPairs(Connection connection, Collection<UUID> memoryIds) {
    if (memoryIds.isEmpty()) {
      return Result2.success(Map.of());
    }
    String sql = "SELECT memory_id, space_id FROM lanvivio.memory WHERE memory_id = ANY (?)";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      Array ids = connection.createArrayOf("uuid", memoryIds.toArray());
      statement.setArray(1, ids);
      try (ResultSet resultSet = statement.executeQuery()) {
        Map<UUID, UuidPair> pairs = new HashMap<>();
        while (resultSet.next()) {
          // Only the two id columns are read, so unlike findByIds no row mapping can fail; each
          // value repeats its key as the first element.
          UUID memoryId = resultSet.getObject("memory_id", UUID.class);
          pairs.put(memoryId, new UuidPair(memoryId, resultSet.getObject("space_id", UUID.class)));
        }
        return Result2.success(pairs);
      } finally {
        ids.free();
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * One page of a space's memories, optionally narrowed by processing status and a metadata
   * filter. A null sortBy orders by created_at; an unknown one or a filter that cannot be
   * translated is invalidArgument.
   */
  public static Result2<MemoryPage> listPage(
      Connection connection,
      UUID spaceId,
      MemoryRecord.@Nullable ProcessingStatus statusFilter,
      @Nullable Expression filter,
      @Nullable String sortBy,
      boolean ascending,
      int start,
      int maxResults,
      boolean includeContent) {
    // Lower-cased with the root locale so "Created_At" is accepted and the result does not depend
    // on the default locale.
    String sortColumn = sortBy == null ? "created_at" : sortBy.toLowerCase(Locale.ROOT);
    // Only names in SORT_COLUMNS ever reach the ORDER BY field below.
    if (!SORT_COLUMNS.contains(sortColumn)) {
      return Result2.failure(ServiceError.invalidArgument("Invalid sort_by: " + sortBy));
    }
    DSLContext dsl = DSL.using(connection, SQLDialect.POSTGRES);
    SelectQuery<Record> query = dsl.selectQuery();
    // The whole column list is passed as one plain SQL field, so jOOQ emits it verbatim, alias
    // prefixes included.
    query.addSelect(DSL.field(selectColumns(includeContent)));
    // The window count is computed before OFFSET and LIMIT apply, so every returned row carries
    // the number of all matching rows.
    query.addSelect(DSL.field("count(*) OVER ()", Long.class).as("total_count"));
    // Adds FROM and every WHERE condition; the Boolean carries nothing, only an error matters.
    Result2<Boolean> filtered = addConditions(query, spaceId, statusFilter, filter);
    if (filtered.isError()) {
      return Result2.failure(filtered.getError());
    }
    var sortField = DSL.field(DSL.name(ALIAS, sortColumn));
    var idField = DSL.field(DSL.name(ALIAS, "memory_id"));
    // memory_id in the same direction breaks ties, so rows with equal sort values keep a fixed
    // order and pages neither repeat nor skip them.
    query.addOrderBy(ascending ? sortField.asc() : sortField.desc(), ascending ? idField.asc() : idField.desc());
    // jOOQ's addLimit takes the offset first, then the row count.
    query.addLimit(start, maxResults);

    try (ResultSet resultSet = query.fetchResultSet()) {
      List<MemoryRecord> items = new java.util.ArrayList<>();
      // Stays 0 when no row comes back at start 0, which is the true total for an empty result.
      long total = 0;
      while (resultSet.next()) {
        // Every row holds the same window total, so keeping the last one read is enough.
        total = resultSet.getLong("total_count");
        Result2<MemoryRecord> record = mapRow(resultSet);
        if (record.isError()) {
          return Result2.failure(record.getError());
        }
        items.add(record.getValue());
      }
      if (items.isEmpty() && start > 0) {
        // Past the last row the window count is not seen; nothing more follows anyway.
        total = start;
      }
      return Result2.success(new MemoryPage(items, total));
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    } catch (org.jooq.exception.DataAccessException ex) {
      if (ex.getCause() instanceof SQLException sqlException) {
        return SqlErrors.failed(sqlException);
      }
      return Result2.failure(ServiceError.internal("Database error: " + ex.getMessage(), ex));
    }
  }

  /**
   * Inserts a memory. FAIL_ON_CONFLICT turns an existing memory_id into alreadyExists; UPSERT
   * overwrites it (keeping created_at and created_by_id).
   */
  public static Result2<Integer> save(Connection connection, MemoryRecord record, ConflictMode conflictMode) {
    try (PreparedStatement statement = connection.prepareStatement(insertSql(conflictMode))) {
      // insertOne can fail before executing, when the record cannot be printed as JSON; that
      // failure is returned unchanged.
      Result2<Integer> saved = insertOne(statement, record);
      if (saved.isError()) {
        return saved;
      }
      // DO NOTHING makes a taken id report 0 rows instead of raising an error, and that 0 becomes
      // alreadyExists here; under UPSERT a conflict updates and counts 1.
      if (conflictMode == ConflictMode.FAIL_ON_CONFLICT && saved.getValue() == 0) {
        return Result2.failure(ServiceError.alreadyExists("Memory with ID " + record.getId() + " already exists"));
      }
      return saved;
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Inserts each memory in turn. Under FAIL_ON_CONFLICT an existing id is skipped and its list
   * position reported in conflicts; any other failure fails the call.
   */
  public static Result2<SaveAllResult> saveAll(
      Connection connection, List<MemoryRecord> records, ConflictMode conflictMode) {
    Set<Integer> conflicts = new HashSet<>();
    int saved = 0;
    // One prepared statement is reused for every record; insertOne rebinds all fourteen parameters
    // each time, so no value carries over from the previous record.
    try (PreparedStatement statement = connection.prepareStatement(insertSql(conflictMode))) {
      for (int i = 0; i < records.size(); i++) {
        Result2<Integer> one = insertOne(statement, records.get(i));
        if (one.isError()) {
          // The first error stops the loop; rows already executed on the connection are not undone
          // here, that is left to the caller's transaction.
          return Result2.failure(one.getError());
        }
        // A 0 count is the DO NOTHING path, so the index is recorded: records [a, b, c] with b
        // already stored give saved 2 and conflicts {1}.
        if (one.getValue() == 0) {
          conflicts.add(i);
        } else {
          saved++;
        }
      }
      // Set.copyOf hands back an immutable copy of the positions.
      return Result2.success(new SaveAllResult(saved, Set.copyOf(conflicts)));
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  private static String insertSql(ConflictMode conflictMode) {
    String baseSql =
        """
        INSERT INTO lanvivio.memory (
          memory_id, space_id, original_content, original_content_ref, content_type, metadata,
          chunking_config, processing_status, page_image_status, page_image_count,
          created_at, updated_at, created_by_id, updated_by_id
        ) VALUES (?, ?, ?, ?, ?, ?::jsonb, ?::jsonb, ?, ?, ?, ?, ?, ?, ?)
        """;
    return switch (conflictMode) {
      // DO NOTHING leaves the existing row untouched and reports 0 rows, which save and saveAll
      // read as a conflict.
      case FAIL_ON_CONFLICT -> baseSql + "ON CONFLICT (memory_id) DO NOTHING";
      // The update list leaves out memory_id, created_at and created_by_id, so an overwrite keeps
      // the original creation audit.
      case UPSERT ->
          baseSql
              + """
              ON CONFLICT (memory_id) DO UPDATE SET
                space_id = EXCLUDED.space_id,
                original_content = EXCLUDED.original_content,
                original_content_ref = EXCLUDED.original_content_ref,
                content_type = EXCLUDED.content_type,
                metadata = EXCLUDED.metadata,
                chunking_config = EXCLUDED.chunking_config,
                processing_status = EXCLUDED.processing_status,
                page_image_status = EXCLUDED.page_image_status,
                page_image_count = EXCLUDED.page_image_count,
                updated_at = EXCLUDED.updated_at,
                updated_by_id = EXCLUDED.updated_by_id
              """;
    };
  }

  /**
   * Parameter indexes follow the column list of insertSql; adding or moving a column there means
   * renumbering every bind here.
   */
  private static Result2<Integer> insertOne(PreparedStatement statement, MemoryRecord record)
      throws SQLException {
    statement.setObject(1, record.getId());
    statement.setObject(2, record.getSpaceId());
    statement.setBytes(3, record.getOriginalContent());
    statement.setString(4, record.getOriginalContentRef());
    statement.setString(5, record.getContentType());
    try {
      // Numbers normalized as DocumentProcessor does for the pointers' copy (Struct's 2.0 becomes
      // 2), so CAST(x AS integer) filters read them alike.
      statement.setString(6, record.metadata() == null
          ? null
          : JsonNumberNormalizer.normalize(JSON.readTree(JsonFormat.printer().print(record.metadata()))).toString());
      // Chunking config is printed from its proto form; a null config stores SQL NULL, which
      // mapRow reads back as no strategy.
      statement.setString(7, record.getChunkingConfig() == null
          ? null
          : JsonFormat.printer().print(record.getChunkingConfig().toProto()));
    } catch (InvalidProtocolBufferException | JsonProcessingException ex) {
      // Returns before executeUpdate, so nothing is written for this record.
      return Result2.failure(ServiceError.invalidArgumentWithCause("Memory cannot be written as JSON", ex));
    }
    // Statuses are stored by their database names, which mapRow turns back with
    // ProcessingStatus.fromString.
    statement.setString(8, record.getProcessingStatus().toDbName());
    statement.setString(9, record.getPageImageStatus().toDbName());
    statement.setInt(10, record.getPageImageCount());
    statement.setTimestamp(11, TimestampConverter.toSqlTimestamp(record.getTimestamps().getCreatedAt()));
    statement.setTimestamp(12, TimestampConverter.toSqlTimestamp(record.getTimestamps().getUpdatedAt()));
    statement.setObject(13, record.getTimestamps().getCreatedById());
    statement.setObject(14, record.getTimestamps().getUpdatedById());
    // The driver's row count: 1 when inserted or upserted, 0 when DO NOTHING skipped the row.
    return Result2.success(statement.executeUpdate());
  }

  /** Sets processing_status and the update audit. Returns the rows changed. */
  public static Result2<Integer> updateStatus(
      Connection connection, UUID memoryId, MemoryRecord.ProcessingStatus status, UUID updatedById) {
    String sql =
        """
        UPDATE lanvivio.memory
           SET processing_status = ?, updated_at = ?, updated_by_id = ?
         WHERE memory_id = ?
        """;
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      statement.setString(1, status.toDbName());
      // updated_at is taken from this process's clock, not from the database.
      statement.setTimestamp(2, TimestampConverter.toSqlTimestamp(Instant.now()));
      statement.setObject(3, updatedById);
      statement.setObject(4, memoryId);
      // 0 rows changed means no memory has that id.
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Returns the row count; chunks, page images and pointers go with it (ON DELETE CASCADE). */
  public static Result2<Integer> deleteById(Connection connection, UUID memoryId) {
    try (PreparedStatement statement =
        connection.prepareStatement("DELETE FROM lanvivio.memory WHERE memory_id = ?")) {
      statement.setObject(1, memoryId);
      return Result2.success(statement.executeUpdate());
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /** Deletes the given memories and returns the ids actually removed. */
  public static Result2<Set<UUID>> deleteByIds(Connection connection, Collection<UUID> memoryIds) {
    if (memoryIds.isEmpty()) {
      return Result2.success(Set.of());
    }
    // RETURNING reports each removed id, so ids that had no row are simply absent from the set.
    String sql = "DELETE FROM lanvivio.memory WHERE memory_id = ANY (?) RETURNING memory_id";
    try (PreparedStatement statement = connection.prepareStatement(sql)) {
      Array ids = connection.createArrayOf("uuid", memoryIds.toArray());
      statement.setArray(1, ids);
      try (ResultSet resultSet = statement.executeQuery()) {
        Set<UUID> deleted = new HashSet<>();
        while (resultSet.next()) {
          deleted.add(resultSet.getObject("memory_id", UUID.class));
        }
        return Result2.success(deleted);
      } finally {
        ids.free();
      }
    } catch (SQLException ex) {
      return SqlErrors.failed(ex);
    }
  }

  /**
   * Deletes a space's memories that match the status and metadata filter (each optional) and
   * returns how many were removed.
   */
  public static Result2<Integer> deleteFiltered(
      Connection connection,
      UUID spaceId,
      MemoryRecord.@Nullable ProcessingStatus statusFilter,
      @Nullable Expression filter) {
    DSLContext dsl = DSL.using(connection, SQLDialect.POSTGRES);
    // addConditions fills a SelectQuery, so the matching ids are selected with the same conditions
    // as listPage and used as an IN subquery of the delete.
    SelectQuery<Record> matching = dsl.selectQuery();
    matching.addSelect(DSL.field(DSL.name(ALIAS, "memory_id")));
    Result2<Boolean> filtered = addConditions(matching, spaceId, statusFilter, filter);
    if (filtered.isError()) {
      return Result2.failure(filtered.getError());
    }
    try {
      // With both filters null every memory of the space is deleted, since only the space
      // condition remains.
      int deleted = dsl.deleteFrom(DSL.table(DSL.name("lanvivio", "memory")))
          .where(DSL.field(DSL.name("memory_id")).in(matching))
          .execute();
      return Result2.success(deleted);
    } catch (org.jooq.exception.DataAccessException ex) {
      if (ex.getCause() instanceof SQLException sqlException) {
        return SqlErrors.failed(sqlException);
      }
      return Result2.failure(ServiceError.internal("Database error: " + ex.getMessage(), ex));
    }
  }

  /** FROM lanvivio.memory m plus the space, status and metadata-filter conditions. */
  private static Result2<Boolean> addConditions(
      SelectQuery<Record> query,
      UUID spaceId,
      MemoryRecord.@Nullable ProcessingStatus statusFilter,
      @Nullable Expression filter) {
    query.addFrom(DSL.table(DSL.name("lanvivio", "memory")).as(ALIAS));
    // The space condition is always added, so neither a page nor a filtered delete reaches another
    // space's rows.
    query.addConditions(DSL.field(DSL.name(ALIAS, "space_id"), UUID.class).eq(spaceId));
    if (statusFilter != null) {
      query.addConditions(DSL.field(DSL.name(ALIAS, "processing_status"), String.class).eq(statusFilter.toDbName()));
    }
    if (filter != null) {
      try {
        QueryBuilder builder = new QueryBuilder();
        // The filter is compiled against the metadata column of alias m; what compileFilters
        // returns is handed to toCondition to build the final condition.
        var joins = builder.compileFilters(query, ALIAS, "metadata", List.of(filter));
        query.addConditions(builder.toCondition(joins, filter));
      } catch (RuntimeException ex) {
        return Result2.failure(ServiceError.invalidArgument("Invalid filter expression: " + ex.getMessage()));
      }
    }
    return Result2.success(true);
  }

  private static Result2<MemoryRecord> mapRow(ResultSet resultSet) throws SQLException {
    Result2<UUID> id = TimestampConverter.readUuid(resultSet, "memory_id");
    if (id.isError()) {
      return Result2.failure(id.getError());
    }
    Result2<UUID> spaceId = TimestampConverter.readUuid(resultSet, "space_id");
    if (spaceId.isError()) {
      return Result2.failure(spaceId.getError());
    }
    long length = resultSet.getLong("original_content_length");
    // wasNull tells a NULL length from a real 0, so an unknown length stays null instead of
    // becoming 0.
    Long contentLength = resultSet.wasNull() ? null : length;

    Struct metadata = null;
    ChunkingStrategy chunking = null;
    try {
      String metadataJson = resultSet.getString("metadata");
      if (metadataJson != null) {
        Struct.Builder builder = Struct.newBuilder();
        // Metadata is parsed strictly, while the chunking config below ignores unknown fields, so
        // a stored config with extra fields still loads.
        JsonFormat.parser().merge(metadataJson, builder);
        metadata = builder.build();
      }
      String chunkingJson = resultSet.getString("chunking_config");
      if (chunkingJson != null) {
        Common.ChunkingConfig.Builder builder = Common.ChunkingConfig.newBuilder();
        JsonFormat.parser().ignoringUnknownFields().merge(chunkingJson, builder);
        chunking = ChunkingStrategy.fromProto(builder.build());
      }
    } catch (InvalidProtocolBufferException ex) {
      // Unreadable stored JSON is internal, unlike the invalidArgument used on write, because the
      // bad value is already in the table.
      return Result2.failure(ServiceError.internal("Stored memory JSON cannot be read", ex));
    }

    // Each audit column is checked in turn and the first one that fails to read ends the mapping.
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
    // original_content is null whenever selectColumns left it out, so callers of the no-content
    // reads must not treat null as empty content.
    return Result2.success(new MemoryRecord(
        id.getValue(),
        spaceId.getValue(),
        resultSet.getBytes("original_content"),
        contentLength,
        resultSet.getBytes("original_content_sha256"),
        resultSet.getString("original_content_ref"),
        resultSet.getString("content_type"),
        metadata,
        chunking,
        MemoryRecord.ProcessingStatus.fromString(resultSet.getString("processing_status")),
        MemoryRecord.ProcessingStatus.fromString(resultSet.getString("page_image_status")),
        resultSet.getInt("page_image_count"),
        new AuditInfo(createdAt.getValue(), updatedAt.getValue(), createdById.getValue(),
            updatedById.getValue())));
  }
}
