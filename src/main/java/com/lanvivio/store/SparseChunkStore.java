/*
 * Reads, searches, scores, upserts and deletes rows of lanvivio.sparse_chunk_pointer over a JDBC
 * connection supplied by the caller, and reports SQL failures as Result2 values instead of
 * throwing them. Plain lookups, writes and searchByEmbedder use hand-written prepared statements
 * and decode each row through readRow. The two multi-criteria operations build their queries with
 * jOOQ; vectorSearchWithSpaces decodes its records through mapRow. The search methods score rows
 * with the metric's SQL operator, order ascending by that score and cap the result at topN.
 * vectorSearchWithSpaces changes HNSW scan settings on the connection for the length of the call
 * and resets them in a finally block.
 */
package com.lanvivio.store;

import com.lanvivio.result.Result2;
import com.lanvivio.vector.SparseFloat32Vector;
import com.lanvivio.retrieval.query.QueryBuilder;
import com.lanvivio.retrieval.hits.SpaceFilter;
import com.lanvivio.convert2.SqlErrors;
import com.lanvivio.convert2.TimestampConverter;
import com.lanvivio.jdbc.binding.PgTypes;
import com.google.common.collect.ImmutableList;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jooq.Condition;
import org.jooq.Record3;
import org.jooq.SQLDialect;
import org.jooq.Select;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * JDBC data access for {@code lanvivio.sparse_chunk_pointer} rows that back sparse memory chunks.
 */
public final class SparseChunkStore {

  /**
   * Every member is static, and the private constructor blocks instantiation.
   */
  private SparseChunkStore() {}

  /** Key of a sparse chunk score: the embedder id and the chunk id. */
  public record SparseScoreKey(UUID embedderId, UUID chunkId) {}

  /**
   * Decodes one record from vectorSearchWithSpaces into a Hit, looking columns up by their
   * unqualified names. Any exception becomes a failed Result2 instead of propagating. A metadata
   * decode error is returned unchanged, and empty metadata becomes a null payload.
   */
  private static Result2<Hit> mapRow(org.jooq.Record rec) {
    try {
      var ptrId = rec.get("pointer_id", UUID.class);
      var embedderId = rec.get("embedder_id", UUID.class);
      var spaceId = rec.get("space_id", UUID.class);
      var chunkId = rec.get("chunk_id", UUID.class);
      var embedding = rec.get("embedding_vector", SparseFloat32Vector.class);
      // A null created_at or updated_at makes toInstant throw a NullPointerException, which the
      // catch below turns into a failed result.
      var createdAt = rec.get("created_at", java.sql.Timestamp.class).toInstant();
      var updatedAt = rec.get("updated_at", java.sql.Timestamp.class).toInstant();
      var createdById = rec.get("created_by_id", UUID.class);
      var updatedById = rec.get("updated_by_id", UUID.class);
      var metadataResult = TimestampConverter.readJsonFromRecord(rec, "metadata");
      if (metadataResult.isError()) return Result2.error(metadataResult.getError());
      return Result2.ok(
          new Hit(
              ptrId,
              embedderId,
              spaceId,
              chunkId,
              embedding,
              metadataResult.getValue().orElse(null),
              new AuditInfo(createdAt, updatedAt, createdById, updatedById)));
    } catch (Exception e) {
      return Result2.fromException(e);
    }
  }

