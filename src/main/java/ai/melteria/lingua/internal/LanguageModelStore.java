/*
 * Loads per-language FST models from memory-mapped resource files and keeps them in two bounded
 * caches, one for probability models and one for count models. Each cache is an access-ordered
 * LinkedHashMap that drops the least recently used model once it exceeds its cap. The global
 * trigram index is loaded once, and whether it was found or not, that result is reused by later
 * calls.
 */
package ai.melteria.lingua.internal;

import ai.melteria.lingua.Language;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class LanguageModelStore {
    public enum CountModelType {
        UNIQUE("unique-ngrams.fst"),
        MOST_COMMON("mostcommon-ngrams.fst");

        private final String fileName;

        CountModelType(String fileName) {
            this.fileName = fileName;
        }

        public String fileName() {
            return fileName;
        }
    }

    private static final int MAX_PROBABILITY_MODELS = 96;
    private static final int MAX_COUNT_MODELS = 192;
    /**
     * Access order (the true flag) means a get also reorders the map, so even reads must hold the
     * map's lock.
     */
    private static final Map<ModelKey, RustFst> PROBABILITY_MODELS = new LinkedHashMap<>(32, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<ModelKey, RustFst> eldest) {
            // Evicts the least recently accessed model once more than 96 are held.
            return size() > MAX_PROBABILITY_MODELS;
        }
    };
    private static final Map<CountModelKey, RustFst> COUNT_MODELS = new LinkedHashMap<>(64, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<CountModelKey, RustFst> eldest) {
            return size() > MAX_COUNT_MODELS;
        }
    };
    private static final Object GLOBAL_TRIGRAM_INDEX_LOCK = new Object();

    private static GlobalTrigramProbabilityIndex globalTrigramProbabilityIndex;
    private static boolean attemptedGlobalTrigramProbabilityIndexLoad;

    private LanguageModelStore() {
    }

    /**
     * A missing resource returns empty and is not cached, so it is looked up again on each call.
     */
    public static Optional<RustFst> loadProbabilityModel(Language language) {
        ModelKey key = new ModelKey(language);
        synchronized (PROBABILITY_MODELS) {
            RustFst cached = PROBABILITY_MODELS.get(key);
            if (cached != null) {
                return Optional.of(cached);
            }
        }

        // The file is loaded outside the lock, so slow I/O does not block cache hits in other
        // threads.
        Optional<RustFst> loaded = loadFst("/" + language.isoCode639_1() + "/models/ngrams.fst");
        if (loaded.isEmpty()) {
            return Optional.empty();
        }

        synchronized (PROBABILITY_MODELS) {
            // Rechecks after loading: if another thread cached a model meanwhile, that instance
            // wins and this one is dropped, so callers share one instance.
            RustFst cached = PROBABILITY_MODELS.get(key);
            if (cached != null) {
                return Optional.of(cached);
            }
            PROBABILITY_MODELS.put(key, loaded.get());
            return loaded;
        }
    }

    public static Optional<RustFst> loadCountModel(Language language, CountModelType type) {
        CountModelKey key = new CountModelKey(language, type);
        synchronized (COUNT_MODELS) {
            RustFst cached = COUNT_MODELS.get(key);
            if (cached != null) {
                return Optional.of(cached);
            }
        }

        Optional<RustFst> loaded = loadFst("/" + language.isoCode639_1() + "/models/" + type.fileName());
        if (loaded.isEmpty()) {
            return Optional.empty();
        }

        synchronized (COUNT_MODELS) {
            RustFst cached = COUNT_MODELS.get(key);
            if (cached != null) {
                return Optional.of(cached);
            }
            COUNT_MODELS.put(key, loaded.get());
            return loaded;
        }
    }

    /**
     * Results are discarded; this only fills the cache, and preloading more than the cap evicts
     * earlier entries.
     */
    public static void preloadProbabilityModels(Set<Language> languages) {
        for (Language language : languages) {
            loadProbabilityModel(language);
        }
    }

    public static void preloadCountModels(Set<Language> languages, CountModelType type) {
        for (Language language : languages) {
            loadCountModel(language, type);
        }
    }

    public static Optional<GlobalTrigramProbabilityIndex> loadGlobalTrigramProbabilityIndex() {
        synchronized (GLOBAL_TRIGRAM_INDEX_LOCK) {
            // The flag also caches absence, so a missing index is not searched for again; if
            // loading throws, the flag stays false and the next call retries.
            if (!attemptedGlobalTrigramProbabilityIndexLoad) {
                globalTrigramProbabilityIndex = loadGlobalTrigramProbabilityIndex(
                        "/" + GlobalTrigramProbabilityIndexBuilder.outputResourcePath()
                ).orElse(null);
                attemptedGlobalTrigramProbabilityIndexLoad = true;
            }
            return Optional.ofNullable(globalTrigramProbabilityIndex);
        }
    }

    private static Optional<RustFst> loadFst(String resourcePath) {
        try {
            Path path;
            try {
                path = ResourceFileCache.resolveLanguageModel(resourcePath);
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
            ByteBuffer buffer;
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                // The mapping stays valid after the channel is closed by the try block.
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, Files.size(path));
            }
            return Optional.of(new RustFst(buffer));
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to load Rust FST resource " + resourcePath, ex);
        }
    }

    private static Optional<GlobalTrigramProbabilityIndex> loadGlobalTrigramProbabilityIndex(String resourcePath) {
        try {
            Path path;
            try {
                path = ResourceFileCache.resolveLanguageModel(resourcePath);
            } catch (IllegalArgumentException ignored) {
                return Optional.empty();
            }
            ByteBuffer buffer;
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, Files.size(path));
            }
            return Optional.of(new GlobalTrigramProbabilityIndex(buffer));
        } catch (IOException ex) {
            throw new IllegalStateException("Unable to load global trigram index resource " + resourcePath, ex);
        }
    }

    private record ModelKey(Language language) {
    }

    private record CountModelKey(Language language, CountModelType type) {
    }
}
