/*
 * Immutable record of a text span's start and end index, word count and language.
 */
package ai.melteria.lingua;

public record DetectionResult(int startIndex, int endIndex, int wordCount, Language language) {}