  /**
   * Find a sparse pointer by primary key.
   *
   * @param sqlConnection JDBC connection
   * @param ptrId pointer id
   * @return sparse pointer if present
   */
  public static Result2<Optional<Hit>> findById(Connection sqlConnection, UUID ptrId) {
    // Only the first matching row is read; any further rows with the same pointer_id are ignored.
    final String sql =
        """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.sparse_chunk_pointer
         WHERE pointer_id = ?
        """;
    // Try-with-resources closes the statement and result set on every path, and SQLException is
    // mapped through SqlErrors.failed like the other JDBC methods.
    try (var ps = sqlConnection.prepareStatement(sql)) {
      ps.setObject(1, ptrId);
      try (var rs = ps.executeQuery()) {
        if (rs.next()) {
          // A row that fails to decode aborts the lookup with that row's error.
          var rowResult = readRow(rs);
          if (rowResult.isError()) return Result2.error(rowResult.getError());
          return Result2.ok(Optional.of(rowResult.getValue()));
        }
        // No match is a success holding an empty Optional, not an error.
        return Result2.ok(Optional.empty());
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * List sparse pointers for a memory chunk.
   *
   * @param sqlConnection JDBC connection
   * @param chunkId memory chunk id
   * @return sparse pointers matching the chunk id
   */
  public static Result2<List<Hit>> listByChunkId(Connection sqlConnection, UUID chunkId) {
    final String sql =
        """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.sparse_chunk_pointer
         WHERE chunk_id = ?
        """;
    // The query has no ORDER BY, so row order is whatever the database returns.
    try (var ps = sqlConnection.prepareStatement(sql)) {
      ps.setObject(1, chunkId);
      try (var rs = ps.executeQuery()) {
        var rows = new ArrayList<Hit>();
        while (rs.next()) {
          var rowResult = readRow(rs);
          // The first row that fails to decode discards the rows collected so far and returns its
          // error.
          if (rowResult.isError()) return Result2.error(rowResult.getError());
          rows.add(rowResult.getValue());
        }
        // An immutable copy is returned; no match yields an empty list, not an error.
        return Result2.ok(ImmutableList.copyOf(rows));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * List sparse pointers for an embedder.
   *
   * @param sqlConnection JDBC connection
   * @param embedderId embedder id
   * @return sparse pointers for the embedder
   */
  public static Result2<List<Hit>> listByEmbedderId(Connection sqlConnection, UUID embedderId) {
    final String sql =
        """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id
          FROM lanvivio.sparse_chunk_pointer
         WHERE embedder_id = ?
        """;
    // Same read loop as listByChunkId, filtered on embedder_id instead of chunk_id.
    try (var ps = sqlConnection.prepareStatement(sql)) {
      ps.setObject(1, embedderId);
      try (var rs = ps.executeQuery()) {
        var rows = new ArrayList<Hit>();
        while (rs.next()) {
          var rowResult = readRow(rs);
          if (rowResult.isError()) return Result2.error(rowResult.getError());
          rows.add(rowResult.getValue());
        }
        return Result2.ok(ImmutableList.copyOf(rows));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Search sparse pointer embeddings by an embedder id.
   *
   * @param sqlConnection JDBC connection
   * @param queryEmbedding query embedding vector
   * @param embedderId embedder id
   * @param metric distance metric
   * @param topN limit
   * @return scored sparse pointer list
   */
  public static Result2<List<ScoredHit>> searchByEmbedder(
      Connection sqlConnection,
      SparseFloat32Vector queryEmbedding,
      UUID embedderId,
      DistanceMetric metric,
      int topN) {
    // The metric operator is spliced into the SQL text twice, once for the score and once for
    // ORDER BY, because operators cannot be bound as parameters. The placeholders are: 1 the query
    // vector for the score, 2 the embedder id, 3 the query vector again for ordering, 4 the limit.
    // With topN 5, at most the five rows with the smallest operator values come back.
    final String sql =
        """
        SELECT pointer_id, embedder_id, space_id, chunk_id, embedding_vector, metadata,
               created_at, updated_at, created_by_id, updated_by_id,
               embedding_vector %s ? AS relevance_score
          FROM lanvivio.sparse_chunk_pointer
         WHERE embedder_id = ?
         ORDER BY embedding_vector %s ?
         LIMIT ?
        """
            .formatted(metric.getOperator(), metric.getOperator());

    try (var ps = sqlConnection.prepareStatement(sql)) {
      var bindResult = TimestampConverter.bindVector(ps, 1, queryEmbedding);
      // A failed vector bind returns before the query runs.
      if (!bindResult.isOk()) return Result2.error(bindResult);
      ps.setObject(2, embedderId);
      bindResult = TimestampConverter.bindVector(ps, 3, queryEmbedding);
      if (!bindResult.isOk()) return Result2.error(bindResult);
      ps.setInt(4, topN);
      try (var rs = ps.executeQuery()) {
        var rows = new ArrayList<ScoredHit>();
        while (rs.next()) {
          var rowResult = readRow(rs);
          if (rowResult.isError()) return Result2.error(rowResult.getError());
          // The score comes from the same result-set row after readRow has decoded the pointer
          // columns.
          var score = rs.getDouble("relevance_score");
          rows.add(new ScoredHit(score, rowResult.getValue()));
        }
        return Result2.ok(ImmutableList.copyOf(rows));
      }
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Search sparse pointer embeddings across spaces, with optional per-space metadata filters.
   *
   * @param sqlConnection JDBC connection
   * @param queryEmbedding embedding vector
   * @param embedderId embedder id
   * @param spaceFilters space filter list
   * @param metric distance metric
   * @param scanOptions scan options for HNSW settings
   * @param topN limit
   * @return scored sparse pointers
   */
  public static Result2<List<ScoredHit>> vectorSearchWithSpaces(
      Connection sqlConnection,
      SparseFloat32Vector queryEmbedding,
      UUID embedderId,
      List<SpaceFilter> spaceFilters,
      DistanceMetric metric,
      @Nullable HnswScanOptions scanOptions,
      int topN) {
    // An empty filter list returns at once, before the connection's scan settings are touched.
    if (spaceFilters.isEmpty()) {
      return Result2.ok(ImmutableList.of());
    }

    // A null scanOptions falls back to the default options.
    var actualScanOptions = scanOptions == null ? HnswScanOptions.defaults() : scanOptions;
    // The flag is raised before the call, so the finally block attempts a reset even when applying
    // the settings threw partway through.
    boolean scanSettingsSet = false;
    try {
      scanSettingsSet = true;
      HnswScanSettings.applyScanSettings(sqlConnection, actualScanOptions);
    } catch (SQLException e) {
      // Best-effort: the search still runs when the settings cannot be applied.
      Logger.warn(e, "SparseChunkPointers.vectorSearchWithSpaces() Failed to set vector search GUCs");
    }

    // The jOOQ context runs on the same connection, so the scan settings just applied are in
    // effect for this query.
    var dsl = DSL.using(sqlConnection, SQLDialect.POSTGRES);

    // This table name has no schema prefix, so it resolves through the connection's search path.
    // The other queries in this class name lanvivio explicitly.
    var scp = DSL.table(DSL.name("sparse_chunk_pointer")).as("scp");
    // Typing the column as SPARSE_VECTOR lets jOOQ bind the query vector with the same type in the
    // score expression.
    var scpEmbeddingVector = DSL.field(DSL.name("scp", "embedding_vector"), PgTypes.SPARSE_VECTOR);
    final String op = metric.getOperator();

    // Score expression built from the metric's distance operator.
    var scoreExpr =
        DSL.field(
            "{0} " + op + " {1}",
            Double.class,
            scpEmbeddingVector,
            DSL.val(queryEmbedding, PgTypes.SPARSE_VECTOR));

    // Use SelectQuery for dynamic WHERE building.
    var selectQuery = dsl.selectQuery();
    // The score expression is a plain-SQL template: {0} is the stored column and {1} the bound
    // query vector, joined by the metric operator. The same expression is used in SELECT and ORDER
    // BY.
    selectQuery.addFrom(scp);
    // The embedding and score are aliased so mapRow and the score read can find them as
    // embedding_vector and relevance_score.
    selectQuery.addSelect(
        DSL.field(DSL.name("scp", "pointer_id"), UUID.class),
        DSL.field(DSL.name("scp", "embedder_id"), UUID.class),
        DSL.field(DSL.name("scp", "space_id"), UUID.class),
        DSL.field(DSL.name("scp", "chunk_id"), UUID.class),
        scpEmbeddingVector.as("embedding_vector"),
        DSL.field(DSL.name("scp", "metadata")),
        DSL.field(DSL.name("scp", "created_at"), java.sql.Timestamp.class),
        DSL.field(DSL.name("scp", "updated_at"), java.sql.Timestamp.class),
        DSL.field(DSL.name("scp", "created_by_id"), UUID.class),
        DSL.field(DSL.name("scp", "updated_by_id"), UUID.class),
        scoreExpr.as("relevance_score"));
    // The ordering is ascending, so the smallest operator values come first, and the limit keeps
    // at most topN rows.
    selectQuery.addOrderBy(scoreExpr);
    selectQuery.addLimit(topN);
    var embedderIdField = DSL.field(DSL.name("scp", "embedder_id"), UUID.class);
    var spaceIdField = DSL.field(DSL.name("scp", "space_id"), UUID.class);
    // The embedder condition is ANDed with the per-space disjunction added below.
    selectQuery.addConditions(embedderIdField.eq(embedderId));

    // Compile metadata filters once for reuse across all requested spaces.
    var qb = new QueryBuilder();
    // Every present filter from all spaces is compiled in one call against the scp.metadata
    // column. Spaces without a filter add nothing, and the compiled result is reused by
    // toCondition for each space.
    var compiledFiltersPerRequest =
        qb.compileFilters(
            selectQuery,
            "scp",
            "metadata",
            spaceFilters.stream().flatMap(sf -> sf.filter().stream()).toList());

    // Build OR conditions for each space
    Condition spaceAndFilter = DSL.falseCondition();
    // The accumulator starts as false so that each space can be ORed in. For example, space A with
    // filter f and space B without one give false OR (space_id = A AND f) OR (space_id = B).
    for (var sp : spaceFilters) {
      var spaceCondition = spaceIdField.eq(sp.spaceId());
      if (sp.filter().isPresent()) {
        var filterExpr = qb.toCondition(compiledFiltersPerRequest, sp.filter().get());
        spaceCondition = spaceCondition.and(filterExpr);
      }
      spaceAndFilter = spaceAndFilter.or(spaceCondition);
    }
    // Added together with the embedder condition, giving embedder_id = ? AND (space disjunction).
    selectQuery.addConditions(spaceAndFilter);

    try {
      var rows = new ArrayList<ScoredHit>();
      // fetch() executes the query. A record that fails to decode aborts the search with its
      // error, and the score is read through the relevance_score alias.
      for (var rec : selectQuery.fetch()) {
        var hitResult = mapRow(rec);
        if (hitResult.isError()) return Result2.error(hitResult.getError());
        var score = rec.get("relevance_score", Double.class);
        rows.add(new ScoredHit(score, hitResult.getValue()));
      }
      return Result2.ok(ImmutableList.copyOf(rows));
    } catch (Exception e) {
      // Any exception raised while fetching or decoding becomes a failed result; the finally block
      // still runs.
      return Result2.fromException(e);
    } finally {
      // The reset runs on success and on failure alike. A failed reset is only logged and does not
      // change the returned result.
      if (scanSettingsSet) {
        try {
          HnswScanSettings.resetScanSettings(sqlConnection);
        } catch (SQLException e) {
          // best-effort: log cleanup failures
          Logger.warn(e, "SparseChunkPointers.vectorSearchWithSpaces() Failed to reset vector search GUCs");
        }
      }
    }
  }

  /** Convenience overload with default scan options. */
  public static Result2<List<ScoredHit>> vectorSearchWithSpaces(
      Connection sqlConnection,
      SparseFloat32Vector queryEmbedding,
      UUID embedderId,
      List<SpaceFilter> spaceFilters,
      DistanceMetric metric,
      int topN) {
    // Passing the defaults explicitly has the same effect as passing null scanOptions to the full
    // overload.
    return vectorSearchWithSpaces(
        sqlConnection,
        queryEmbedding,
        embedderId,
        spaceFilters,
        metric,
        HnswScanOptions.defaults(),
        topN);
  }

  /**
   * Score candidate chunks by sparse embeddings, keyed by {@code (embedderId, chunkId)}.
   *
   * @param sqlConnection JDBC connection
   * @param queryEmbeddings embedder id -> sparse query embedding
   * @param chunkIdsPerEmbedder embedder id -> candidate chunk ids
   * @param authorizedSpaceIds allowed space ids
   * @param metric distance metric
   * @return scored sparse chunk keys
   */
  public static Result2<Map<SparseScoreKey, Double>> scoreChunks(
      Connection sqlConnection,
      Map<UUID, SparseFloat32Vector> queryEmbeddings,
      Map<UUID, Collection<UUID>> chunkIdsPerEmbedder,
      Collection<UUID> authorizedSpaceIds,
      DistanceMetric metric) {
    // With no candidates or no authorized spaces, nothing can match, so an empty map is returned
    // without querying.
    if (chunkIdsPerEmbedder.isEmpty() || authorizedSpaceIds.isEmpty()) {
      return Result2.ok(Map.of());
    }

    // Work exists only if some embedder has at least one candidate chunk and also a query
    // embedding. For example, {E1: [], E2: [c1]} with embeddings only for E1 gives no work.
    boolean hasWork =
        chunkIdsPerEmbedder.entrySet().stream()
            .anyMatch(
                entry ->
                    !entry.getValue().isEmpty() && queryEmbeddings.containsKey(entry.getKey()));
    if (!hasWork) {
      return Result2.ok(Map.of());
    }

    var dsl = DSL.using(sqlConnection, SQLDialect.POSTGRES);
    // Unlike vectorSearchWithSpaces, this query names the lanvivio schema explicitly.
    var scpTable = DSL.table(DSL.name("lanvivio", "sparse_chunk_pointer")).as("scp");
    var scpChunkId = DSL.field(DSL.name("scp", "chunk_id"), UUID.class);
    var scpEmbedderId = DSL.field(DSL.name("scp", "embedder_id"), UUID.class);
    var scpSpaceId = DSL.field(DSL.name("scp", "space_id"), UUID.class);
    var scpEmbeddingVector = DSL.field(DSL.name("scp", "embedding_vector"), PgTypes.SPARSE_VECTOR);
    List<Select<Record3<UUID, UUID, Double>>> selects = new ArrayList<>();

    // One select is built per eligible embedder, using the same skip rules as hasWork.
    for (var entry : chunkIdsPerEmbedder.entrySet()) {
      var embedderId = entry.getKey();
      var chunkIds = entry.getValue();
      if (chunkIds.isEmpty()) continue;
      var queryEmbedding = queryEmbeddings.get(embedderId);
      if (queryEmbedding == null) continue;

      var scoreExpr =
          DSL.field(
                  "{0} " + metric.getOperator() + " {1}",
                  Double.class,
                  scpEmbeddingVector,
                  DSL.val(queryEmbedding, PgTypes.SPARSE_VECTOR))
              .as("score");
      // Each select is restricted to its own embedder, its candidate chunk ids and the authorized
      // spaces, so rows in other spaces never get scored.
      var scoreSelect =
          dsl.select(scpChunkId.as("chunk_id"), scpEmbedderId.as("embedder_id"), scoreExpr)
              .from(scpTable)
              .where(scpEmbedderId.eq(embedderId))
              .and(scpChunkId.in(chunkIds))
              .and(scpSpaceId.in(authorizedSpaceIds));
      selects.add(scoreSelect);
    }

    if (selects.isEmpty()) {
      return Result2.ok(Map.of());
    }

    try {
      // The selects are chained with UNION ALL. Three embedders give s0 UNION ALL s1 UNION ALL s2,
      // which is valid because every select yields chunk_id, embedder_id and score in that order.
      Select<Record3<UUID, UUID, Double>> unioned = selects.get(0);
      for (int i = 1; i < selects.size(); i++) {
        unioned = unioned.unionAll(selects.get(i));
      }

      // The key takes embedderId first, while the record holds chunk_id first. If several rows
      // share a key, for example one chunk stored under the same embedder in two spaces, the row
      // read last overwrites the earlier score.
      var scores = new HashMap<SparseScoreKey, Double>();
      for (var rec : unioned.fetch()) {
        var chunkId = rec.value1();
        var embedderId = rec.value2();
        var score = rec.value3();
        // A row with any null column is dropped rather than failing the whole scoring call.
        if (chunkId == null || embedderId == null || score == null) {
          continue;
        }
        scores.put(new SparseScoreKey(embedderId, chunkId), score);
      }
      return Result2.ok(scores);
    } catch (DataAccessException e) {
      // jOOQ wraps driver errors in DataAccessException. The cause chain is searched so that SQL
      // failures are reported through SqlErrors.failed, as on the plain JDBC paths. Other
      // exception types are not caught here.
      var sqlEx = unwrapSqlException(e);
      if (sqlEx != null) {
        return SqlErrors.failed(sqlEx);
      }
      return Result2.fromException(e);
    }
  }

  /**
   * Upsert one or more sparse pointers into {@code lanvivio.sparse_chunk_pointer}.
   *
   * @param sqlConnection JDBC connection
   * @param hits sparse pointer rows
   * @return insert/update operation count
   */
  public static Result2<Integer> upsert(Connection sqlConnection, @Nullable Hit... hits) {
    // A null or empty varargs array returns 0 without touching the connection. List.of rejects
    // null elements with a NullPointerException.
    if (hits != null && hits.length != 0) {
      return upsertAll(sqlConnection, List.of(hits));
    }
    return Result2.ok(0);
  }

  /**
   * Upsert pointers in batch.
   *
   * @param sqlConnection JDBC connection
   * @param hits sparse pointer rows
   * @return number of affected records
   */
  public static Result2<Integer> upsertAll(Connection sqlConnection, @Nullable Iterable<Hit> hits) {
    // A null iterable is treated like an empty one and returns 0.
    if (hits == null) {
      return Result2.ok(0);
    }
    // The iterable is copied into a list first, so it is traversed only once and an empty one
    // returns before a statement is prepared.
    var batch = new ArrayList<Hit>();
    for (var h : hits) batch.add(h);
    if (batch.isEmpty()) {
      return Result2.ok(0);
    }
    // The conflict key is (embedder_id, space_id, pointer_id). On conflict, created_at,
    // created_by_id and the key columns are kept, while chunk, vector, metadata and the update
    // audit fields are replaced.
    final String sql =
        """
        INSERT INTO lanvivio.sparse_chunk_pointer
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
    // One prepared statement is reused for every row through addBatch. A bind failure part-way
    // returns before executeBatch, so none of the queued rows are sent.
    try (var ps = sqlConnection.prepareStatement(sql)) {
      var count = 0;
      for (var h : batch) {
        ps.setObject(1, h.getPointerId());
        ps.setObject(2, h.getEmbedderId());
        ps.setObject(3, h.getSpaceId());
        ps.setObject(4, h.getChunkId());
        var bindResult = TimestampConverter.bindVector(ps, 5, h.getVector());
        if (!bindResult.isOk()) return Result2.error(bindResult);
        bindResult = TimestampConverter.bindJson(ps, 6, h.getPayload());
        if (!bindResult.isOk()) return Result2.error(bindResult);
        // Each hit's audit info and both of its timestamps must be non-null, because the instants
        // go straight to Timestamp.from.
        ps.setObject(7, java.sql.Timestamp.from(h.getAudit().getCreatedAt()));
        ps.setObject(8, java.sql.Timestamp.from(h.getAudit().getUpdatedAt()));
        ps.setObject(9, h.getAudit().getCreatedById());
        ps.setObject(10, h.getAudit().getUpdatedById());
        ps.addBatch();
        count++;
      }
      // Reaching this point with a non-empty batch means count equals the batch size.
      if (count == 0) return Result2.ok(0);
      var results = ps.executeBatch();
      var total = 0;
      // SUCCESS_NO_INFO counts as one affected row, other negative codes add nothing, and
      // non-negative counts are summed. For example, [1, SUCCESS_NO_INFO, 1] gives 3.
      for (var res : results) {
        if (res == Statement.SUCCESS_NO_INFO) {
          total++;
        } else if (res >= 0) {
          total += res;
        }
      }
      return Result2.ok(total);
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Delete pointer by id.
   *
   * @param sqlConnection JDBC connection
   * @param ptrId pointer id
   * @return deleted row count
   */
  public static Result2<Integer> deleteById(Connection sqlConnection, UUID ptrId) {
    final String sql = "DELETE FROM lanvivio.sparse_chunk_pointer WHERE pointer_id = ?";
    try (var ps = sqlConnection.prepareStatement(sql)) {
      ps.setObject(1, ptrId);
      // Returns the number of deleted rows; 0 means no row had that pointer id.
      return Result2.ok(ps.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Delete all pointers for a memory chunk id.
   *
   * @param sqlConnection JDBC connection
   * @param chunkId chunk id
   * @return deleted row count
   */
  public static Result2<Integer> deleteByChunkId(Connection sqlConnection, UUID chunkId) {
    final String sql = "DELETE FROM lanvivio.sparse_chunk_pointer WHERE chunk_id = ?";
    try (var ps = sqlConnection.prepareStatement(sql)) {
      ps.setObject(1, chunkId);
      // Returns the number of deleted rows; a chunk with no pointers gives 0.
      return Result2.ok(ps.executeUpdate());
    } catch (SQLException e) {
      return SqlErrors.failed(e);
    }
  }

  /**
   * Reads columns by name, so it works for any result set that has these columns, including the
   * extra relevance_score of searchByEmbedder. Each field is checked in turn and the first failure
   * is returned. Only NumberFormatException is caught here; other runtime exceptions reach the
   * caller.
   */
  private static Result2<Hit> readRow(ResultSet rs) {
    try {
      var ptrIdOpt = TimestampConverter.readUuid(rs, "pointer_id");
      if (ptrIdOpt.isError()) return Result2.error(ptrIdOpt.getError());
      var embedderIdOpt = TimestampConverter.readUuid(rs, "embedder_id");
      if (embedderIdOpt.isError()) return Result2.error(embedderIdOpt.getError());
      var spaceIdOpt = TimestampConverter.readUuid(rs, "space_id");
      if (spaceIdOpt.isError()) return Result2.error(spaceIdOpt.getError());
      var chunkIdOpt = TimestampConverter.readUuid(rs, "chunk_id");
      if (chunkIdOpt.isError()) return Result2.error(chunkIdOpt.getError());
      var createdAtOpt = TimestampConverter.readInstant(rs, "created_at");
      if (createdAtOpt.isError()) return Result2.error(createdAtOpt.getError());
      var updatedAtOpt = TimestampConverter.readInstant(rs, "updated_at");
      if (updatedAtOpt.isError()) return Result2.error(updatedAtOpt.getError());
      var createdById = TimestampConverter.readUuid(rs, "created_by_id");
      if (createdById.isError()) return Result2.error(createdById.getError());
      var updatedById = TimestampConverter.readUuid(rs, "updated_by_id");
      if (updatedById.isError()) return Result2.error(updatedById.getError());
      // The vector and metadata are decoded after all ids and timestamps have succeeded; an empty
      // metadata Optional becomes a null payload.
      var embeddingResult = TimestampConverter.readVector(rs, "embedding_vector");
      if (embeddingResult.isError()) return Result2.error(embeddingResult.getError());
      var embedding = embeddingResult.getValue();
      var metadataResult = TimestampConverter.readJson(rs, "metadata");
      if (metadataResult.isError()) return Result2.error(metadataResult.getError());
      return Result2.ok(
          new Hit(
              ptrIdOpt.getValue(),
              embedderIdOpt.getValue(),
              spaceIdOpt.getValue(),
              chunkIdOpt.getValue(),
              embedding,
              metadataResult.getValue().orElse(null),
              new AuditInfo(
                  createdAtOpt.getValue(),
                  updatedAtOpt.getValue(),
                  createdById.getValue(),
                  updatedById.getValue())));
    } catch (NumberFormatException e) {
      return Result2.fromException(e);
    }
  }

  /**
   * Walks the cause chain from the given throwable outward, returns the first SQLException found,
   * and returns null when the chain holds none.
   */
  private static @Nullable SQLException unwrapSqlException(Throwable throwable) {
    Throwable current = throwable;
    while (current != null) {
      if (current instanceof SQLException sqlEx) {
        return sqlEx;
      }
      current = current.getCause();
    }
    return null;
  }
}
