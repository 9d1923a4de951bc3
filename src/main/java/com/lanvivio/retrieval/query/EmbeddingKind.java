/*
 * Lists the two embedding kinds that choose which pointer table is searched.
 */
package com.lanvivio.retrieval.query;

public enum EmbeddingKind {
  DENSE,
  SPARSE
}
