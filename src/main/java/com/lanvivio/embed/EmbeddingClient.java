package com.lanvivio.embed;

import com.lanvivio.result.Result2;
import com.lanvivio.vector.DenseFloat32Vector;

import java.util.List;

/**
 * Generates embeddings for batches of texts.
 */
public interface EmbeddingClient {

  /**
   * Embeds the supplied texts in a single batch request.
   *
   * @param texts ordered text inputs
   * @return result containing vectors mapped to the input order or an error
   */
  Result2<List<DenseFloat32Vector>> embed(List<String> texts);
}
