package com.lanvivio.batch;

import java.util.Locale;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/**
 * Factory for creating BatchStrategy instances from various error types.
 */
public final class ConstraintFactory {

  private static final int DEFAULT_MAX_TOKENS = 240_000;

  private ConstraintFactory() {
  }

  /**
   * Create a constraint from HTTP status code and error message.
   *
   * @param statusCode Status code (413, 429, etc.) or null
   * @param message Error message or null
   * @return Appropriate BatchStrategy
   */
  public static BatchStrategy fromError(final @Nullable Integer statusCode, final @Nullable String message) {
    // With neither a status code nor a message, the default token limit is used.
    if (message == null && statusCode == null) {
      Logger.debug("Null error message, using default token constraint");
      return new TokenLimitConstraint(DEFAULT_MAX_TOKENS);
    }

    // Status 413 or 429 decides the constraint outright; the message is not inspected.
    if (statusCode != null) {
      final @Nullable BatchStrategy statusConstraint = constraintForStatus(statusCode);
      if (statusConstraint != null) {
        return statusConstraint;
      }
    }

    // Locale.US keeps lowercasing independent of the default locale.
    final String lower = message != null ? message.toLowerCase(Locale.US) : "";
    // These phrases, including "server overloaded", are treated as a size limit before any count
    // is parsed.
    if (isSizeLimitMessage(lower)) {
      Logger.info("Detected size limit error with unknown dimension, using generic size constraint");
      return ReductionLimit.defaultLimit();
    }

    // Item-count limits are tried before token limits.
    final Optional<BatchSizeLimit> byItemCount = BatchSizeLimit.parseFromError(message);
    if (byItemCount.isPresent()) {
      return byItemCount.get();
    }

    final Optional<TokenLimitConstraint> byTokens = TokenLimitConstraint.parse(message);
    if (byTokens.isPresent()) {
      return byTokens.get();
    }

    // Unrecognized messages still produce a constraint; this method never returns null.
    Logger.debug("Unrecognized error pattern, using default token constraint: {}", message);
    return new TokenLimitConstraint(DEFAULT_MAX_TOKENS);
  }

  /**
   * Check if the error message indicates any type of constraint error.
   *
   * @param statusCode Status code
   * @param message Error message
   * @return true if this is a constraint error
   */
  public static boolean isConstraintError(final @Nullable Integer statusCode, final @Nullable String message) {
    // Unlike fromError, unrecognized or null messages count as not a constraint error.
    if (statusCode != null && constraintForStatus(statusCode) != null) {
      return true;
    }

    if (message == null) {
      return false;
    }

    final String lower = message.toLowerCase(Locale.US);
    if (isSizeLimitMessage(lower)) {
      return true;
    }

    return BatchSizeLimit.parseFromError(message).isPresent()
        || TokenLimitConstraint.parse(message).isPresent();
  }

  private static boolean isSizeLimitMessage(final String message) {
    return message.contains("payload too large")
        || message.contains("request entity too large")
        || message.contains("content too large")
        || message.contains("server overloaded");
  }

  /**
   * Null means the status code gives no answer and the message must decide.
   */
  private static @Nullable BatchStrategy constraintForStatus(final int statusCode) {
    return switch (statusCode) {
      case 413, 429 -> ReductionLimit.defaultLimit();
      default -> null;
    };
  }

  /**
   * Create a default token constraint for cases where no specific error is available.
   *
   * @return Default token constraint (240k tokens)
   */
  public static TokenLimitConstraint defaultConstraint() {
    return new TokenLimitConstraint(DEFAULT_MAX_TOKENS);
  }
}
