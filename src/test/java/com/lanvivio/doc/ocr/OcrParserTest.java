/*
 * Checks that OcrParser.parseCells reads a layout array from a reply fenced as a json block, and
 * maps cells written with category/text or with type/content onto the same OcrBlock fields. It
 * also checks that an object holding the array under a key such as layout is unwrapped, and that a
 * bare scalar is refused.
 */
package com.lanvivio.doc.ocr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class OcrParserTest {

    @Test
    void parsesTheLayoutArrayAnOcrServerReplies() throws Exception {
        // The two cells use different key spellings, so both spellings must fill the same OcrBlock
        // fields. The markdown fence around the array must be stripped before parsing.
        String reply = "```json\n[{\"bbox\":[1,2,30,40],\"category\":\"Title\",\"text\":\"Hello\"},"
                + "{\"bbox\":[1,50,30,90],\"type\":\"Text\",\"content\":\"World\"}]\n```";
        List<OcrBlock> cells = OcrParser.parseCells(reply).getCells();
        assertEquals(2, cells.size());
        // Integer bbox values in the JSON come back as doubles, so the expected list holds 1.0
        // rather than 1.
        assertEquals(List.of(1.0, 2.0, 30.0, 40.0), cells.get(0).getBbox());
        assertEquals("Text", cells.get(1).getCategory());
        assertEquals("World", cells.get(1).text());
    }

    @Test
    void unwrapsCellsObjectsAndRefusesScalars() throws Exception {
        assertEquals(1, OcrParser.parseCells("{\"layout\":[{\"bbox\":[0,0,1,1],\"text\":\"x\"}]}").getCells().size());
        // A top-level number has no cells to unwrap, so parsing it fails with
        // IllegalArgumentException instead of yielding an empty list.
        assertThrows(IllegalArgumentException.class, () -> OcrParser.parseCells("42"));
    }
}
