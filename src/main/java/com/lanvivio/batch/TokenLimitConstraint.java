/*
 * Holds a positive per-request token limit and builds one from a provider's error text. parse
 * tries two message patterns in turn, reads the reported limit and the requested count from the
 * first that matches, and passes them to create, which scales the limit by 0.8 through
 * fromSafetyFactor so later batches aim below the reported maximum. A malformed number or a limit
 * too small to scale yields an empty Optional rather than an exception.
 */
package com.lanvivio.batch;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Outgoing tokens-per-request constraint with provider-specific parsing.
 */
public record TokenLimitConstraint(int maxTokens) implements BatchStrategy {

  /**
   * Group 1 is the requested count and group 2 the limit; find() lets the phrase sit anywhere
   * inside a longer message.
   */
  private static final Pattern TOKEN_LIMIT_PATTERN =
      Pattern.compile("Requested (\\d+) tokens, max (\\d+) tokens per request");

  /**
   * Here the limit comes first and the batch's count second, the reverse of the first pattern.
   */
  private static final Pattern VOYAGE_LIMIT_PATTERN =
      Pattern.compile(".*max allowed tokens per submitted batch is (\\d+).*Your batch has (\\d+) tokens.*");

  /**
   * Rejects zero and negatives, which fromSafetyFactor yields when a reported limit is tiny.
   */
  public TokenLimitConstraint {
    if (maxTokens <= 0) {
      throw new IllegalArgumentException("maxTokens must be positive, got: " + maxTokens);
    }
  }

  @Override
  public String describe() {
    return String.format("Token limit: %,d tokens per batch", maxTokens);
  }

  @Override
  public BatchStrategy.Kind kind() {
    return BatchStrategy.Kind.TOKEN_BASED;
  }

  public static Optional<TokenLimitConstraint> parse(final @Nullable String errorMessage) {
    if (isBlank(errorMessage)) {
      return Optional.empty();
    }

    // If this pattern matches, the second one is never tried, even when its numbers fail to parse.
    final Matcher openAi = TOKEN_LIMIT_PATTERN.matcher(errorMessage);
    if (openAi.find()) {
      try {
        // Digits beyond the int range, such as 3000000000, make parseInt throw.
        final int currentTokens = Integer.parseInt(openAi.group(1));
        final int maxTokens = Integer.parseInt(openAi.group(2));
        return create("OpenAI", maxTokens, currentTokens, errorMessage);
      } catch (final NumberFormatException ex) {
        Logger.warn("Failed to parse OpenAI token numbers from error message: {}", errorMessage);
        return Optional.empty();
      }
    }

    final Matcher voyage = VOYAGE_LIMIT_PATTERN.matcher(errorMessage);
    if (voyage.find()) {
      try {
        final int maxTokens = Integer.parseInt(voyage.group(1));
        final int currentTokens = Integer.parseInt(voyage.group(2));
        return create("Voyage AI", maxTokens, currentTokens, errorMessage);
      } catch (final NumberFormatException ex) {
        Logger.warn("Failed to parse Voyage AI token numbers from error message: {}", errorMessage);
      }
    }
    return Optional.empty();
  }

  private static Optional<TokenLimitConstraint> create(
      final String provider,
      final int maxTokens,
      final int currentTokens,
      final String errorMessage) {

    try {
      // A reported limit of 120000 becomes a target of 96000; a limit of 1 becomes 0, the
      // constructor throws, and the catch below returns empty.
      final TokenLimitConstraint constraint = fromSafetyFactor(maxTokens, 0.8);
      Logger.info(
          "Detected {} token limit: current={}, max={}, using target={}",
          provider,
          currentTokens,
          maxTokens,
          constraint.getMaxTokens());
      return Optional.of(constraint);
    } catch (final Exception ex) {
      Logger.warn("Failed to create token constraint from {} error message: {}", provider, errorMessage);
      return Optional.empty();
    }
  }

  public static TokenLimitConstraint fromSafetyFactor(final int actualLimit, final double safetyFactor) {
    // The factor must lie in (0, 1]; 1 keeps the limit unchanged.
    if (safetyFactor <= 0 || safetyFactor > 1) {
      throw new IllegalArgumentException("safetyFactor must be between 0 and 1, got: " + safetyFactor);
    }
    // The cast truncates: 7 × 0.8 = 5.6 becomes 5.
    final int target = (int) (actualLimit * safetyFactor);
    return new TokenLimitConstraint(target);
  }

  public int getMaxTokens() {
    return maxTokens;
  }

  private static boolean isBlank(final @Nullable String value) {
    // Whitespace-only text counts as blank, so no pattern matching is attempted.
    return value == null || value.trim().isEmpty();
  }
}
