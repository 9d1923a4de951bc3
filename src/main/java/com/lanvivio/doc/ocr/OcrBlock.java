package com.lanvivio.doc.ocr;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/** OCR cell block with bounding box (bbox), category, and text fields. */
@JsonIgnoreProperties(ignoreUnknown = true)
public record OcrBlock(@JsonProperty("bbox") List<Double> bbox,
        @JsonProperty("category")
        @JsonAlias("type") String category,
        @JsonProperty("text")
        @JsonAlias("content") String text) {

    /**
     * Gets the bounding box coordinates.
     *
     * @return list of bounding box coordinates, or {@code null} if unavailable
     */
    @JsonProperty("bbox")
    public List<Double> getBbox() {
        // Null when the JSON has no "bbox" key. The parser also takes a top-level object that
        // carries "bbox" as a single block.
        return bbox;
    }

    /**
     * Gets the block category.
     *
     * @return category name, or {@code null} if unknown
     */
    @JsonProperty("category")
    @JsonAlias("type")
    public String getCategory() {
        // Filled from either "category" or "type" on input. It may hold any string, so map it
        // through LayoutCategory.fromLabel before comparing.
        return category;
    }

    /**
     * Gets the textual content.
     *
     * @return plain text of the block
     */
    @JsonProperty("text")
    @JsonAlias("content")
    public String getText() {
        // Filled from "text" or "content". It is null when neither key is present, because other
        // keys are ignored.
        return text;
    }
}
