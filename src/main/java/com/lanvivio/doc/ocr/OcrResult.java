package com.lanvivio.doc.ocr;

import java.util.Objects;

/** OCR parsing result including raw JSON payload and normalized layout. */
public record OcrResult(String rawJson, OcrCells layout) {
    /**
     * Creates an OCR parsing result.
     *
     * @param rawJson raw JSON payload
     * @param layout normalized OCR layout
     */
    public OcrResult {
        // Both fields are required, but a layout whose cell list is null is still accepted.
        Objects.requireNonNull(rawJson, "rawJson");
        Objects.requireNonNull(layout, "layout");
    }
}
