/*
 * Turns OCR text output into OcrBlock records with one shared Jackson ObjectMapper. A payload
 * first loses any surrounding code fence and is read as a JSON tree; a JSON string holding more
 * JSON is decoded again, and if parsing fails, the span from the first opening bracket or brace to
 * the last matching closer is tried instead. toBlocks then accepts a bare array, an object holding
 * an array under cells, layout or elements, or a single object with a bbox.
 */
package com.lanvivio.doc.ocr;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * Parser for OCR output that extracts layout blocks from structured payloads.
 */
public final class OcrParser {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final TypeReference<List<OcrBlock>> blockListType = new TypeReference<>() {};

    private OcrParser() {
    }

    /** Parses OCR payload into normalized block list. */
    public static List<OcrBlock> parseBlocks(String payload) throws JsonProcessingException {
        Objects.requireNonNull(payload, "payload");
        return toBlocks(parseTree(payload));
    }

    /** Parses OCR payload into normalized cells wrapper. */
    public static OcrCells parseCells(String payload) throws JsonProcessingException {
        return new OcrCells(parseBlocks(payload));
    }

    /** Parses JSON payload into a tree and unwraps common wrappers. */
    private static JsonNode parseTree(String payload) throws JsonProcessingException {
        String stripped = stripFence(payload);
        try {
            JsonNode node = mapper.readTree(stripped);
            if (node != null && node.isTextual()) {
                // Handle JSON-encoded string wrapper payloads
                String inner = node.asText();
                // Recursion continues only when the decoded text differs from what was just
                // parsed. A blank string falls through and returns the textual node, which
                // toBlocks rejects.
                if (!inner.isBlank() && !inner.equals(stripped)) {
                    return parseTree(inner);
                }
            }
            return node;
        } catch (JsonProcessingException ex) {
            // Try slicing JSON out of surrounding text
            String sliced = extractJson(stripped);
            if (sliced != null && !sliced.equals(stripped)) {
                // A failure here propagates as this retry's exception, not the original one.
                return mapper.readTree(sliced);
            }
            // Reached when no bracket or brace could be sliced out, or the slice equals the input
            // that already failed.
            throw ex;
        }
    }

    private static List<OcrBlock> toBlocks(JsonNode payload) {
        if (payload == null) {
            throw new IllegalArgumentException("lanvivio.ocr output is empty");
        }
        if (payload.isArray()) {
            return mapper.convertValue(payload, blockListType);
        }
        if (payload.isObject()) {
            // Keys are tried in this order and the first one whose value is an array wins.
            // Non-array values under these keys are skipped.
            JsonNode cells = findArray(payload, "cells", "layout", "elements");
            if (cells != null) {
                return mapper.convertValue(cells, blockListType);
            }
            // An object with no cell array but with a bbox field is treated as one block.
            if (payload.has("bbox")) {
                return List.of(mapper.convertValue(payload, OcrBlock.class));
            }
        }
        throw new IllegalArgumentException("lanvivio.ocr JSON must be an array of cells");
    }

    private static @Nullable JsonNode findArray(JsonNode payload, String... keys) {
        for (String key : keys) {
            JsonNode candidate = payload.get(key);
            if (candidate != null && candidate.isArray()) {
                return candidate;
            }
        }
        return null;
    }

    private static String stripFence(String payload) {
        String trimmed = payload.trim();
        if (!trimmed.startsWith("```")) {
            return trimmed;
        }
        int firstNewline = trimmed.indexOf('\n');
        int lastFence = trimmed.lastIndexOf("```");
        // For "```json\n[1]\n```" this keeps "[1]". Without a newline or a closing fence the
        // trimmed text is returned unchanged.
        if (firstNewline > 0 && lastFence > firstNewline) {
            return trimmed.substring(firstNewline + 1, lastFence).trim();
        }
        return trimmed;
    }

    private static @Nullable String extractJson(String payload) {
        int firstBracket = payload.indexOf('[');
        int firstBrace = payload.indexOf('{');
        if (firstBracket == -1 && firstBrace == -1) {
            return null;
        }
        int start;
        char closer;
        // The earlier of the two openers decides the closer. For "result: [1, 2] done" the start
        // is 8, the last ']' is at 13, and "[1, 2]" is returned.
        if (firstBracket != -1 && (firstBrace == -1 || firstBracket < firstBrace)) {
            start = firstBracket;
            closer = ']';
        } else {
            start = firstBrace;
            closer = '}';
        }
        int end = payload.lastIndexOf(closer);
        // A closer that only appears before the opener, or not at all, gives no slice.
        if (end <= start) {
            return null;
        }
        return payload.substring(start, end + 1).trim();
    }
}
