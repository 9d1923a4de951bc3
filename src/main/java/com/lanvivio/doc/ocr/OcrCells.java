package com.lanvivio.doc.ocr;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** Normalized OCR cell list. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OcrCells(@JsonProperty("cells")@JsonAlias({"layout", "elements"}) List<OcrBlock> cells) {

    /**
     * Gets the list of OCR cells.
     *
     * @return list of OCR blocks
     */
    @JsonProperty("cells")
    @JsonAlias({"layout", "elements"})
    public List<OcrBlock> getCells() {
        // Filled from "cells", "layout" or "elements" on input. It is null when none of them is
        // present.
        return cells;
    }
}
