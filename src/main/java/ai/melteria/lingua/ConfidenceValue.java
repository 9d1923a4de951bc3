/*
 * Immutable pairing of a language with its numeric confidence value.
 */
package ai.melteria.lingua;

public record ConfidenceValue(Language language, double value) {}
