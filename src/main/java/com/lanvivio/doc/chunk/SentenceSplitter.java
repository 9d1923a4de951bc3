/*
 * Splits text into chunks of whole sentences, each chunk a contiguous slice of the input, with the
 * chunks together covering it from offset 0 to its end. Sentences come from a bundled OpenNLP
 * model for the detected language when one loads, and from an ICU sentence break iterator
 * otherwise; with detection off, English is used. Consecutive sentences are merged into the
 * current chunk until its measured length reaches minChunkSize or the next sentence would push it
 * past maxChunkSize. Loaded models are cached per language in a map that both the constructor and
 * split calls write to.
 */
package com.lanvivio.doc.chunk;

import ai.melteria.lingua.Language;
import ai.melteria.lingua.LanguageDetector;
import ai.melteria.lingua.LanguageDetectorBuilder;

import com.ibm.icu.text.BreakIterator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.ToIntFunction;

import opennlp.tools.sentdetect.SentenceDetectorME;
import opennlp.tools.sentdetect.SentenceModel;
import opennlp.tools.util.Span;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Sentence-aware chunker that groups adjacent sentences up to a configurable budget.
 */
public final class SentenceSplitter implements TextSplitter {

    /**
     * Classpath resource names under /models/ for the languages that have a bundled model;
     * languages not listed here are segmented with ICU.
     */
    private static final Map<Language, String> modelFiles = Map.of(
            Language.ENGLISH,
            "opennlp-en-ud-ewt-sentence-1.2-2.5.0.bin",
            Language.GERMAN,
            "opennlp-de-ud-gsd-sentence-1.2-2.5.0.bin",
            Language.FRENCH,
            "opennlp-fr-ud-gsd-sentence-1.2-2.5.0.bin",
            Language.SPANISH,
            "opennlp-es-ud-gsd-sentence-1.2-2.5.0.bin"
    );

    private final Config config;
    /**
     * Null when detection is off; split then never calls detectLanguage and uses English.
     */
    private final @Nullable LanguageDetector languageDetector;
    /**
     * Filled by readModel, both during construction and lazily from loadModel.
     */
    private final Map<Language, SentenceModel> sentenceModels;

    public SentenceSplitter(Config config) {
        this.config = Objects.requireNonNull(config, "config");
        this.languageDetector = config.detectLanguage ? LanguageDetectorBuilder.fromAllLanguages().build() : null;
        this.sentenceModels = new HashMap<>();
        // Preload failures are only logged; loadModel tries to read the file again the first time
        // that language is needed.
        if (config.detectLanguage) {
            for (var entry : modelFiles.entrySet()) {
                try {
                    readModel(entry.getKey(), entry.getValue());
                } catch (IOException ex) {
                    Logger.warn(ex, "Failed to preload sentence model for language: {}", entry.getKey());
                }
            }
        }
    }

    /** Creates a sentence splitter with default configuration. */
    public static SentenceSplitter createDefault() {
        return new SentenceSplitter(Config.builder().build());
    }

    /** Creates a sentence splitter with the supplied configuration. */
    public static SentenceSplitter create(Config config) {
        return new SentenceSplitter(config);
    }

    @Override
    public List<TextChunk> split(@Nullable String text) {
        var trivial = TextSplitter.trivialResult(text);
        if (trivial != null) {
            return trivial;
        }

        var normalized = Objects.requireNonNull(text);
        if (normalized.isBlank()) {
            // Blank input skips detection and segmentation and comes back as one chunk.
            return List.of(new TextChunk(normalized, 0, normalized.length()));
        }

        // A null dominant language, when detection fails or finds none, leads to ICU segmentation
        // with the root locale.
        Language dominant = config.detectLanguage ? detectLanguage(normalized) : Language.ENGLISH;
        List<SentenceRange> sentences = segmentSentences(normalized, dominant);
        // Segmentation errors surface as an empty list, so the whole text becomes one chunk.
        if (sentences.isEmpty()) {
            return List.of(new TextChunk(normalized, 0, normalized.length()));
        }

        List<TextChunk> chunks = new ArrayList<>();
        int currentStart = -1;
        int currentEnd = -1;

        for (SentenceRange sentence : sentences) {
            if (currentStart < 0) {
                // The first chunk starts at offset 0 rather than at the sentence start, so any
                // text before the first sentence stays in it.
                currentStart = 0;
                currentEnd = sentence.end();
                continue;
            }

            // Both lengths exclude surrounding whitespace and use the configured length function.
            int preLength = measureLength(normalized, currentStart, currentEnd);
            int newLength = measureLength(normalized, currentStart, sentence.end());
            boolean increased = newLength > preLength;

            // Flushes before a sentence that would overflow the chunk; preLength > 0 avoids
            // flushing a chunk that measures nothing. A single sentence longer than maxChunkSize
            // still becomes its own oversized chunk.
            if (newLength > config.maxChunkSize && preLength > 0) {
                addChunk(normalized, chunks, currentStart, currentEnd);
                currentStart = currentEnd;
                // The next chunk begins where the flushed one ended, so text between sentences is
                // never dropped; max keeps the end from falling before the start.
                currentEnd = Math.max(currentStart, sentence.end());
                continue;
            }

            // Once the chunk reaches the minimum, it is flushed before the next sentence that
            // grows it, so chunks tend to stop near minChunkSize. Example with min 100: for
            // sentences measuring 60, then 120 together, the second is merged and the third
            // flushes the first two. increased keeps a sentence that adds no measured length from
            // starting a chunk of its own.
            if (preLength >= config.minChunkSize && increased) {
                addChunk(normalized, chunks, currentStart, currentEnd);
                currentStart = currentEnd;
                currentEnd = Math.max(currentStart, sentence.end());
                continue;
            }

            currentEnd = sentence.end();
        }

        if (currentStart >= 0) {
            // The last chunk runs to the end of the text and takes in any trailing whitespace or
            // text after the last sentence.
            addChunk(normalized, chunks, currentStart, normalized.length());
        }

        return chunks.isEmpty()
                ? List.of(new TextChunk(normalized, 0, normalized.length()))
                : chunks;
    }

