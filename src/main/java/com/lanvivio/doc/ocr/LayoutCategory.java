package com.lanvivio.doc.ocr;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Labels found in <b>{@code lanvivio.ocr}</b> layout JSON ({@code category} /
 * {@code type} strings).
 *
 * <p>Use {@link OcrBlock#category()} for the raw string. Use {@link #fromLabel(String)}
 * when comparing case-insensitively with {@code Optional}.
 */
public enum LayoutCategory {
    /**
     * Figure or table caption.
     */
    CAPTION("Caption"),
    /**
     * Footnote text.
     */
    FOOTNOTE("Footnote"),
    /**
     * Equation or mathematical formula.
     */
    FORMULA("Formula"),
    /**
     * List item or bullet point.
     */
    LIST_ITEM("List-item"),
    /**
     * Page footer region.
     */
    PAGE_FOOTER("Page-footer"),
    /**
     * Page header region.
     */
    PAGE_HEADER("Page-header"),
    /**
     * Figure or image content.
     */
    PICTURE("Picture"),
    /**
     * Section heading or subheading.
     */
    SECTION_HEADER("Section-header"),
    /**
     * Table content.
     */
    TABLE("Table"),
    /**
     * Regular body text.
     */
    TEXT("Text"),
    /**
     * Document title.
     */
    TITLE("Title"),
    /**
     * Other layout element type.
     */
    OTHER("Other"),
    /**
     * Unknown or unrecognized category.
     */
    UNKNOWN("Unknown");

    /**
     * The canonical spelling used in the OCR JSON. BY_LABEL keys are these strings after
     * normalizeLabel.
     */
    private final String label;

    LayoutCategory(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Maps a category string to an enum constant, case-insensitively. Whitespace is trimmed,
     * letters are lower-cased, and underscores or spaces become {@code -}. Unrecognized labels stay
     * {@code Optional.empty()}.
     *
     * @param raw JSON value, or {@code null}
     *
     * @return the matching enum, or {@code Optional.empty()} for absent or unknown strings
     */
    public static Optional<LayoutCategory> fromLabel(String raw) {
        if (raw == null) {
            return Optional.empty();
        }
        String key = normalizeLabel(raw);
        // Example: " section_header " normalizes to "section-header" and maps to SECTION_HEADER.
        return Optional.ofNullable(BY_LABEL.get(key));
    }

    /**
     * OTHER and UNKNOWN are left out. fromLabel still returns them, but they do not count as
     * content.
     */
    private static final Set<LayoutCategory> CONTENT_CATEGORIES = Set.of(CAPTION, FOOTNOTE, FORMULA,
            LIST_ITEM, PAGE_FOOTER, PAGE_HEADER, PICTURE, SECTION_HEADER, TABLE, TEXT, TITLE);

    /**
     * Built during class initialization, after all constants exist, because enum constants are
     * initialized before other static fields.
     */
    private static final Map<String, LayoutCategory> BY_LABEL = buildLabelIndex();

    /**
     * Returns a stable set of the content categories: {@code Caption}, {@code Footnote},
     * {@code Formula}, {@code List-item}, {@code Page-footer}, {@code Page-header}, {@code Picture},
     * {@code Section-header}, {@code Table}, {@code Text}, {@code Title}.
     *
     * @return a non-null, immutable set; reuse safely
     */
    public static Set<LayoutCategory> getContentCategories() {
        return CONTENT_CATEGORIES;
    }

    /**
     * Builds an immutable label map; valid label strings are unique by construction.
     */
    private static Map<String, LayoutCategory> buildLabelIndex() {
        Map<String, LayoutCategory> byLabel = new HashMap<>();
        for (LayoutCategory category : LayoutCategory.values()) {
            // Labels are normalized the same way as lookups, so "List-item" is stored as
            // "list-item".
            byLabel.put(normalizeLabel(category.label), category);
        }
        return Map.copyOf(byLabel);
    }

    private static String normalizeLabel(String raw) {
        // Locale.US keeps lower-casing independent of the default locale, for example the Turkish
        // dotless i. Only '_' and ' ' become '-'. Tabs or doubled spaces inside a label produce
        // keys that match nothing.
        return raw.trim().toLowerCase(Locale.US).replace('_', '-').replace(' ', '-');
    }
}
