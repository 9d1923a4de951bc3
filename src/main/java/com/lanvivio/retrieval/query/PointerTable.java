package com.lanvivio.retrieval.query;

import com.lanvivio.store.DistanceMetric;

/**
 * Represents the pointer table information for a specific embedding kind.
 *
 * @param schema the schema name
 * @param table the table name
 * @param alias the table alias used in queries
 * @param vectorColumn the name of the vector column in the table
 * @param metric the distance metric to use for vector similarity
 */
public record PointerTable(
    String schema,
    String table,
    String alias,
    String vectorColumn,
    DistanceMetric metric) {
  /**
   * Creates a PointerTable for the specified embedding kind, defaulting to the {@code lanvivio}
   * schema.
   */
  public static PointerTable forKind(EmbeddingKind kind) {
    // Callers that need another schema must use forKindInSchema.
    return forKindInSchema(kind, "lanvivio");
  }

  /**
   * Creates a PointerTable for the specified embedding kind and target schema.
   *
   * @param kind the embedding kind (DENSE or SPARSE)
   * @param schema the schema to qualify the pointer table with
   * @return a PointerTable instance with the appropriate configuration
   */
  public static PointerTable forKindInSchema(EmbeddingKind kind, String schema) {
    // This switch expression is exhaustive, so adding an EmbeddingKind fails to compile until it
    // is mapped here.
    return switch (kind) {
      case DENSE ->
          new PointerTable(
              schema,
              "dense_chunk_pointer",
              "dcp",
              "embedding_vector",
              DistanceMetric.INNER_PRODUCT);
      // Both kinds read the same vector column name and use inner product; only the table and
      // alias differ.
      case SPARSE ->
          new PointerTable(
              schema,
              "sparse_chunk_pointer",
              "scp",
              "embedding_vector",
              DistanceMetric.INNER_PRODUCT);
    };
  }
}
