/*
 * Answers language questions for a text by forwarding them to a lazily built lingua detector and
 * converting its languages to this package's Language by constant name. Single-text calls map
 * straight through. detectMultipleLanguagesOf first splits the text into words and detects each
 * one, then repeatedly merges small runs and re-detects the merged span until every run is large
 * enough. The delegate is the only state shared between calls and is created at most once, either
 * in the constructor or by the first call that needs it.
 */
package ai.melteria.lingua.internal;

import ai.melteria.lingua.ConfidenceValue;
import ai.melteria.lingua.DetectionResult;
import ai.melteria.lingua.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detection engine behind LanguageDetector. The n-gram models this package reads are not
 * available, so detection is handed to the lingua library (com.github.pemistahl), built with
 * exactly the configured languages (matched by enum name) and settings. Its models are loaded
 * per language on first need, or all at construction when preloading is asked for.
 */
public final class DetectorEngine {
    /**
     * A word is a letter followed by letters, combining marks or apostrophes (straight or curly),
     * so digits, spaces and other punctuation only separate words.
     */
    private static final Pattern WORD = Pattern.compile("\\p{L}[\\p{L}\\p{M}'’]*");
    private static final int MIN_SECTION_WORDS = 3;

    private final Set<Language> languages;
    private final double minimumRelativeDistance;
    private final boolean lowAccuracyMode;
    /**
     * volatile so that the double-checked locking in delegate() publishes a fully built detector
     * to other threads.
     */
    private volatile com.github.pemistahl.lingua.api.LanguageDetector delegate;

    public DetectorEngine(Set<Language> languages, double minimumRelativeDistance, boolean preloadLanguageModels,
                          boolean lowAccuracyMode) {
        // Copied so that later changes to the caller's set don't change which languages a lazily
        // built delegate gets.
        this.languages = Set.copyOf(languages);
        this.minimumRelativeDistance = minimumRelativeDistance;
        this.lowAccuracyMode = lowAccuracyMode;
        if (preloadLanguageModels) {
            this.delegate = build(true);
        }
    }

    public Optional<Language> detectLanguageOf(String text) {
        return toLanguage(delegate().detectLanguageOf(text));
    }

    /**
     * Most likely language first, as the delegate orders them.
     */
    public List<ConfidenceValue> computeLanguageConfidenceValues(String text) {
        List<ConfidenceValue> values = new ArrayList<>();
        // Entries the delegate reports as UNKNOWN are dropped by toLanguage.
        for (Map.Entry<com.github.pemistahl.lingua.api.Language, Double> entry
                : delegate().computeLanguageConfidenceValues(text).entrySet()) {
            toLanguage(entry.getKey()).ifPresent(language -> values.add(new ConfidenceValue(language, entry.getValue())));
        }
        return values;
    }

    /**
     * 0.0 for a language that is not configured or not found in the text.
     */
    public double computeLanguageConfidence(String text, Language language) {
        // Recomputes every confidence value and picks one by linear search, so asking about
        // several languages repeats the full computation each time.
        for (ConfidenceValue value : computeLanguageConfidenceValues(text)) {
            if (value.language() == language) {
                return value.value();
            }
        }
        return 0.0;
    }

