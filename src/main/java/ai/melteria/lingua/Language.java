/*
 * Catalogues each supported language as an enum constant carrying a display name, two ISO codes,
 * the set of alphabets it is written in and, for some, a string of characters. Constants are built
 * through setOf and one of two constructors. Once all constants exist, a static block fills three
 * lookup maps that the from* methods read. Every set-returning method builds a fresh EnumSet on
 * each call, so callers may modify results without affecting the constants.
 */
package ai.melteria.lingua;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public enum Language {
    /**
     * A constant given four arguments goes through the delegating constructor, which leaves
     * uniqueCharacters null; only constants with a fifth string argument, such as AZERBAIJANI
     * below, carry a non-null value.
     */
    AFRIKAANS("Afrikaans", IsoCode639_1.AF, IsoCode639_3.AFR, setOf(Alphabet.LATIN)),
    ALBANIAN("Albanian", IsoCode639_1.SQ, IsoCode639_3.SQI, setOf(Alphabet.LATIN)),
    ARABIC("Arabic", IsoCode639_1.AR, IsoCode639_3.ARA, setOf(Alphabet.ARABIC)),
    ARMENIAN("Armenian", IsoCode639_1.HY, IsoCode639_3.HYE, setOf(Alphabet.ARMENIAN)),
    AZERBAIJANI("Azerbaijani", IsoCode639_1.AZ, IsoCode639_3.AZE, setOf(Alphabet.LATIN), "Əə"),
    BASQUE("Basque", IsoCode639_1.EU, IsoCode639_3.EUS, setOf(Alphabet.LATIN)),
    BELARUSIAN("Belarusian", IsoCode639_1.BE, IsoCode639_3.BEL, setOf(Alphabet.CYRILLIC)),
    BENGALI("Bengali", IsoCode639_1.BN, IsoCode639_3.BEN, setOf(Alphabet.BENGALI)),
    BOKMAL("Bokmal", IsoCode639_1.NB, IsoCode639_3.NOB, setOf(Alphabet.LATIN)),
    BOSNIAN("Bosnian", IsoCode639_1.BS, IsoCode639_3.BOS, setOf(Alphabet.LATIN)),
    BULGARIAN("Bulgarian", IsoCode639_1.BG, IsoCode639_3.BUL, setOf(Alphabet.CYRILLIC)),
    CATALAN("Catalan", IsoCode639_1.CA, IsoCode639_3.CAT, setOf(Alphabet.LATIN), "Ïï"),
    CHINESE("Chinese", IsoCode639_1.ZH, IsoCode639_3.ZHO, setOf(Alphabet.HAN)),
    CROATIAN("Croatian", IsoCode639_1.HR, IsoCode639_3.HRV, setOf(Alphabet.LATIN)),
    CZECH("Czech", IsoCode639_1.CS, IsoCode639_3.CES, setOf(Alphabet.LATIN), "ĚěŘřŮů"),
    DANISH("Danish", IsoCode639_1.DA, IsoCode639_3.DAN, setOf(Alphabet.LATIN)),
    DUTCH("Dutch", IsoCode639_1.NL, IsoCode639_3.NLD, setOf(Alphabet.LATIN)),
    ENGLISH("English", IsoCode639_1.EN, IsoCode639_3.ENG, setOf(Alphabet.LATIN)),
    ESPERANTO("Esperanto", IsoCode639_1.EO, IsoCode639_3.EPO, setOf(Alphabet.LATIN), "ĈĉĜĝĤĥĴĵŜŝŬŭ"),
    ESTONIAN("Estonian", IsoCode639_1.ET, IsoCode639_3.EST, setOf(Alphabet.LATIN)),
    FINNISH("Finnish", IsoCode639_1.FI, IsoCode639_3.FIN, setOf(Alphabet.LATIN)),
    FRENCH("French", IsoCode639_1.FR, IsoCode639_3.FRA, setOf(Alphabet.LATIN)),
    GANDA("Ganda", IsoCode639_1.LG, IsoCode639_3.LUG, setOf(Alphabet.LATIN)),
    GEORGIAN("Georgian", IsoCode639_1.KA, IsoCode639_3.KAT, setOf(Alphabet.GEORGIAN)),
    GERMAN("German", IsoCode639_1.DE, IsoCode639_3.DEU, setOf(Alphabet.LATIN), "ß"),
    GREEK("Greek", IsoCode639_1.EL, IsoCode639_3.ELL, setOf(Alphabet.GREEK)),
    GUJARATI("Gujarati", IsoCode639_1.GU, IsoCode639_3.GUJ, setOf(Alphabet.GUJARATI)),
    HEBREW("Hebrew", IsoCode639_1.HE, IsoCode639_3.HEB, setOf(Alphabet.HEBREW)),
    HINDI("Hindi", IsoCode639_1.HI, IsoCode639_3.HIN, setOf(Alphabet.DEVANAGARI)),
    HUNGARIAN("Hungarian", IsoCode639_1.HU, IsoCode639_3.HUN, setOf(Alphabet.LATIN), "ŐőŰű"),
    ICELANDIC("Icelandic", IsoCode639_1.IS, IsoCode639_3.ISL, setOf(Alphabet.LATIN)),
    INDONESIAN("Indonesian", IsoCode639_1.ID, IsoCode639_3.IND, setOf(Alphabet.LATIN)),
    IRISH("Irish", IsoCode639_1.GA, IsoCode639_3.GLE, setOf(Alphabet.LATIN)),
    ITALIAN("Italian", IsoCode639_1.IT, IsoCode639_3.ITA, setOf(Alphabet.LATIN)),
    /**
     * JAPANESE is the only constant with more than one alphabet, so allWithSingleUniqueScript,
     * which requires exactly one, never returns it, while filterByScript(Alphabet.HAN) includes it
     * alongside CHINESE.
     */
    JAPANESE("Japanese", IsoCode639_1.JA, IsoCode639_3.JPN, setOf(Alphabet.HIRAGANA, Alphabet.KATAKANA, Alphabet.HAN)),
    KAZAKH("Kazakh", IsoCode639_1.KK, IsoCode639_3.KAZ, setOf(Alphabet.CYRILLIC), "ӘәҒғҚқҢңҰұ"),
    KOREAN("Korean", IsoCode639_1.KO, IsoCode639_3.KOR, setOf(Alphabet.HANGUL)),
    /**
     * LATIN is the one constant that allSpokenOnes removes.
     */
    LATIN("Latin", IsoCode639_1.LA, IsoCode639_3.LAT, setOf(Alphabet.LATIN)),
    LATVIAN("Latvian", IsoCode639_1.LV, IsoCode639_3.LAV, setOf(Alphabet.LATIN), "ĢģĶķĻļŅņ"),
    LITHUANIAN("Lithuanian", IsoCode639_1.LT, IsoCode639_3.LIT, setOf(Alphabet.LATIN), "ĖėĮįŲų"),
    MACEDONIAN("Macedonian", IsoCode639_1.MK, IsoCode639_3.MKD, setOf(Alphabet.CYRILLIC), "ЃѓЅѕЌќЏџ"),
    MALAY("Malay", IsoCode639_1.MS, IsoCode639_3.MSA, setOf(Alphabet.LATIN)),
    MAORI("Maori", IsoCode639_1.MI, IsoCode639_3.MRI, setOf(Alphabet.LATIN)),
    MARATHI("Marathi", IsoCode639_1.MR, IsoCode639_3.MAR, setOf(Alphabet.DEVANAGARI), "ळ"),
    MONGOLIAN("Mongolian", IsoCode639_1.MN, IsoCode639_3.MON, setOf(Alphabet.CYRILLIC)),
    NYNORSK("Nynorsk", IsoCode639_1.NN, IsoCode639_3.NNO, setOf(Alphabet.LATIN)),
    PERSIAN("Persian", IsoCode639_1.FA, IsoCode639_3.FAS, setOf(Alphabet.ARABIC)),
    POLISH("Polish", IsoCode639_1.PL, IsoCode639_3.POL, setOf(Alphabet.LATIN), "ŁłŃńŚśŹź"),
    PORTUGUESE("Portuguese", IsoCode639_1.PT, IsoCode639_3.POR, setOf(Alphabet.LATIN)),
    PUNJABI("Punjabi", IsoCode639_1.PA, IsoCode639_3.PAN, setOf(Alphabet.GURMUKHI)),
    ROMANIAN("Romanian", IsoCode639_1.RO, IsoCode639_3.RON, setOf(Alphabet.LATIN), "Țţ"),
    RUSSIAN("Russian", IsoCode639_1.RU, IsoCode639_3.RUS, setOf(Alphabet.CYRILLIC)),
    SERBIAN("Serbian", IsoCode639_1.SR, IsoCode639_3.SRP, setOf(Alphabet.CYRILLIC), "ЂђЋћ"),
    SHONA("Shona", IsoCode639_1.SN, IsoCode639_3.SNA, setOf(Alphabet.LATIN)),
    SLOVAK("Slovak", IsoCode639_1.SK, IsoCode639_3.SLK, setOf(Alphabet.LATIN), "ĹĺĽľŔŕ"),
    SLOVENE("Slovene", IsoCode639_1.SL, IsoCode639_3.SLV, setOf(Alphabet.LATIN)),
    SOMALI("Somali", IsoCode639_1.SO, IsoCode639_3.SOM, setOf(Alphabet.LATIN)),
    SOTHO("Sotho", IsoCode639_1.ST, IsoCode639_3.SOT, setOf(Alphabet.LATIN)),
    SPANISH("Spanish", IsoCode639_1.ES, IsoCode639_3.SPA, setOf(Alphabet.LATIN), "¿¡"),
    SWAHILI("Swahili", IsoCode639_1.SW, IsoCode639_3.SWA, setOf(Alphabet.LATIN)),
    SWEDISH("Swedish", IsoCode639_1.SV, IsoCode639_3.SWE, setOf(Alphabet.LATIN)),
    TAGALOG("Tagalog", IsoCode639_1.TL, IsoCode639_3.TGL, setOf(Alphabet.LATIN)),
    TAMIL("Tamil", IsoCode639_1.TA, IsoCode639_3.TAM, setOf(Alphabet.TAMIL)),
    TELUGU("Telugu", IsoCode639_1.TE, IsoCode639_3.TEL, setOf(Alphabet.TELUGU)),
    THAI("Thai", IsoCode639_1.TH, IsoCode639_3.THA, setOf(Alphabet.THAI)),
    TSONGA("Tsonga", IsoCode639_1.TS, IsoCode639_3.TSO, setOf(Alphabet.LATIN)),
    TSWANA("Tswana", IsoCode639_1.TN, IsoCode639_3.TSN, setOf(Alphabet.LATIN)),
    TURKISH("Turkish", IsoCode639_1.TR, IsoCode639_3.TUR, setOf(Alphabet.LATIN)),
    UKRAINIAN("Ukrainian", IsoCode639_1.UK, IsoCode639_3.UKR, setOf(Alphabet.CYRILLIC), "ҐґЄєЇї"),
    URDU("Urdu", IsoCode639_1.UR, IsoCode639_3.URD, setOf(Alphabet.ARABIC)),
    /**
     * The two string literals are joined at compile time into a single uniqueCharacters value.
     */
    VIETNAMESE("Vietnamese", IsoCode639_1.VI, IsoCode639_3.VIE, setOf(Alphabet.LATIN),
        "ẰằẦầẲẳẨẩẴẵẪẫẮắẤấẠạẶặẬậỀềẺẻỂểẼẽỄễẾếỆệỈỉĨĩỊị"
            + "ƠơỒồỜờỎỏỔổỞởỖỗỠỡỐốỚớỘộỢợƯưỪừỦủỬửŨũỮữỨứỤụỰựỲỳỶỷỸỹỴỵ"),
    WELSH("Welsh", IsoCode639_1.CY, IsoCode639_3.CYM, setOf(Alphabet.LATIN)),
    XHOSA("Xhosa", IsoCode639_1.XH, IsoCode639_3.XHO, setOf(Alphabet.LATIN)),
    YORUBA("Yoruba", IsoCode639_1.YO, IsoCode639_3.YOR, setOf(Alphabet.LATIN), "Ṣṣ"),
    ZULU("Zulu", IsoCode639_1.ZU, IsoCode639_3.ZUL, setOf(Alphabet.LATIN));

    /**
     * Serves as the display name returned by toString and, lowercased, as the key in BY_RUST_NAME.
     */
    private final String rustName;
    private final IsoCode639_1 isoCode639_1;
    private final IsoCode639_3 isoCode639_3;
    /**
     * Read directly by filterByScript and allWithSingleUniqueScript.
     */
    private final EnumSet<Alphabet> alphabets;
    /**
     * Null for constants built with the four-argument constructor; callers of uniqueCharacters()
     * must handle that.
     */
    private final String uniqueCharacters;

    Language(
            final String rustName,
            final IsoCode639_1 isoCode639_1,
            final IsoCode639_3 isoCode639_3,
            final EnumSet<Alphabet> alphabets) {
        this(rustName, isoCode639_1, isoCode639_3, alphabets, null);
    }

    Language(
            final String rustName,
            final IsoCode639_1 isoCode639_1,
            final IsoCode639_3 isoCode639_3,
            final EnumSet<Alphabet> alphabets,
            final String uniqueCharacters) {
        this.rustName = rustName;
        this.isoCode639_1 = isoCode639_1;
        this.isoCode639_3 = isoCode639_3;
        this.alphabets = alphabets;
        this.uniqueCharacters = uniqueCharacters;
    }

    /**
     * Builds an EnumSet from one required alphabet plus any extras; requiring first keeps the set
     * non-empty, and a repeated alphabet leaves a single entry. For JAPANESE, setOf(HIRAGANA,
     * KATAKANA, HAN) yields a three-element set.
     */
    @SafeVarargs
    private static EnumSet<Alphabet> setOf(final Alphabet first, final Alphabet... rest) {
        EnumSet<Alphabet> set = EnumSet.of(first);
        for (Alphabet alphabet : rest) {
            set.add(alphabet);
        }
        return set;
    }

    public String rustName() {
        return rustName;
    }

    public IsoCode639_1 isoCode639_1() {
        return isoCode639_1;
    }

    public IsoCode639_3 isoCode639_3() {
        return isoCode639_3;
    }

    /**
     * Returns a fresh copy on every call, so adding or removing elements does not alter the
     * alphabets stored in the constant.
     */
    public Set<Alphabet> alphabets() {
        return EnumSet.copyOf(alphabets);
    }

    public String uniqueCharacters() {
        return uniqueCharacters;
    }

    /**
     * Matching ignores case: the input is lowercased with Locale.ROOT and looked up among
     * lowercased names, so "ENGLISH" and "english" both give ENGLISH. Unknown names throw
     * IllegalArgumentException, and a null value fails with NullPointerException on toLowerCase.
     */
    public static Language fromRustName(final String value) {
        Language language = BY_RUST_NAME.get(value.toLowerCase(Locale.ROOT));
        if (language == null) {
            throw new IllegalArgumentException("Unknown language: " + value);
        }
        return language;
    }

    /**
     * Returns null rather than throwing when no constant has the given code, unlike fromRustName.
     */
    public static Language fromIsoCode639_1(final IsoCode639_1 isoCode) {
        return BY_ISO_1.get(isoCode);
    }

    /**
     * Same null-on-miss behaviour as fromIsoCode639_1, read from BY_ISO_3.
     */
    public static Language fromIsoCode639_3(final IsoCode639_3 isoCode) {
        return BY_ISO_3.get(isoCode);
    }

    /**
     * A new mutable set on each call, iterated in declaration order as EnumSet follows ordinals.
     */
    public static Set<Language> all() {
        return EnumSet.allOf(Language.class);
    }

    /**
     * Starts from every constant and drops LATIN, so the result has exactly one fewer element than
     * all().
     */
    public static Set<Language> allSpokenOnes() {
        EnumSet<Language> set = EnumSet.allOf(Language.class);
        set.remove(LATIN);
        return set;
    }

    public static Set<Language> allWithArabicScript() {
        return filterByScript(Alphabet.ARABIC);
    }

    public static Set<Language> allWithCyrillicScript() {
        return filterByScript(Alphabet.CYRILLIC);
    }

    public static Set<Language> allWithDevanagariScript() {
        return filterByScript(Alphabet.DEVANAGARI);
    }

    public static Set<Language> allWithLatinScript() {
        return filterByScript(Alphabet.LATIN);
    }

    /**
     * Keeps a language only when it has exactly one alphabet and that alphabet is a key of the map
     * from Alphabet.allSupportingSingleLanguage(); the map's values are not consulted. Languages
     * with several alphabets are skipped before the lookup.
     */
    public static Set<Language> allWithSingleUniqueScript() {
        Map<Alphabet, Language> singleLanguageAlphabets = Alphabet.allSupportingSingleLanguage();
        EnumSet<Language> result = EnumSet.noneOf(Language.class);
        for (Language language : Language.values()) {
            if (language.alphabets.size() == 1) {
                Alphabet scriptOfLanguage = language.alphabets.iterator().next();
                if (singleLanguageAlphabets.containsKey(scriptOfLanguage)) {
                    result.add(language);
                }
            }
        }
        return result;
    }

    /**
     * Tests membership, not exclusivity: a language qualifies if target is any one of its
     * alphabets. Scans all constants on each call.
     */
    private static Set<Language> filterByScript(Alphabet target) {
        EnumSet<Language> result = EnumSet.noneOf(Language.class);
        for (Language language : Language.values()) {
            if (language.alphabets.contains(target)) {
                result.add(language);
            }
        }
        return result;
    }

    /**
     * These maps are declared after the constants, so they are assigned only once every
     * constructor has run; a constructor that used them or the from* methods would find them null.
     */
    private static final Map<String, Language> BY_RUST_NAME = new HashMap<>();
    private static final Map<IsoCode639_1, Language> BY_ISO_1 = new EnumMap<>(IsoCode639_1.class);
    private static final Map<IsoCode639_3, Language> BY_ISO_3 = new EnumMap<>(IsoCode639_3.class);

    static {
        // Runs after the three maps exist because static initializers execute in textual order. If
        // two constants shared a key, the later one in declaration order would overwrite the
        // earlier.
        for (Language language : values()) {
            BY_RUST_NAME.put(language.rustName.toLowerCase(Locale.ROOT), language);
            BY_ISO_1.put(language.isoCode639_1, language);
            BY_ISO_3.put(language.isoCode639_3, language);
        }
    }

    /**
     * Returns the display name, so ENGLISH prints as English; use name() for the constant's
     * identifier.
     */
    @Override
    public String toString() {
        return rustName;
    }
}
