/*
 * Lists the scripts and derives, from each Language's alphabets(), which scripts belong to a
 * single language, so that finding such a script can point straight at one language.
 */
package ai.melteria.lingua;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scripts the supported languages are written in.
 */
public enum Alphabet {
    ARABIC,
    ARMENIAN,
    BENGALI,
    CYRILLIC,
    DEVANAGARI,
    GEORGIAN,
    GREEK,
    GUJARATI,
    GURMUKHI,
    HAN,
    HANGUL,
    HEBREW,
    HIRAGANA,
    KATAKANA,
    LATIN,
    TAMIL,
    TELUGU,
    THAI;

    /**
     * Alphabets used by exactly one language, each mapped to that language, e.g. GREEK to GREEK
     * and HANGUL to KOREAN. HAN is left out because both CHINESE and JAPANESE use it.
     */
    public static Map<Alphabet, Language> allSupportingSingleLanguage() {
        // EnumMap keeps its keys in declaration order.
        Map<Alphabet, Language> result = new EnumMap<>(Alphabet.class);
        for (Alphabet alphabet : values()) {
            Language single = null;
            int count = 0;
            for (Language language : Language.values()) {
                if (language.alphabets().contains(alphabet)) {
                    single = language;
                    count++;
                }
            }
            // A script that no language uses (count 0) is left out, like one shared by several;
            // single holds the last match but is used only when it was the only one.
            if (count == 1) {
                result.put(alphabet, single);
            }
        }
        return result;
    }
}
