/*
 * Integration test of PostgresVectorStore against a database from TestDatabase, sharing one data
 * source and one store across both tests. setUp inserts, with plain SQL, two embedders (one DENSE,
 * one SPARSE), a space, a memory and two chunks, then writes one dense and one sparse vector for
 * each chunk. The first test checks that a top-1 search returns the nearest chunk tagged with its
 * space and embedder. The second runs top-1 searches for both embedders and hands the two hits to
 * ResultMerger with a limit of 2, which must supply the missing scores and rank the chunks by
 * their summed score.
 */
package com.lanvivio.retrieval.hits;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvivio.TestDatabase;
import com.lanvivio.retrieval.fusion.ResultMerger;
import com.lanvivio.store.AuditInfo;
import com.lanvivio.store.DenseChunkPointers;
import com.lanvivio.store.HnswScanOptions;
import com.lanvivio.store.Hit;
import com.lanvivio.store.ResourceRecord;
import com.lanvivio.store.SparseChunkStore;
import com.lanvivio.vector.DenseFloat32Vector;
import com.lanvivio.vector.Float32Vector;
import com.lanvivio.vector.SparseFloat32Vector;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Pointer rows written by DenseChunkPointers and SparseChunkStore, as DocumentProcessor writes
 * them (vectors padded to the stored dimensions), and read back through PostgresVectorStore and
 * ResultMerger as the retrieve path does.
 */
class PostgresVectorStoreTest {
  /**
   * Every stored and query dense vector is passed through truncate with this same size, so stored
   * and query vectors always have the same length.
   */
  private static final int DENSE_DIMS = 1536;
  /**
   * Sparse vectors are built with dimension 30522 in sparse() and then truncated to this size, on
   * both the stored and the query side.
   */
  private static final int SPARSE_DIMS = 524288;
  /**
   * All ids are random for each class load, so rows from earlier runs in the same database cannot
   * match these ids.
   */
  private static final UUID USER = UUID.randomUUID();
  private static final UUID SPACE = UUID.randomUUID();
  /**
   * DENSE and SPARSE are embedder ids: setUp inserts one embedder row for each, and the tests
   * choose which vectors to search by passing one of them.
   */
  private static final UUID DENSE = UUID.randomUUID();
  private static final UUID SPARSE = UUID.randomUUID();
  private static final UUID CHUNK_A = UUID.randomUUID();
  private static final UUID CHUNK_B = UUID.randomUUID();

  /**
   * Static and shared by both tests; set in setUp and closed in tearDown, so neither test may
   * close the data source itself.
   */
  private static HikariDataSource ds;
  private static PostgresVectorStore store;

  @BeforeAll
  static void setUp() throws Exception {
    ds = TestDatabase.create();
    store = new PostgresVectorStore(ds);
    // USER is both creator and updater of every row, and the same AuditInfo is reused for all four
    // vector rows.
    AuditInfo audit = new AuditInfo(Instant.now(), Instant.now(), USER, USER);
    UUID memory = UUID.randomUUID();
    try (Connection conn = ds.getConnection()) {
      // Rows are inserted in the order in which later rows name earlier ones: embedders and space,
      // then the memory in the space, then its chunks, then the vectors for each chunk and
      // embedder.
      for (UUID embedder : List.of(DENSE, SPARSE)) {
        // The embedder == DENSE test compares references, which works because the loop iterates
        // over the same two UUID instances held in the constants.
        sql(conn, "INSERT INTO embedder (embedder_id, display_name, provider_type, endpoint_url, api_path,"
            + " model_identifier, dimensionality, distribution_type, owner_id, created_at, updated_at,"
            + " created_by_id, updated_by_id) VALUES (?, 'e', 'TEI', 'http://127.0.0.1:1', '/embed', 'm', 3,"
            + " ?, ?, now(), now(), ?, ?)", embedder, embedder == DENSE ? "DENSE" : "SPARSE", USER, USER, USER);
      }
      sql(conn, "INSERT INTO space (space_id, owner_id, name, created_at, updated_at, created_by_id,"
          + " updated_by_id) VALUES (?, ?, 's', now(), now(), ?, ?)", SPACE, USER, USER, USER);
      sql(conn, "INSERT INTO memory (memory_id, space_id, content_type, created_at, updated_at,"
          + " created_by_id, updated_by_id) VALUES (?, ?, 'text/plain', now(), now(), ?, ?)",
          memory, SPACE, USER, USER);
      for (UUID chunk : List.of(CHUNK_A, CHUNK_B)) {
        sql(conn, "INSERT INTO memory_chunk (chunk_id, memory_id, chunk_text, created_at, updated_at,"
            + " created_by_id, updated_by_id) VALUES (?, ?, 't', now(), now(), ?, ?)", chunk, memory, USER, USER);
      }
      // Chunk A is nearer to the dense query, chunk B to the sparse one.
      assertEquals(2, DenseChunkPointers.insertAll(conn,
          new ResourceRecord(UUID.randomUUID(), DENSE, SPACE, CHUNK_A, dense(1f, 0f, 0f).truncate(DENSE_DIMS), null, audit),
          new ResourceRecord(UUID.randomUUID(), DENSE, SPACE, CHUNK_B, dense(0.5f, 1f, 0f).truncate(DENSE_DIMS), null, audit))
          .value());
      // Both sparse rows use index 7 and differ only in weight (0.5 for A, 2 for B), so a query on
      // index 7 ranks B first.
      assertEquals(2, SparseChunkStore.upsert(conn,
          new Hit(UUID.randomUUID(), SPARSE, SPACE, CHUNK_A, sparse(7, 0.5f).truncate(SPARSE_DIMS), null, audit),
          new Hit(UUID.randomUUID(), SPARSE, SPACE, CHUNK_B, sparse(7, 2f).truncate(SPARSE_DIMS), null, audit))
          .value());
    }
  }

