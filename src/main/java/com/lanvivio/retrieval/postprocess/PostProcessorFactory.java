package com.lanvivio.retrieval.postprocess;

/**
 * Factory for creating post-processor instances.
 * 
 * <p>
 * Factories are discovered via {@link java.util.ServiceLoader} registration
 * in {@code META-INF/services/com.lanvivio.retrieval.postprocess.PostProcessorFactory}.
 * 
 * <p>
 * Each factory is identified by its fully-qualified class name (FQN).
 * 
 * @see PostProcessor
 * @see PostProcessorRegistry
 */
public interface PostProcessorFactory {
    
    /**
     * Creates a new post-processor instance.
     * 
     * @return a new post-processor instance
     */
    PostProcessor create();
}