    /**
     * Any exception from the detector is logged and treated as no language.
     */
    private @Nullable Language detectLanguage(@Nullable String text) {
        if (text == null || text.isBlank() || languageDetector == null) {
            return null;
        }
        try {
            return languageDetector.detectLanguageOf(text).orElse(null);
        } catch (Exception ex) {
            Logger.warn(ex, "Language detection failed, defaulting to generic segmentation fallback");
            return null;
        }
    }

    private List<SentenceRange> segmentSentences(@Nullable String text, @Nullable Language language) {
        if (text == null || text.isBlank()) {
            return List.of();
        }

        try {
            SentenceModel model = loadModel(language);
            if (model != null) {
                SentenceDetectorME detector = new SentenceDetectorME(model);
                // A new SentenceDetectorME is built on each call from the cached model;
                // sentPosDetect returns character spans into the text.
                Span[] spans = detector.sentPosDetect(text);
                return toRanges(spans);
            }
            return breakSentences(text, toLocale(language));
        } catch (Exception ex) {
            Logger.warn(ex, "Sentence segmentation failed, returning no sentence ranges");
            return List.of();
        }
    }

    private static List<SentenceRange> toRanges(Span[] spans) {
        List<SentenceRange> ranges = new ArrayList<>(spans.length);
        for (Span span : spans) {
            addRange(ranges, span.getStart(), span.getEnd());
        }
        return ranges;
    }

    /**
     * Consecutive ICU boundaries from first() until DONE become half-open ranges, so the ranges
     * tile the text.
     */
    private static List<SentenceRange> breakSentences(String text, Locale locale) {
        BreakIterator iterator = BreakIterator.getSentenceInstance(locale);
        iterator.setText(text);

        int start = iterator.first();
        int end = iterator.next();
        List<SentenceRange> ranges = new ArrayList<>();
        while (end != BreakIterator.DONE) {
            addRange(ranges, start, end);
            start = end;
            end = iterator.next();
        }
        return ranges;
    }

    /**
     * Empty ranges are dropped.
     */
    private static void addRange(List<SentenceRange> ranges, int start, int end) {
        if (start < end) {
            ranges.add(new SentenceRange(start, end));
        }
    }

    /**
     * Leading and trailing whitespace is skipped by index before the length function runs; an
     * all-whitespace range measures 0 without calling it.
     */
    private int measureLength(String text, int start, int end) {
        int trimmedStart = start;
        int trimmedEnd = end;
        while (trimmedStart < trimmedEnd && Character.isWhitespace(text.charAt(trimmedStart))) {
            trimmedStart++;
        }
        while (trimmedEnd > trimmedStart && Character.isWhitespace(text.charAt(trimmedEnd - 1))) {
            trimmedEnd--;
        }
        if (trimmedStart >= trimmedEnd) {
            return 0;
        }
        var segment = text.substring(trimmedStart, trimmedEnd);
        return config.getLengthFunction().applyAsInt(segment);
    }

    private static void addChunk(String text, List<TextChunk> chunks, int start, int end) {
        // Invalid ranges and empty slices are ignored rather than producing empty chunks.
        if (start < 0 || end < start) {
            return;
        }
        var slice = text.substring(start, end);
        if (!slice.isEmpty()) {
            chunks.add(new TextChunk(slice, start, end));
        }
    }

