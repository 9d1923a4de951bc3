package com.lanvivio.tokens;

/**
 * Intended use case for an embedding.
 */
public enum EmbeddingTaskType {
    /** Embeddings intended for query-time operations. */
    QUERY,
    /** Embeddings intended for indexing/document ingestion. */
    INDEXING,
    /** Embeddings used for diagnostic/inspection flows. */
    DIAGNOSTIC,
    /** Any other or unspecified embedding task type. */
    OTHER
}
