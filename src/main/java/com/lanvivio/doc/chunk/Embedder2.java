package com.lanvivio.doc.chunk;

import com.lanvivio.vector.DenseFloat32Vector;

/**
 * Abstraction for computing dense embeddings from text.
 */
public interface Embedder2 {
    /**
     * Embed the supplied text into a dense vector.
     */
    DenseFloat32Vector embed(String text);
}