    private static Locale toLocale(@Nullable Language language) {
        if (language == null) {
            return Locale.ROOT;
        }
        // The detector's ISO 639-1 code, lowercased, becomes the locale's language tag.
        return Locale.forLanguageTag(language.isoCode639_1().name().toLowerCase(Locale.ROOT));
    }

    private @Nullable SentenceModel loadModel(@Nullable Language language) {
        if (language == null) {
            return null;
        }

        // A cache hit returns here; a language whose preload failed is absent from the cache and
        // is read again below.
        if (sentenceModels.containsKey(language)) {
            return sentenceModels.get(language);
        }

        var modelName = getModelFileName(language);
        if (modelName != null) {
            try {
                return readModel(language, modelName);
            } catch (IOException e) {
                // A load failure is logged at debug level and yields null, which leads to ICU
                // segmentation.
                Logger.debug(e, "Failed to load sentence model for language: {}", language);
            }
        }
        return null;
    }

    private @Nullable String getModelFileName(Language language) {
        return modelFiles.get(language);
    }

    private SentenceModel readModel(Language lang, String modelFile) throws IOException {
        // The resource is looked up from the classpath root, and try-with-resources closes the
        // stream; only a successfully parsed model is cached.
        try (var inputStream = getClass().getResourceAsStream("/models/" + modelFile)) {
            if (inputStream != null) {
                var model = new SentenceModel(inputStream);
                sentenceModels.put(lang, model);
                return model;
            } else {
                throw new IOException("Model file not found: " + modelFile);
            }
        }
    }

    /** Configuration for {@link SentenceSplitter}. */
    public record Config(
            int maxChunkSize,
            int minChunkSize,
            boolean detectLanguage,
            ToIntFunction<String> lengthFunction
    ) {
        /**
         * Requires max > 0, 0 <= min < max and a non-null length function; detectLanguage has no
         * constraint.
         */
        public Config {
            if (maxChunkSize <= 0) {
                throw new IllegalArgumentException("maxChunkSize must be > 0");
            }
            if (minChunkSize < 0) {
                throw new IllegalArgumentException("minChunkSize must be >= 0");
            }
            if (minChunkSize >= maxChunkSize) {
                throw new IllegalArgumentException("minChunkSize must be less than maxChunkSize");
            }
            if (lengthFunction == null) {
                throw new IllegalArgumentException("lengthFn cannot be null");
            }
        }

        public static Builder builder() {
            return new Builder();
        }

        /**
         * Returns the maximum amount of text (measured in length units produced by {@link #lengthFunction})
         * the splitter is allowed to include in a single chunk. Larger values return bigger chunks.
         * Must be greater than zero.
         */
        public int getMaxChunkSize() { return maxChunkSize; }

        /**
         * Minimum measured length the current chunk must reach before it is flushed when the next
         * sentence would grow it. Must be non-negative and less than {@code maxChunkSize}.
         */
        public int getMinChunkSize() { return minChunkSize; }

        /**
         * When {@code true}, the splitter detects the language of each input and preloads the bundled
         * OpenNLP sentence models up front (falling back to ICU break iterators otherwise).
         * Turning this off skips language detection and always uses English.
         */
        public boolean getDetectLanguage() { return detectLanguage; }

        /**
         * Provides the length calculation used while grouping sentences. By default this counts
         * characters; callers can plug in a tokenizer-aware function to approximate model token limits.
         */
        public ToIntFunction<String> getLengthFunction() { return lengthFunction; }

        /**
         * Setters do not validate; build applies the Config checks. The default length function
         * counts UTF-16 code units.
         */
        public static final class Builder {
            /**
             * Defaults are 4000 max, 100 min, detection on and length by String::length.
             */
            private int maxChunkSize = 4000;
            private int minChunkSize = 100;
            private boolean detectLanguage = true;
            private ToIntFunction<String> lengthFunction = String::length;

            public Builder setMaxChunkSize(int maxChunkSize) {
                this.maxChunkSize = maxChunkSize;
                return this;
            }

            public Builder setMinChunkSize(int minChunkSize) {
                this.minChunkSize = minChunkSize;
                return this;
            }

            public Builder setDetectLanguage(boolean detectLanguage) {
                this.detectLanguage = detectLanguage;
                return this;
            }

            public Builder setLengthFunction(ToIntFunction<String> lengthFunction) {
                this.lengthFunction = lengthFunction;
                return this;
            }

            public Config build() {
                return new Config(maxChunkSize, minChunkSize, detectLanguage, lengthFunction);
            }
        }
    }

    /**
     * Half-open character offsets [start, end) into the input text.
     */
    private record SentenceRange(int start, int end) { }
}
