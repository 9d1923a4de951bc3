package com.lanvivio.retrieval.postprocess;

import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;

import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.tinylog.Logger;

/**
 * Registry for post-processor factories discovered via ServiceLoader.
 * 
 * <p>
 * This registry discovers all {@link PostProcessorFactory}
 * implementations on the classpath using Java's ServiceLoader mechanism.
 * Each factory is identified by its fully-qualified class name (FQN).
 * If two factories share an FQN, the first one found is kept.
 * 
 * @see PostProcessorFactory
 * @see PostProcessor
 */
public class PostProcessorRegistry {
    
    /**
     * Lookups can run concurrently, but reload() clears the map before refilling it, so a lookup
     * during a reload may find nothing.
     */
    private final Map<String, PostProcessorFactory> factoryMap = new ConcurrentHashMap<>();
    private final ServiceLoader<PostProcessorFactory> serviceLoader;
    
    /**
     * Creates a new registry and discovers all post-processor factories
     * via ServiceLoader.
     */
    public PostProcessorRegistry() {
        // Without an explicit class loader, ServiceLoader uses the thread context class loader.
        this.serviceLoader = ServiceLoader.load(PostProcessorFactory.class);
        loadFactories();
    }
    
    /**
     * Creates a new registry with a custom ClassLoader.
     * 
     * @param classLoader the ClassLoader to use for discovery
     */
    public PostProcessorRegistry(ClassLoader classLoader) {
        this.serviceLoader = ServiceLoader.load(PostProcessorFactory.class, classLoader);
        loadFactories();
    }
    
    /**
     * Gets a factory by fully-qualified class name.
     * 
     * @param fqn the fully-qualified class name; surrounding whitespace is ignored
     * @return a result containing the factory, or an error if not found
     */
    public Result2<PostProcessorFactory> getFactory(String fqn) {
        // Null or blank names are reported as invalid arguments, not as not-found.
        if (fqn == null || fqn.trim().isEmpty()) {
            return Result2.error(ServiceError.invalidArgument(
                "Post-processor FQN cannot be null or empty"));
        }
        
        // The trimmed name is used for lookup, so " a.B " finds "a.B", while the error message
        // keeps the input as given.
        PostProcessorFactory factory = factoryMap.get(fqn.trim());
        if (factory == null) {
            return Result2.error(ServiceError.notFound(
                "Post-processor factory not found: " + fqn));
        }
        
        return Result2.success(factory);
    }
    
    /**
     * Creates a post-processor instance by fully-qualified class name.
     * 
     * <p>
     * This is a convenience method that looks up the factory and calls
     * {@link PostProcessorFactory#create()}.
     * 
     * @param fqn the fully-qualified class name
     * @return a result containing the processor, or an error
     */
    public Result2<PostProcessor> createProcessor(String fqn) {
        Result2<PostProcessorFactory> factoryResult = getFactory(fqn);
        if (factoryResult.isError()) {
            return Result2.error(factoryResult.getError());
        }
        
        try {
            PostProcessor processor = factoryResult.getValue().create();
            // A null from create() is turned into an internal error, so a success never carries
            // null.
            if (processor == null) {
                return Result2.error(ServiceError.internal(
                    "Factory returned null processor: " + fqn));
            }
            return Result2.success(processor);
        } catch (Exception e) {
            Logger.error(e, "Failed to create post-processor: {}", fqn);
            return Result2.error(ServiceError.internal(
                "Failed to create post-processor: " + e.getMessage()));
        }
    }
    
    /**
     * Gets the set of all registered factory FQNs.
     * 
     * @return an unmodifiable view of the fully-qualified class names
     */
    public Set<String> getAvailableFactoryNames() {
        // This is a live view, so later loads and reloads show through it, but callers cannot
        // change it.
        return Collections.unmodifiableSet(factoryMap.keySet());
    }
    
    /**
     * Checks if a factory with the given FQN is registered.
     * 
     * @param fqn the fully-qualified class name
     * @return true if a factory is registered
     */
    public boolean hasFactory(String fqn) {
        // Null gives false rather than an error; a blank name trims to "" and matches no class
        // name.
        return fqn != null && factoryMap.containsKey(fqn.trim());
    }
    
    /**
     * Reloads factories from the classpath.
     * 
     * <p>
     * <b>Note:</b> This is not thread-safe. Do not call while other
     * threads are using the registry.
     */
    public void reload() {
        // The map is cleared first, so the registry is empty until loading finishes;
        // serviceLoader.reload() drops its cache so providers are created anew.
        factoryMap.clear();
        serviceLoader.reload();
        loadFactories();
    }
    
    /**
     * Gets the number of registered factories.
     * 
     * @return the count
     */
    public int size() {
        return factoryMap.size();
    }
    
    /**
     * Loads all factories from the ServiceLoader into the map.
     */
    private void loadFactories() {
        int loaded = 0;
        for (PostProcessorFactory factory : serviceLoader) {
            try {
                // The key is the factory's runtime class name, not a name the factory declares.
                String fqn = factory.getClass().getName();
                
                // The first registration wins; later ones are logged and skipped, and they are not
                // counted.
                if (factoryMap.containsKey(fqn)) {
                    Logger.warn("Duplicate post-processor factory FQN '{}', keeping first registration", fqn);
                    continue;
                }
                
                factoryMap.put(fqn, factory);
                loaded++;
                Logger.debug("Registered post-processor factory: {}", fqn);
                
            } catch (Exception e) {
                Logger.error(e, "Failed to register post-processor factory: {}", 
                    factory.getClass().getName());
            }
        }
        
        // The count leaves out duplicates and failed registrations.
        Logger.info("Loaded {} post-processor factories", loaded);
    }
}
