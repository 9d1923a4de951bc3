/*
 * Reads, upserts and deletes rows of lanvivio.dense_chunk_pointer, and ranks those rows by vector
 * distance to a query vector. Key lookups, writes and deletes use plain JDBC and map rows through
 * mapRow. The three search methods build jOOQ queries; the two ranked searches map rows through
 * mapJooqRecord, and scoreChunks returns only scores. Every method returns a Result2 instead of
 * throwing for database errors. The spaced search changes HNSW scan settings on the caller's
 * connection before querying and resets them in a finally block, so that connection state is only
 * altered for the duration of one call.
 */
package com.lanvivio.store;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.hits.SpaceFilter;
import com.lanvivio.retrieval.query.QueryBuilder;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.jdbc.binding.PgTypes;
import com.lanvivio.vector.DenseFloat32Vector;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.DSLContext;
import org.jooq.Param;
import org.jooq.Record3;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.SelectLimitPercentStep;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Dense chunk pointers store operations.
 */
public final class DenseChunkPointers {

  /** Lookup key for (embedderId, chunkId) tuples. */
  public record ChunkKey(UUID embedderId, UUID chunkId) {}

  /**
   * Private constructor so the class cannot be instantiated; every member is static and works only
   * on the connection passed in.
   */
  private DenseChunkPointers() {
  }

