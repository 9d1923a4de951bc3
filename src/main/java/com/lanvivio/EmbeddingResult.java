/*
 * Pairs a memory's UUID with its Float32Vector embedding as one record.
 */
package com.lanvivio;

import com.lanvivio.vector.Float32Vector;

import java.util.UUID;

record EmbeddingResult(UUID memoryId, Float32Vector embedding) {
    public UUID memoryId() {
        return memoryId;
    }
}
