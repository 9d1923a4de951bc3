package com.lanvivio.retrieval.postprocess;

import com.lanvivio.LanvivioResultSet;
import com.lanvivio.auth.User;
import com.lanvivio.retrieval.embedding.QueryEmbedder;

import lanvivio.v1.MemoryOuterClass;

import io.pebbletemplates.pebble.PebbleEngine;

/**
 * Immutable context object shared between pipeline stages.
 * 
 * <p>
 * This record consolidates all dependencies and state needed by
 * post-processor stages.
 *
 * <p>
 * Post-processors can flush the original stage via
 * {@link #flushOriginalStage()}.
 */
public record PostProcessorContext(
    // Core retrieval state
    LanvivioResultSet resultSet,
    MemoryOuterClass.RetrieveMemoryRequest request,
    User authenticatedUser,
    
    // Streaming infrastructure
    io.grpc.stub.StreamObserver<MemoryOuterClass.RetrieveMemoryEvent> responseObserver,
    com.lanvivio.RetrieveEventSender streamHelper,
    OriginalStageFlusher originalStageFlusher,
    
    // Services needed by stages
    QueryEmbedder embedderClient,
    com.lanvivio.llm.LlmClientFactory llmInferenceFactory,
    com.lanvivio.rerank.RerankerFactory rerankerInferenceFactory,

    // Pebble template engine
    PebbleEngine templateEngine
) {
    
    /**
     * Flushes the original stage through the configured flusher.
     */
    public void flushOriginalStage() {
        // Whether a second call does anything depends on the flusher; the no-op flusher ignores
        // every call.
        originalStageFlusher.flush();
    }
    
    /**
     * Checks if the original stage has been flushed.
     * 
     * @return true if original stage is already complete
     */
    public boolean originalStageFlushed() {
        return originalStageFlusher.isFlushed();
    }
    
    /**
     * Flushes the original stage on request.
     */
    public interface OriginalStageFlusher {
        /**
         * Flushes the original stage.
         */
        void flush();
        
        /**
         * Checks if already flushed.
         */
        boolean isFlushed();
        
        /**
         * No-op flusher that always reports itself as flushed.
         */
        static OriginalStageFlusher noop() {
            // Always the same shared instance, and since it reports flushed,
            // originalStageFlushed() is true from the start on a context built with it.
            return NoopOriginalStageFlusher.INSTANCE;
        }
    }
    
    /**
     * An enum gives one stateless instance that every context can share.
     */
    private enum NoopOriginalStageFlusher implements OriginalStageFlusher {
        INSTANCE;
        @Override public void flush() {}
        @Override public boolean isFlushed() { return true; }
    }
}
