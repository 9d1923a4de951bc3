package ai.melteria.lingua;

import ai.melteria.lingua.internal.DetectorEngine;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * This class configures and creates an instance of {@link LanguageDetector}.
 */
public final class LanguageDetectorBuilder {

    /**
     * Error message for missing languages in the builder.
     */
    public static final String MISSING_LANGUAGE_MESSAGE = "LanguageDetector needs at least 1 language to choose from";

    /**
     * Error message for invalid minimum relative distance.
     */
    public static final String MINIMUM_RELATIVE_DISTANCE_MESSAGE = "Minimum relative distance must lie in between 0.0 and 0.99";

    private final Set<Language> languages;
    /**
     * These defaults reach the engine unchanged unless the matching with-method is called before
     * build.
     */
    private double minimumRelativeDistance = 0.0;
    private boolean preloadLanguageModels = false;
    private boolean lowAccuracyMode = false;

    private LanguageDetectorBuilder(Set<Language> languages) {
        // Copying keeps the builder independent of later changes to the caller's set and stores
        // the languages as an EnumSet in enum declaration order.
        this.languages = EnumSet.copyOf(languages);
    }

    /**
     * Creates a builder from all available languages.
     *
     * @return a builder instance with all available languages
     */
    public static LanguageDetectorBuilder fromAllLanguages() {
        return new LanguageDetectorBuilder(Language.all());
    }

    /**
     * Creates a builder from all spoken languages.
     *
     * @return a builder instance with all spoken languages
     */
    public static LanguageDetectorBuilder fromAllSpokenLanguages() {
        return new LanguageDetectorBuilder(Language.allSpokenOnes());
    }

    /**
     * Creates a builder from all languages supporting Arabic script.
     *
     * @return a builder instance with all Arabic-script languages
     */
    public static LanguageDetectorBuilder fromAllLanguagesWithArabicScript() {
        return new LanguageDetectorBuilder(Language.allWithArabicScript());
    }

    /**
     * Creates a builder from all languages supporting Cyrillic script.
     *
     * @return a builder instance with all Cyrillic-script languages
     */
    public static LanguageDetectorBuilder fromAllLanguagesWithCyrillicScript() {
        return new LanguageDetectorBuilder(Language.allWithCyrillicScript());
    }

    /**
     * Creates a builder from all languages supporting Devanagari script.
     *
     * @return a builder instance with all Devanagari-script languages
     */
    public static LanguageDetectorBuilder fromAllLanguagesWithDevanagariScript() {
        return new LanguageDetectorBuilder(Language.allWithDevanagariScript());
    }

    /**
     * Creates a builder from all languages supporting Latin script.
     *
     * @return a builder instance with all Latin-script languages
     */
    public static LanguageDetectorBuilder fromAllLanguagesWithLatinScript() {
        return new LanguageDetectorBuilder(Language.allWithLatinScript());
    }

    /**
     * Creates a builder from all languages except the excluded ones.
     *
     * @param excludedLanguages languages to exclude
     * @return a builder instance for the remaining languages
     */
    public static LanguageDetectorBuilder fromAllLanguagesWithout(Language... excludedLanguages) {
        Set<Language> languages = Language.all();
        // Duplicates among the excluded languages are harmless because removal is by value. The
        // emptiness check runs after removal, so excluding every language is rejected.
        languages.removeAll(Arrays.asList(excludedLanguages));
        if (languages.isEmpty()) {
            throw new IllegalArgumentException(MISSING_LANGUAGE_MESSAGE);
        }
        return new LanguageDetectorBuilder(languages);
    }

    /**
     * Creates a builder from the specified languages.
     *
     * @param includedLanguages languages to include
     * @return a builder instance for the specified languages
     */
    public static LanguageDetectorBuilder fromLanguages(Language... includedLanguages) {
        // Only the array length is checked. Repeated languages still leave at least one entry,
        // because the set collapses duplicates.
        if (includedLanguages.length == 0) {
            throw new IllegalArgumentException(MISSING_LANGUAGE_MESSAGE);
        }
        Set<Language> languages = EnumSet.noneOf(Language.class);
        languages.addAll(Arrays.asList(includedLanguages));
        return new LanguageDetectorBuilder(languages);
    }

    /**
     * Creates a builder from ISO 639-1 codes.
     *
     * @param isoCodes ISO codes to include
     * @return a builder instance for the specified ISO codes
     */
    public static LanguageDetectorBuilder fromIsoCodes639_1(IsoCode639_1... isoCodes) {
        if (isoCodes.length == 0) {
            throw new IllegalArgumentException(MISSING_LANGUAGE_MESSAGE);
        }
        Set<Language> languages = EnumSet.noneOf(Language.class);
        for (IsoCode639_1 isoCode : isoCodes) {
            // Several codes that map to the same language produce one entry in the set.
            languages.add(Language.fromIsoCode639_1(isoCode));
        }
        return new LanguageDetectorBuilder(languages);
    }

    /**
     * Creates a builder from ISO 639-3 codes.
     *
     * @param isoCodes ISO codes to include
     * @return a builder instance for the specified ISO codes
     */
    public static LanguageDetectorBuilder fromIsoCodes639_3(IsoCode639_3... isoCodes) {
        // An empty argument list is rejected before any lookup is done.
        if (isoCodes.length == 0) {
            throw new IllegalArgumentException(MISSING_LANGUAGE_MESSAGE);
        }
        Set<Language> languages = EnumSet.noneOf(Language.class);
        for (IsoCode639_3 isoCode : isoCodes) {
            languages.add(Language.fromIsoCode639_3(isoCode));
        }
        return new LanguageDetectorBuilder(languages);
    }

    /**
     * Sets a minimum relative probability distance threshold.
     *
     * @param distance a value from {@code 0.0} up to {@code 0.99}
     * @return the current builder
     */
    public LanguageDetectorBuilder withMinimumRelativeDistance(double distance) {
        // Both bounds are inclusive: 0.0 and 0.99 are accepted, while 1.0 and any negative value
        // throw.
        if (distance < 0.0 || distance > 0.99) {
            throw new IllegalArgumentException(MINIMUM_RELATIVE_DISTANCE_MESSAGE);
        }
        this.minimumRelativeDistance = distance;
        return this;
    }

    /**
     * Preloads all configured language models.
     *
     * @return the current builder
     */
    public LanguageDetectorBuilder withPreloadedLanguageModels() {
        // This flag can only be switched on. No builder method resets it.
        this.preloadLanguageModels = true;
        return this;
    }

    /**
     * Enables low-accuracy mode.
     *
     * @return the current builder
     */
    public LanguageDetectorBuilder withLowAccuracyMode() {
        this.lowAccuracyMode = true;
        return this;
    }

    /**
     * Creates a language detector instance.
     *
     * @return a configured language detector
     */
    public LanguageDetector build() {
        // Each call creates a new engine from the builder's current state, so build may be called
        // more than once.
        DetectorEngine engine = new DetectorEngine(
                languages,
                minimumRelativeDistance,
                preloadLanguageModels,
                lowAccuracyMode
        );
        return new LanguageDetector(engine);
    }
}
