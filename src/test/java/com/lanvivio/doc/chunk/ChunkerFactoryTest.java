/*
 * Builds a sentence splitter from a ChunkingConfig through ChunkerFactory and checks the chunks it
 * returns for English, German and language-less text. The chunks helper also verifies the offsets.
 * Each chunk must start where the previous one ended, its text must be the slice of the input
 * between its offsets, and the last chunk must end at the input's length.
 */
package com.lanvivio.doc.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import lanvivio.v1.Common.ChunkingConfig;
import lanvivio.v1.Common.ChunkingConfig.SentenceChunking;

import org.junit.jupiter.api.Test;

class ChunkerFactoryTest {

    private static TextSplitter sentenceSplitter(SentenceChunking.Builder sentence) {
        var result = ChunkerFactory.create(ChunkingConfig.newBuilder().setSentence(sentence).build());
        // Fails unless the factory's success value is a SentenceSplitter, and returns it cast.
        return assertInstanceOf(SentenceSplitter.class, result.getValue());
    }

    /** Each chunk's text is the slice its offsets give, and the chunks tile the text. */
    private static List<String> chunks(TextSplitter splitter, String text) {
        List<TextChunk> chunks = splitter.split(text);
        // For 12345. 67890. 42! the offsets are 0-7, 7-14 and 14-17, ending at the length 17.
        int start = 0;
        for (TextChunk chunk : chunks) {
            assertEquals(start, chunk.startOffset());
            assertEquals(text.substring(chunk.startOffset(), chunk.endOffset()), chunk.text());
            start = chunk.endOffset();
        }
        assertEquals(text.length(), start);
        return chunks.stream().map(TextChunk::text).toList();
    }

    @Test
    void sentenceStrategySplitsEnglishAndGermanWithTheDetectedLanguagesModel() {
        // Minimum 1 and maximum 80 leave every sentence here whole; the longest is 50 characters.
        // With these model-based splits the space between sentences starts the next chunk.
        TextSplitter splitter = sentenceSplitter(SentenceChunking.newBuilder().setMaxChunkSize(80).setMinChunkSize(1));
        // The English model keeps "Dr. Smith" together, the German one "z. B."; ICU splits both.
        assertEquals(List.of("The committee met on Monday to discuss the budget.",
                        " Dr. Smith presented the figures in detail.",
                        " Everyone agreed to meet again next week."),
                chunks(splitter, "The committee met on Monday to discuss the budget. Dr. Smith presented the figures"
                        + " in detail. Everyone agreed to meet again next week."));
        assertEquals(List.of("Die Firma zahlt z. B. die Reisekosten.", " Das Projekt beginnt im Juni.",
                        " Alle sind damit sehr zufrieden."),
                chunks(splitter, "Die Firma zahlt z. B. die Reisekosten. Das Projekt beginnt im Juni."
                        + " Alle sind damit sehr zufrieden."));
    }

    @Test
    void textWithoutADetectableLanguageIsSplitByIcu() {
        // No minimum given: it becomes 0, so the default of 100 cannot break min < max.
        TextSplitter splitter = sentenceSplitter(SentenceChunking.newBuilder().setMaxChunkSize(50));
        // ICU leaves the whitespace after a sentence with it.
        assertEquals(List.of("12345. ", "67890. ", "42!"), chunks(splitter, "12345. 67890. 42!"));
    }
}
