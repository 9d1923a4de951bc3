/*
 * Public entry point that forwards each single-text call to a DetectorEngine supplied at
 * construction. Each batch method maps its list through the matching single-text method on a
 * parallel stream; toList keeps results in input order, so index i of the output belongs to
 * texts.get(i).
 */
package ai.melteria.lingua;

import ai.melteria.lingua.internal.DetectorEngine;

import java.util.List;
import java.util.Optional;

public final class LanguageDetector {
  private final DetectorEngine engine;

  /**
   * Package-private, so instances are created by code in this package; the engine is stored
   * without a null check.
   */
  LanguageDetector(final DetectorEngine engine) {
    this.engine = engine;
  }

  public Optional<Language> detectLanguageOf(final String text) {
    return engine.detectLanguageOf(text);
  }

  /**
   * Texts are processed concurrently, so the engine receives calls from several threads at once.
   */
  public List<Optional<Language>> detectLanguagesInParallelOf(final List<String> texts) {
    return texts.parallelStream().map(this::detectLanguageOf).toList();
  }

  public List<ConfidenceValue> computeLanguageConfidenceValues(final String text) {
    return engine.computeLanguageConfidenceValues(text);
  }

  public List<List<ConfidenceValue>> computeLanguageConfidenceValuesInParallel(
      final List<String> texts) {
    return texts.parallelStream().map(this::computeLanguageConfidenceValues).toList();
  }

  public double computeLanguageConfidence(final String text, final Language language) {
    return engine.computeLanguageConfidence(text, language);
  }

  public List<Double> computeLanguageConfidenceInParallel(
      final List<String> texts, final Language language) {
    return texts.parallelStream().map(text -> computeLanguageConfidence(text, language)).toList();
  }

  public List<DetectionResult> detectMultipleLanguagesOf(final String text) {
    return engine.detectMultipleLanguagesOf(text);
  }

  public List<List<DetectionResult>> detectMultipleLanguagesInParallelOf(final List<String> texts) {
    return texts.parallelStream().map(this::detectMultipleLanguagesOf).toList();
  }
}