    /**
     * Detects the language of each word and joins neighbouring words of one language into a
     * section. Then, while a section has fewer than MIN_SECTION_WORDS words, the smallest one is
     * joined to its larger neighbour and the joined text detected again; neighbours that agree are
     * joined. Sections tile the text: the first starts at 0, each next one where the previous ends,
     * the last ends at the text's end. A text without words gives no sections.
     */
    public List<DetectionResult> detectMultipleLanguagesOf(String text) {
        List<Section> sections = new ArrayList<>();
        Matcher matcher = WORD.matcher(text);
        while (matcher.find()) {
            Language language = detectLanguageOf(matcher.group()).orElse(null);
            Section last = sections.isEmpty() ? null : sections.get(sections.size() - 1);
            // A word without a language stays with the words before it.
            if (last != null && (language == null || last.language == null || language == last.language)) {
                last.wordCount++;
                last.language = last.language == null ? language : last.language;
            } else {
                // The first section starts at 0 even if the text opens with spaces or punctuation;
                // later ones start at their first word, which leaves the gap before that word in
                // the previous section.
                sections.add(new Section(sections.isEmpty() ? 0 : matcher.start(), language));
            }
        }
        while (sections.size() > 1) {
            int smallest = 0;
            for (int index = 1; index < sections.size(); index++) {
                // Strict comparison, so among equally small sections the leftmost is merged first.
                if (sections.get(index).wordCount < sections.get(smallest).wordCount) {
                    smallest = index;
                }
            }
            if (sections.get(smallest).wordCount >= MIN_SECTION_WORDS) {
                break;
            }
            // The first and last sections have only one neighbour; otherwise the right neighbour
            // is taken only when it has strictly more words. Example: counts 4, 1, 2 choose the
            // left (4), giving 5, 2.
            int other = smallest == 0
                    || (smallest + 1 < sections.size()
                        && sections.get(smallest + 1).wordCount > sections.get(smallest - 1).wordCount)
                    ? smallest + 1 : smallest - 1;
            int first = Math.min(smallest, other);
            Section joined = sections.get(first);
            // Removing the right section of the pair and keeping the left keeps the joined
            // section's start at the earlier position, so the tiling is unchanged.
            joined.wordCount += sections.remove(first + 1).wordCount;
            // The joined span runs up to the next section's start; if detection finds nothing, the
            // left section's language is kept.
            joined.language = detectLanguageOf(text.substring(joined.start, end(sections, first, text)))
                    .orElse(joined.language);
            // Merging can make a section match its neighbour, so runs of the same language are
            // collapsed; each outer pass removes at least one section, so the loop ends.
            for (int index = 1; index < sections.size(); ) {
                if (sections.get(index).language == sections.get(index - 1).language) {
                    sections.get(index - 1).wordCount += sections.remove(index).wordCount;
                } else {
                    index++;
                }
            }
        }
        List<DetectionResult> results = new ArrayList<>(sections.size());
        for (int index = 0; index < sections.size(); index++) {
            Section section = sections.get(index);
            // A null language remains only when no word in the whole text got one, which leaves a
            // single section and an empty result.
            if (section.language != null) {
                results.add(new DetectionResult(section.start, end(sections, index, text), section.wordCount,
                        section.language));
            }
        }
        return results;
    }

    private static int end(List<Section> sections, int index, String text) {
        // A section ends where the next one begins, and the last one ends at the text's end.
        return index + 1 < sections.size() ? sections.get(index + 1).start : text.length();
    }

    private com.github.pemistahl.lingua.api.LanguageDetector delegate() {
        com.github.pemistahl.lingua.api.LanguageDetector current = delegate;
        if (current == null) {
            synchronized (this) {
                // Checked again under the lock because another thread may have built the delegate
                // while this one waited.
                current = delegate;
                if (current == null) {
                    current = build(false);
                    delegate = current;
                }
            }
        }
        return current;
    }

    private com.github.pemistahl.lingua.api.LanguageDetector build(boolean preload) {
        com.github.pemistahl.lingua.api.Language[] selected = languages.stream()
                .map(language -> com.github.pemistahl.lingua.api.Language.valueOf(language.name()))
                .toArray(com.github.pemistahl.lingua.api.Language[]::new);
        var builder = com.github.pemistahl.lingua.api.LanguageDetectorBuilder.fromLanguages(selected)
                .withMinimumRelativeDistance(minimumRelativeDistance);
        if (preload) {
            builder.withPreloadedLanguageModels();
        }
        if (lowAccuracyMode) {
            builder.withLowAccuracyMode();
        }
        return builder.build();
    }

    /**
     * The delegate answers UNKNOWN when it finds no language.
     */
    private static Optional<Language> toLanguage(com.github.pemistahl.lingua.api.Language language) {
        if (language == com.github.pemistahl.lingua.api.Language.UNKNOWN) {
            return Optional.empty();
        }
        // The same name-based mapping in the other direction; a lingua language with no constant
        // here makes valueOf throw.
        return Optional.of(Language.valueOf(language.name()));
    }

    private static final class Section {
        private final int start;
        private Language language;
        /**
         * Starts at 1 because a section is created for the word that opens it.
         */
        private int wordCount = 1;

        private Section(int start, Language language) {
            this.start = start;
            this.language = language;
        }
    }
}
