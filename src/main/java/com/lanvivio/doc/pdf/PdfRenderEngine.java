package com.lanvivio.doc.pdf;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Identifies an available PDF rendering engine for the OCR PDF pipeline.
 *
 * <p>{@link #PDFIUM} is listed first in the startup probe order.</p>
 */
public enum PdfRenderEngine {
    /** Apache PDFBox rendering. */
    PDFBOX("pdfbox", "PDFBox"),
    /** PDFium rendering. */
    PDFIUM("pdfium", "PDFium");

    /**
     * The probe tries PDFIUM first, while the default engine is PDFBOX. The two settings are
     * independent.
     */
    private static final List<PdfRenderEngine> PROBE_ORDER = List.of(PDFIUM, PDFBOX);
    private static final PdfRenderEngine DEFAULT_ENGINE = PDFBOX;
    /**
     * Enum constants are initialized before this field, so buildCliValueMap can iterate values().
     */
    private static final Map<String, PdfRenderEngine> BY_CLI_VALUE = buildCliValueMap();

    private final String cliValue;
    private final String displayName;

    PdfRenderEngine(String cliValue, String displayName) {
        this.cliValue = Objects.requireNonNull(cliValue, "cliValue");
        this.displayName = Objects.requireNonNull(displayName, "displayName");
    }

    /**
     * Returns the CLI/config value for this engine.
     *
     * @return stable CLI/config value
     */
    public String getCliValue() {
        return cliValue;
    }

    /**
     * Returns the human-readable engine name.
     *
     * @return user-facing display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Returns the startup probe order used when the engine is not configured explicitly.
     *
     * @return immutable startup probe order
     */
    public static List<PdfRenderEngine> getProbeOrder() {
        return PROBE_ORDER;
    }

    /**
     * Returns the preferred engine attempted first by the startup probe.
     *
     * @return the first engine in {@link #getProbeOrder()}
     */
    public static PdfRenderEngine preferredInProbeOrder() {
        return PROBE_ORDER.getFirst();
    }

    /**
     * Returns the default runtime engine.
     *
     * @return the default runtime engine
     */
    public static PdfRenderEngine defaultEngine() {
        return DEFAULT_ENGINE;
    }

    /**
     * Resolves a PDF render engine from its CLI/config value.
     *
     * @param value CLI/config value such as {@code "pdfium"} or {@code "pdfbox"}
     * @return matching engine
     * @throws IllegalArgumentException if the value is unknown
     * @throws NullPointerException if {@code value} is {@code null}
     */
    public static PdfRenderEngine fromCliValue(String value) {
        Objects.requireNonNull(value, "value");
        // The lookup key is trimmed and lower-cased, so " PDFium " resolves to PDFIUM. Locale.US
        // keeps case mapping independent of the default locale.
        PdfRenderEngine engine = BY_CLI_VALUE.get(normalizeCliValue(value));
        if (engine != null) {
            return engine;
        }
        throw new IllegalArgumentException(
            "Invalid PDF render engine '" + value + "'. Expected "
                + describeCliValues() + ".");
    }

    /**
     * Returns a user-facing list of supported CLI/config values in probe order.
     *
     * @return supported values joined with {@code " or "}
     */
    public static String describeCliValues() {
        // Produces "pdfium or pdfbox" in probe order. The orElse text is used only if the probe
        // order is empty.
        return PROBE_ORDER.stream()
            .map(PdfRenderEngine::getCliValue)
            .reduce((left, right) -> left + " or " + right)
            .orElse("pdfium or pdfbox");
    }

    private static Map<String, PdfRenderEngine> buildCliValueMap() {
        Map<String, PdfRenderEngine> values = new LinkedHashMap<>();
        for (PdfRenderEngine engine : PdfRenderEngine.values()) {
            // Two engines whose values match after normalization make class initialization fail.
            PdfRenderEngine previous = values.putIfAbsent(normalizeCliValue(engine.getCliValue()), engine);
            if (previous != null) {
                throw new IllegalStateException(
                    "Duplicate PDF render engine CLI value '" + engine.getCliValue() + "'");
            }
        }
        // The returned map is immutable, so lookups cannot change it after class initialization.
        return Map.copyOf(values);
    }

    private static String normalizeCliValue(String value) {
        return value.trim().toLowerCase(Locale.US);
    }
}