  @AfterAll
  static void tearDown() {
    ds.close();
  }

  @Test
  void storedPointersAreFoundWithTheirOwnChunkSpaceAndEmbedder() throws Exception {
    List<SearchHit> dense = store.search(DENSE, dense(1f, 0f, 0f).truncate(DENSE_DIMS),
        List.of(SpaceFilter.of(SPACE)), 1, HnswScanOptions.defaults());
    // Score -1.0 is the negated inner product of the query (1,0,0) with A (1,0,0); B would score
    // -0.5, so with k = 1 only A comes back.
    assertEquals(List.of(new SearchHit(CHUNK_A, SPACE, DENSE, -1.0)), dense);

    List<SearchHit> sparse = store.search(SPARSE, sparse(7, 1f).truncate(SPARSE_DIMS),
        List.of(SpaceFilter.of(SPACE)), 1, HnswScanOptions.defaults());
    // The query weight 1 at index 7 gives A 1×0.5 and B 1×2, negated to -0.5 and -2.0; the smaller
    // score wins, so only B is returned.
    assertEquals(List.of(new SearchHit(CHUNK_B, SPACE, SPARSE, -2.0)), sparse);
  }

  @Test
  void fusionFillsMissingCellsByChunkAndEmbedder() throws Exception {
    Map<UUID, Float32Vector> vectors = Map.of(
        DENSE, dense(1f, 0f, 0f).truncate(DENSE_DIMS), SPARSE, sparse(7, 1f).truncate(SPARSE_DIMS));
    // Each search sees only its best chunk, so (dense, B) and (sparse, A) come from scoreAll.
    List<SearchHit> hits = new java.util.ArrayList<>();
    // Map.of has no fixed iteration order, so hits may list the dense and sparse results either
    // way round; only their count is checked below.
    for (var entry : vectors.entrySet()) {
      hits.addAll(store.search(entry.getKey(), entry.getValue(), List.of(SpaceFilter.of(SPACE)), 1, null));
    }
    // One hit per search: (dense, A) with -1 and (sparse, B) with -2.
    assertEquals(2, hits.size());

    // Limit 2 asks for both chunks; the query vectors and the store are passed so that the (dense,
    // B) and (sparse, A) scores can be computed for the space listed.
    List<SearchHit> merged = new ResultMerger().mergeWithOptimizedFusion(hits, Map.of(), vectors, store,
        List.of(SPACE), 2, ResultMerger.ScoreOrder.SMALLER_IS_MORE_RELEVANT);

    assertEquals(2, merged.size());
    // A: dense -1 + sparse -0.5; B: dense -0.5 + sparse -2.
    assertEquals(CHUNK_B, merged.get(0).chunkId());
    // The delta allows for float rounding in the summed scores.
    assertEquals(-2.5, merged.get(0).score(), 1e-6);
    assertEquals(CHUNK_A, merged.get(1).chunkId());
    assertEquals(-1.5, merged.get(1).score(), 1e-6);
    // Every fused hit must keep the space it was searched in.
    assertTrue(merged.stream().allMatch(h -> h.spaceId().equals(SPACE)));
  }

  private static DenseFloat32Vector dense(float... values) {
    return new DenseFloat32Vector(values);
  }

  /**
   * Builds a vector with a single nonzero entry; 30522 is its dimension before truncate widens it
   * to SPARSE_DIMS.
   */
  private static SparseFloat32Vector sparse(int index, float value) {
    return new SparseFloat32Vector(new int[] {index}, new float[] {value}, 30522);
  }

  /**
   * Binds args to the placeholders in order (JDBC indexes start at 1) with setObject, so UUIDs and
   * strings pass as they are.
   */
  private static void sql(Connection conn, String sql, Object... args) throws Exception {
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      for (int i = 0; i < args.length; i++) {
        ps.setObject(i + 1, args[i]);
      }
      ps.executeUpdate();
    }
  }
}