  /**
   * Returns an empty Optional when no row matches. The query has no ORDER BY, so if more than one
   * row carries this pointer_id, the database decides which one is mapped and the rest are
   * ignored.
   */
  public static Result2<Optional<ResourceRecord>> findByPointerId(Connection conn, UUID pointerId) {
    String sql = """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.dense_chunk_pointer
         WHERE pointer_id = ?
        """;

    // Try-with-resources closes the statement and result set on every path, including the early
    // failure return from mapping.
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setObject(1, pointerId);
      try (ResultSet rs = ps.executeQuery()) {
        if (rs.next()) {
          // A row that fails to map turns the whole lookup into a failure rather than an empty
          // result.
          Result2<ResourceRecord> mapResult = mapRow(rs);
          if (mapResult.isFailure()) {
            return Result2.failure(mapResult.error());
          }
          return Result2.success(Optional.of(mapResult.value()));
        }
        return Result2.success(Optional.empty());
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Collects every row for the chunk in driver order. The first row that fails to map aborts the
   * call and discards rows already mapped; no match yields an empty immutable list.
   */
  public static Result2<List<ResourceRecord>> findByChunkId(Connection conn, UUID chunkId) {
    String sql = """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.dense_chunk_pointer
         WHERE chunk_id = ?
        """;

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setObject(1, chunkId);
      try (ResultSet rs = ps.executeQuery()) {
        List<ResourceRecord> pointers = new ArrayList<>();
        while (rs.next()) {
          Result2<ResourceRecord> mapResult = mapRow(rs);
          if (mapResult.isFailure()) {
            return Result2.failure(mapResult.error());
          }
          pointers.add(mapResult.value());
        }
        return Result2.success(ImmutableList.copyOf(pointers));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Same shape as findByChunkId but filtered on embedder_id, so it can return many rows across
   * spaces and chunks; one bad row fails the whole call.
   */
  public static Result2<List<ResourceRecord>> findByEmbedderId(Connection conn, UUID embedderId) {
    String sql = """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.dense_chunk_pointer
         WHERE embedder_id = ?
        """;

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setObject(1, embedderId);
      try (ResultSet rs = ps.executeQuery()) {
        List<ResourceRecord> pointers = new ArrayList<>();
        while (rs.next()) {
          Result2<ResourceRecord> mapResult = mapRow(rs);
          if (mapResult.isFailure()) {
            return Result2.failure(mapResult.error());
          }
          pointers.add(mapResult.value());
        }
        return Result2.success(ImmutableList.copyOf(pointers));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /** Vector similarity search for a specific embedder using the configured distance metric. */
  @SuppressWarnings("deprecation")
  public static Result2<List<ScanTuning>> vectorSearch(
      Connection conn,
      DenseFloat32Vector queryVector,
      UUID embedderId,
      DistanceMetric metric,
      int limit) {

    // The jOOQ context wraps the caller's connection; it runs statements on that connection and
    // leaves its lifecycle to the caller.
    DSLContext dsl = DSL.using(conn, SQLDialect.POSTGRES);

    org.jooq.Field<DenseFloat32Vector> embeddingVectorField = DSL.field(
        DSL.name("dcp", "embedding_vector"),
        PgTypes.VECTOR);

    // The metric's operator text is spliced directly into the SQL template, while the query vector
    // is sent as a bound parameter typed with PgTypes.VECTOR.
    String operator = metric.getOperator();
    Param<DenseFloat32Vector> queryParam = DSL.val(queryVector, PgTypes.VECTOR);

    // Calculate distance using the configured metric
    org.jooq.Field<Double> relevanceScore = DSL.field(
        "{0} " + operator + " {1}",
        Double.class,
        embeddingVectorField,
        queryParam);

    // Selects the same ten columns the JDBC lookups read, plus the distance aliased as
    // relevance_score. Rows are ordered ascending by the distance expression, so the lowest values
    // come first, and limit caps how many are returned.
    SelectLimitPercentStep<?> query = dsl.select(
            DSL.field(DSL.name("dcp", "pointer_id"), UUID.class),
            DSL.field(DSL.name("dcp", "embedder_id"), UUID.class),
            DSL.field(DSL.name("dcp", "space_id"), UUID.class),
            DSL.field(DSL.name("dcp", "chunk_id"), UUID.class),
            embeddingVectorField.as("embedding_vector"),
            DSL.field(DSL.name("dcp", "metadata")),
            DSL.field(DSL.name("dcp", "created_at"), Timestamp.class),
            DSL.field(DSL.name("dcp", "updated_at"), Timestamp.class),
            DSL.field(DSL.name("dcp", "created_by_id"), UUID.class),
            DSL.field(DSL.name("dcp", "updated_by_id"), UUID.class),
            relevanceScore.as("relevance_score"))
        .from(DSL.table(DSL.name("dense_chunk_pointer")).as("dcp"))
        .where(DSL.field(DSL.name("dcp", "embedder_id"), UUID.class).eq(DSL.val(embedderId)))
        .orderBy(relevanceScore)
        .limit(limit);

    try {
      List<ScanTuning> resultList = new ArrayList<>();
      // fetch runs the query; mapJooqRecord reads columns by their unqualified aliases, which is
      // why each selected field above keeps its plain column name.
      for (org.jooq.Record record : query.fetch()) {
        // Unboxing to a primitive double throws if the score is SQL NULL; that exception is caught
        // below and returned as a failure.
        double score = record.get("relevance_score", Double.class);
        Result2<ResourceRecord> pointerResult = mapJooqRecord(record);

        if (pointerResult.isFailure()) {
          return Result2.failure(pointerResult.error());
        }

        resultList.add(new ScanTuning(score, pointerResult.value()));
      }

      return Result2.success(ImmutableList.copyOf(resultList));
    } catch (Exception e) {
      // Every exception, including jOOQ's DataAccessException, becomes a failure through
      // fromException rather than SqlErrors, unlike scoreChunks.
      return Result2.fromException(e);
    }
  }

  /** Vector similarity search for multiple spaces with custom HNSW tuning parameters. */
  @SuppressWarnings("deprecation")
  public static Result2<List<ScanTuning>> vectorSearchWithSpacesAndTuning(
      Connection conn,
      DenseFloat32Vector queryVector,
      UUID embedderId,
      List<SpaceFilter> spaceFilters,
      DistanceMetric metric,
      @Nullable HnswScanOptions tuning,
      int limit) {

    // With no spaces the OR chain below would stay a false condition and match nothing; returning
    // early also leaves the connection's scan settings untouched.
    if (spaceFilters.isEmpty()) {
      return Result2.success(ImmutableList.of());
    }

    // A null tuning argument means the defaults, the same settings vectorSearchWithSpaces passes
    // explicitly.
    HnswScanOptions actualTuning = tuning != null ? tuning : HnswScanOptions.defaults();
    boolean gucsApplied = false;
    try {
      // Marked before applying so a partial application is still reset afterwards
      gucsApplied = true;
      // If applying the settings throws, only a warning is logged and the search still runs with
      // whatever settings the connection already had.
      HnswScanSettings.applyScanSettings(conn, actualTuning);
    } catch (SQLException e) {
      Logger.warn(e, "DenseChunkPointers.vectorSearchWithSpaces() Failed to set vector search GUCs");
    }

    DSLContext dsl = DSL.using(conn, SQLDialect.POSTGRES);

    org.jooq.Field<DenseFloat32Vector> embeddingVectorField = DSL.field(
        DSL.name("dcp", "embedding_vector"),
        PgTypes.VECTOR);

    String operator = metric.getOperator();
    Param<DenseFloat32Vector> queryParam = DSL.val(queryVector, PgTypes.VECTOR);

    org.jooq.Field<Double> relevanceScore = DSL.field(
        "{0} " + operator + " {1}",
        Double.class,
        embeddingVectorField,
        queryParam);

    // A mutable select query is built step by step because compileFilters is handed the query
    // object itself along with the table alias and JSON column.
    var query = dsl.selectQuery();
    query.addFrom(DSL.table(DSL.name("dense_chunk_pointer")).as("dcp"));
    query.addSelect(
        DSL.field(DSL.name("dcp", "pointer_id"), UUID.class),
        DSL.field(DSL.name("dcp", "embedder_id"), UUID.class),
        DSL.field(DSL.name("dcp", "space_id"), UUID.class),
        DSL.field(DSL.name("dcp", "chunk_id"), UUID.class),
        embeddingVectorField.as("embedding_vector"),
        DSL.field(DSL.name("dcp", "metadata")),
        DSL.field(DSL.name("dcp", "created_at"), Timestamp.class),
        DSL.field(DSL.name("dcp", "updated_at"), Timestamp.class),
        DSL.field(DSL.name("dcp", "created_by_id"), UUID.class),
        DSL.field(DSL.name("dcp", "updated_by_id"), UUID.class),
        relevanceScore.as("relevance_score"));
    query.addOrderBy(relevanceScore);
    query.addLimit(limit);

    org.jooq.Field<UUID> embedderField = DSL.field(DSL.name("dcp", "embedder_id"), UUID.class);
    org.jooq.Field<UUID> spaceIdField = DSL.field(DSL.name("dcp", "space_id"), UUID.class);

    // addConditions joins conditions with AND, so the final WHERE is embedder_id = X AND (the
    // space disjunction added below).
    query.addConditions(embedderField.eq(embedderId));

    QueryBuilder queryBuilder = new QueryBuilder();
    // Every present filter expression from every space is compiled in one pass against
    // dcp.metadata; spaces without a filter contribute nothing, since their empty Optional streams
    // to no elements.
    QueryBuilder.CompiledFilters compiledFilters =
        queryBuilder.compileFilters(query, "dcp", "metadata",
            spaceFilters.stream()
                .flatMap(sf -> sf.filter().stream())
                .toList());

    // Starts from false and ORs one clause per space, so a row matches if it lies in any listed
    // space and passes that space's own filter. Example: space A with filter f and space B without
    // gives false OR (space_id = A AND f) OR (space_id = B).
    Condition spaceCondition = DSL.falseCondition();
    for (SpaceFilter spaceFilter : spaceFilters) {
      Condition spaceCond = spaceIdField.eq(spaceFilter.spaceId());
      if (spaceFilter.filter().isPresent()) {
        Expression filterExpr = spaceFilter.filter().get();
        Condition filterCond = queryBuilder.toCondition(compiledFilters, filterExpr);
        spaceCond = spaceCond.and(filterCond);
      }
      spaceCondition = spaceCondition.or(spaceCond);
    }

    // The space disjunction is added as one condition, keeping its ORs grouped beneath the
    // embedder equality.
    query.addConditions(spaceCondition);

    try {
      Logger.debug("DenseChunkPointers.vectorSearchWithSpaces() Executing vector search query (embedderId={}, spaces={}, limit={})",
          embedderId, spaceFilters.size(), limit);
      // The SQL is rendered for the debug log; the query vector appears there as a bind
      // placeholder.
      Logger.debug("DenseChunkPointers.vectorSearchWithSpaces() SQL: {}", query.getSQL());

      // Wall-clock timing, used only for the completion log line.
      long startTime = System.currentTimeMillis();

      List<ScanTuning> resultList = new ArrayList<>();
      Logger.debug("DenseChunkPointers.vectorSearchWithSpaces() Calling q.fetch()...");
      for (org.jooq.Record record : query.fetch()) {
        double score = record.get("relevance_score", Double.class);
        Result2<ResourceRecord> pointerResult = mapJooqRecord(record);

        if (pointerResult.isFailure()) {
          return Result2.failure(pointerResult.error());
        }

        resultList.add(new ScanTuning(score, pointerResult.value()));
      }

      long elapsedMs = System.currentTimeMillis() - startTime;
      Logger.debug("DenseChunkPointers.vectorSearchWithSpaces() Query completed in {}ms, found {} results",
          elapsedMs, resultList.size());

      return Result2.success(ImmutableList.copyOf(resultList));
    } catch (Exception e) {
      // Logs the failure before converting it, so the error is recorded even if the caller
      // discards the Result2.
      Logger.error(e, "DenseChunkPointers.vectorSearchWithSpaces() Query failed: {}", e.getMessage());
      return Result2.fromException(e);
    } finally {
      // Runs after success, after a mapping failure's early return and after an exception. Because
      // the flag is set before the apply call, the reset also runs when applying threw partway.
      if (gucsApplied) {
        try {
          HnswScanSettings.resetScanSettings(conn);
        } catch (SQLException e) {
          Logger.warn(e, "DenseChunkPointers.vectorSearchWithSpaces() Failed to reset vector search GUCs");
        }
      }
    }
  }

  /** Vector similarity search for multiple spaces with optional filters. */
  public static Result2<List<ScanTuning>> vectorSearchWithSpaces(
      Connection conn,
      DenseFloat32Vector queryVector,
      UUID embedderId,
      List<SpaceFilter> spaceFilters,
      DistanceMetric metric,
      int limit) {

    // Delegates with explicit default tuning, so this search also applies and resets scan settings
    // on the connection.
    return vectorSearchWithSpacesAndTuning(conn, queryVector, embedderId, spaceFilters, metric,
        HnswScanOptions.defaults(), limit);
  }

  /**
   * Returns a map of (embedderId, chunkId) to similarity score for the candidate chunk IDs.
   */
  @SuppressWarnings("deprecation")
  public static Result2<Map<ChunkKey, Double>> scoreChunks(
      Connection conn,
      Map<UUID, DenseFloat32Vector> embedderIdToQuery,
      Map<UUID, Collection<UUID>> embedderIdToChunkIds,
      Collection<UUID> spaceIds,
      DistanceMetric metric) {

    // Nothing to score when no chunks or no spaces are given; the database is not contacted.
    if (embedderIdToChunkIds.isEmpty() || spaceIds.isEmpty()) {
      return Result2.success(Map.of());
    }

    // Returns early unless at least one embedder has both a non-empty chunk list and a query
    // vector. These are the same conditions the loop below uses to skip an entry.
    boolean hasQuery = embedderIdToChunkIds.entrySet().stream()
        .anyMatch(e -> !e.getValue().isEmpty() && embedderIdToQuery.containsKey(e.getKey()));
    if (!hasQuery) {
      return Result2.success(Map.of());
    }

    DSLContext ctx = DSL.using(conn, SQLDialect.POSTGRES);
    // Unlike the two ranked searches, this table name is qualified with the lanvivio schema.
    var table = DSL.table(DSL.name("lanvivio", "dense_chunk_pointer")).as("dcp");
    org.jooq.Field<UUID> chunkIdField = DSL.field(DSL.name("dcp", "chunk_id"), UUID.class);
    org.jooq.Field<UUID> embedderField = DSL.field(DSL.name("dcp", "embedder_id"), UUID.class);
    org.jooq.Field<UUID> spaceIdField = DSL.field(DSL.name("dcp", "space_id"), UUID.class);
    org.jooq.Field<DenseFloat32Vector> embeddingVectorField = DSL.field(DSL.name("dcp", "embedding_vector"), PgTypes.VECTOR);

    List<Select<Record3<UUID, UUID, Double>>> selects = new ArrayList<>();
    for (var entry : embedderIdToChunkIds.entrySet()) {
      UUID embedderId = entry.getKey();
      Collection<UUID> chunkIds = entry.getValue();
      if (chunkIds.isEmpty()) {
        continue;
      }

      DenseFloat32Vector queryVector = embedderIdToQuery.get(embedderId);
      if (queryVector == null) {
        continue;
      }

      Param<DenseFloat32Vector> queryParam = DSL.val(queryVector, PgTypes.VECTOR);
      // Each score is aliased as score, so every unioned SELECT has the same three columns:
      // chunk_id, embedder_id and score.
      org.jooq.Field<Double> relevanceScore = DSL.field(
          "{0} " + metric.getOperator() + " {1}",
          Double.class,
          embeddingVectorField,
          queryParam).as("score");

      // One SELECT per embedder, restricted to that embedder, to its candidate chunk ids and to
      // any of the given spaces, each compared with that embedder's own query vector.
      Select<Record3<UUID, UUID, Double>> select = ctx.select(chunkIdField.as("chunk_id"),
              embedderField.as("embedder_id"),
              relevanceScore)
          .from(table)
          .where(embedderField.eq(embedderId))
          .and(chunkIdField.in(chunkIds))
          .and(spaceIdField.in(spaceIds));
      selects.add(select);
    }

    if (selects.isEmpty()) {
      return Result2.success(Map.of());
    }

    try {
      // Chains the per-embedder selects with UNION ALL, which keeps duplicates. Example: three
      // embedders give s0 UNION ALL s1 UNION ALL s2 as a single statement.
      Select<Record3<UUID, UUID, Double>> combined = selects.get(0);
      for (int i = 1; i < selects.size(); i++) {
        combined = combined.unionAll(selects.get(i));
      }

      // Keyed by (embedder, chunk). If a chunk has pointers in several of the listed spaces, each
      // row overwrites the previous score, and which one survives depends on row order.
      Map<ChunkKey, Double> results = new HashMap<>();
      for (Record3<UUID, UUID, Double> row : combined.fetch()) {
        UUID chunkId = row.value1();
        UUID embedderId = row.value2();
        Double score = row.value3();
        // Rows with any NULL column are skipped, so the map contains only complete scores.
        if (chunkId != null && embedderId != null && score != null) {
          results.put(new ChunkKey(embedderId, chunkId), score);
        }
      }
      return Result2.success(results);
    } catch (DataAccessException e) {
      SQLException sqlException = findSqlCause(e);
      if (sqlException != null) {
        return SqlErrors.failed(sqlException);
      }
      return Result2.fromException(e);
    }
  }

  @SuppressWarnings("null")
  public static Result2<Integer> insertAll(Connection conn, @Nullable ResourceRecord... pointers) {
    // A null or empty array inserts nothing and reports 0. List.of rejects null elements, so a
    // null entry inside the array throws instead of being skipped.
    if (pointers == null || pointers.length == 0) {
      return Result2.success(0);
    }
    return insertBatch(conn, List.of(pointers));
  }

  @SuppressWarnings("null")
  public static Result2<Integer> insertBatch(Connection conn, @Nullable Iterable<ResourceRecord> pointers) {
    if (pointers == null) {
      return Result2.success(0);
    }

    List<ResourceRecord> pointerList = new ArrayList<>();
    for (ResourceRecord pointer : pointers) {
      pointerList.add(pointer);
    }

    if (pointerList.isEmpty()) {
      return Result2.success(0);
    }

    // Upsert keyed on (embedder_id, space_id, pointer_id). On conflict the chunk, vector, metadata
    // and update audit fields are replaced, while created_at and created_by_id keep their stored
    // values.
    String sql = """
        INSERT INTO lanvivio.dense_chunk_pointer
               (pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
                created_at, updated_at, created_by_id, updated_by_id)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        ON CONFLICT (embedder_id, space_id, pointer_id)
        DO UPDATE SET chunk_id = excluded.chunk_id,
                      embedding_vector = excluded.embedding_vector,
                      metadata = excluded.metadata,
                      updated_at = excluded.updated_at,
                      updated_by_id = excluded.updated_by_id
        """;

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      int count = 0;
      for (ResourceRecord p : pointerList) {
        ps.setObject(1, p.getPointerId());
        ps.setObject(2, p.getEmbedderId());
        ps.setObject(3, p.getSpaceId());
        ps.setObject(4, p.getChunkId());

        // A conversion error returns before executeBatch, so none of the rows added to the batch
        // so far are sent; the statement is closed by try-with-resources.
        ServiceError vecResult = TimestampConverter.setVector(ps, 5, p.getVector());
        if (!vecResult.isOk()) {
          return Result2.failure(vecResult);
        }

        ServiceError metaResult = TimestampConverter.setJsonb(ps, 6, p.metadata());
        if (!metaResult.isOk()) {
          return Result2.failure(metaResult);
        }

        // Audit timestamps must be present: Timestamp.from needs a non-null Instant, and only
        // SQLException is caught here.
        ps.setObject(7, java.sql.Timestamp.from(p.getAudit().getCreatedAt()));
        ps.setObject(8, java.sql.Timestamp.from(p.getAudit().getUpdatedAt()));
        ps.setObject(9, p.getAudit().getCreatedById());
        ps.setObject(10, p.getAudit().getUpdatedById());
        ps.addBatch();
        count++;
      }

      if (count == 0) {
        return Result2.success(0);
      }

      // Sums the per-row counts. SUCCESS_NO_INFO counts as one row and other negative codes count
      // as zero. Example: counts [1, SUCCESS_NO_INFO, 1] give 3.
      int[] updateCounts = ps.executeBatch();
      int total = 0;
      for (int uc : updateCounts) {
        if (uc == Statement.SUCCESS_NO_INFO) {
          total++;
        } else if (uc >= 0) {
          total += uc;
        }
      }
      return Result2.success(total);
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Returns the number of rows deleted, 0 when none match. Every row with this pointer_id is
   * removed, whatever its embedder or space.
   */
  public static Result2<Integer> deleteByPointerId(Connection conn, UUID pointerId) {
    String sql = "DELETE FROM lanvivio.dense_chunk_pointer WHERE pointer_id = ?";

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setObject(1, pointerId);
      return Result2.success(ps.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Removes every pointer to the chunk across all embedders and spaces, returning how many rows
   * went.
   */
  public static Result2<Integer> deleteByChunkId(Connection conn, UUID chunkId) {
    String sql = "DELETE FROM lanvivio.dense_chunk_pointer WHERE chunk_id = ?";

    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setObject(1, chunkId);
      return Result2.success(ps.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Reads each column by name through TimestampConverter and stops at the first field that fails,
   * returning that field's error. NumberFormatException is the only exception caught here.
   */
  private static Result2<ResourceRecord> mapRow(ResultSet rs) {
    try {
      Result2<UUID> pointerIdResult = (Result2<UUID>) TimestampConverter.getUuid(rs, "pointer_id");
      if (pointerIdResult.isFailure()) {
        return Result2.failure(pointerIdResult.error());
      }

      Result2<UUID> embedderIdResult = (Result2<UUID>) TimestampConverter.getUuid(rs, "embedder_id");
      if (embedderIdResult.isFailure()) {
        return Result2.failure(embedderIdResult.error());
      }

      Result2<UUID> spaceIdResult = (Result2<UUID>) TimestampConverter.getUuid(rs, "space_id");
      if (spaceIdResult.isFailure()) {
        return Result2.failure(spaceIdResult.error());
      }

      Result2<UUID> chunkIdResult = (Result2<UUID>) TimestampConverter.getUuid(rs, "chunk_id");
      if (chunkIdResult.isFailure()) {
        return Result2.failure(chunkIdResult.error());
      }

      Result2<Instant> createdAtResult = (Result2<Instant>) TimestampConverter.getInstant(rs, "created_at");
      if (createdAtResult.isFailure()) {
        return Result2.failure(createdAtResult.error());
      }

      Result2<Instant> updatedAtResult = (Result2<Instant>) TimestampConverter.getInstant(rs, "updated_at");
      if (updatedAtResult.isFailure()) {
        return Result2.failure(updatedAtResult.error());
      }

      Result2<UUID> createdByIdResult = (Result2<UUID>) TimestampConverter.getUuid(rs, "created_by_id");
      if (createdByIdResult.isFailure()) {
        return Result2.failure(createdByIdResult.error());
      }

      Result2<UUID> updatedByIdResult = (Result2<UUID>) TimestampConverter.getUuid(rs, "updated_by_id");
      if (updatedByIdResult.isFailure()) {
        return Result2.failure(updatedByIdResult.error());
      }

      @SuppressWarnings("unchecked")
      Result2<DenseFloat32Vector> vectorResult = (Result2<DenseFloat32Vector>)
          (Result2<?>) TimestampConverter.getVector(rs, "embedding_vector");
      if (vectorResult.isFailure()) {
        return Result2.failure(vectorResult.error());
      }
      DenseFloat32Vector vector = vectorResult.value();

      Result2<Optional<JsonNode>> metadataResult = (Result2<Optional<JsonNode>>)
          (Result2<?>) TimestampConverter.getOptionalJson(rs, "metadata");
      if (metadataResult.isFailure()) {
        return Result2.failure(metadataResult.error());
      }

      // Absent metadata is stored as null in the record rather than as an empty Optional.
      return Result2.success(new ResourceRecord(
          pointerIdResult.value(),
          embedderIdResult.value(),
          spaceIdResult.value(),
          chunkIdResult.value(),
          vector,
          metadataResult.value().orElse(null),
          new AuditInfo(createdAtResult.value(), updatedAtResult.value(),
              createdByIdResult.value(), updatedByIdResult.value())));
    } catch (NumberFormatException e) {
      return Result2.fromException(e);
    }
  }

  @SuppressWarnings("unchecked")
  private static Result2<ResourceRecord> mapJooqRecord(org.jooq.Record record) {
    try {
      UUID pointerId = record.get("pointer_id", UUID.class);
      UUID embedderId = record.get("embedder_id", UUID.class);
      UUID spaceId = record.get("space_id", UUID.class);
      UUID chunkId = record.get("chunk_id", UUID.class);

      DenseFloat32Vector vector = record.get("embedding_vector", DenseFloat32Vector.class);

      Instant createdAt = record.get("created_at", java.sql.Timestamp.class).toInstant();
      Instant updatedAt = record.get("updated_at", java.sql.Timestamp.class).toInstant();
      UUID createdById = record.get("created_by_id", UUID.class);
      UUID updatedById = record.get("updated_by_id", UUID.class);

      Result2<Optional<JsonNode>> metadataResult = TimestampConverter.getRecordJson(record, "metadata");
      if (metadataResult.isFailure()) {
        return Result2.failure(metadataResult.error());
      }

      return Result2.success(new ResourceRecord(
          pointerId,
          embedderId,
          spaceId,
          chunkId,
          vector,
          metadataResult.value().orElse(null),
          new AuditInfo(createdAt, updatedAt, createdById, updatedById)));
    } catch (Exception e) {
      return Result2.fromException(e);
    }
  }

  /**
   * Walks the cause chain from the given throwable outward and returns the first SQLException
   * found, or null when the chain ends without one.
   */
  private static @Nullable SQLException findSqlCause(Throwable throwable) {
    Throwable current = throwable;
    while (current != null) {
      if (current instanceof SQLException sqlException) {
        return sqlException;
      }
      current = current.getCause();
    }
    return null;
  }
}
