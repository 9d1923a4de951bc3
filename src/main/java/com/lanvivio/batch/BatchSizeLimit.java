package com.lanvivio.batch;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.tinylog.Logger;

/// Batch strategy that defines limits based on the number of texts per batch.
///
/// Embedding providers may limit batch sizes independent of token counts.
/// This record captures such constraints.
///
/// @param maxBatchSize maximum number of texts allowed per batch
/// @see BatchStrategy
/// @see TokenLimitConstraint
public record BatchSizeLimit(int maxBatchSize) implements BatchStrategy {

  /// Pattern to extract batch size limit from Voyage AI error responses.
  /// Matches: "batch size limit is 1000. Your batch size is 1700"
  private static final Pattern BATCH_LIMIT_PATTERN =
      Pattern.compile(".*batch size limit is (\\d+).*Your batch size is (\\d+).*");

  /// Creates a batch size constraint with validation.
  ///
  /// @param maxBatchSize maximum number of texts allowed per batch (must be > 0)
  /// @throws IllegalArgumentException if maxBatchSize is not positive
  public BatchSizeLimit {
    // The compact constructor runs for every instance, including those from ofSafetyFactor, so no
    // limit below 1 can exist.
    if (maxBatchSize <= 0) {
      throw new IllegalArgumentException("maxBatchSize must be positive, got: " + maxBatchSize);
    }
  }

  @Override
  public String describe() {
    return String.format("Batch size limit: %,d items per batch", maxBatchSize);
  }

  @Override
  public Kind kind() {
    return Kind.BATCH_SIZE;
  }

  /// Attempts to parse a Voyage AI batch size limit from an error message and returns the detected
  /// batch size limit.
  ///
  /// <p>Expected format: "batch size limit is 1000. Your batch size is 1700." This format is
  /// specific to the **Voyage AI** embeddings API; other providers may use different phrasing or
  /// status codes, in which case this helper will not match.
  ///
  /// Applies a 90% safety margin to account for edge cases and provider estimation differences.
  ///
  /// @param errorMessage the exception error message to parse
  /// @return Optional BatchSizeLimit with safe batch size for retry, empty if parsing fails
  public static Optional<BatchSizeLimit> parseFromError(@Nullable String errorMessage) {
    if (errorMessage == null || errorMessage.trim().isEmpty()) {
      return Optional.empty();
    }

    // The pattern's leading and trailing .* let both phrases appear anywhere in the message.
    // Because the groups match digits only, parsing fails only when a number overflows int.
    Matcher matcher = BATCH_LIMIT_PATTERN.matcher(errorMessage);
    if (matcher.find()) {
      try {
        int stated = Integer.parseInt(matcher.group(1)); // what they say is the max
        // The size actually sent is only logged. The limit is derived from the stated maximum
        // alone.
        int actual = Integer.parseInt(matcher.group(2)); // what you actually sent
        // For example, a stated limit of 1000 gives a target of 900.
        BatchSizeLimit safeLimit = ofSafetyFactor(stated, 0.9);
        Logger.info(
            "Detected Voyage AI batch size limit: current={}, max={}, using target={}",
            actual,
            stated,
            safeLimit.getMaxBatchSize());
        return Optional.of(safeLimit);
      } catch (NumberFormatException e) {
        Logger.warn("Failed to parse batch size numbers from Voyage AI error message: {}", errorMessage);
      }
    }
    return Optional.empty();
  }

  /// Creates a BatchSizeLimit with a safe size based on the maximum batch size and a safety factor.
  public static BatchSizeLimit ofSafetyFactor(int maxSize, double safetyFactor) {
    // Unlike ReductionLimit, a factor of exactly 1.0 is allowed here, meaning no margin.
    if (safetyFactor <= 0 || safetyFactor > 1) {
      throw new IllegalArgumentException(
          "safetyFactor must be between 0 and 1, got: " + safetyFactor);
    }
    // The cast floors the value and the result is raised to at least 1. For example, 1 times 0.9
    // floors to 0 and becomes 1. A zero or negative maxSize also yields 1.
    int adjusted = Math.max(1, (int) (maxSize * safetyFactor));
    return new BatchSizeLimit(adjusted);
  }

  /// Returns the maximum number of texts allowed per batch.
  public int getMaxBatchSize() {
    return maxBatchSize;
  }
}
