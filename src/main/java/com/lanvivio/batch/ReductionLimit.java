package com.lanvivio.batch;

/// Batch strategy that uses generic size reduction when error types cannot be identified.
///
/// This implements a generic batch splitting strategy for cases where no specific constraint
/// pattern can be identified. It uses a configurable reduction factor to create smaller chunks.
/// This is a simple immutable value type.
///
/// <h3>Behavior</h3>
///
/// The limit calculates target batch sizes by applying the reduction factor to the batch size.
/// For example, with 10 items and 50% reduction → batch size of 5.
///
/// <h3>Use Cases</h3>
///
/// - Unknown or unrecognized error types
/// - Fallback strategy when specific constraints cannot be determined
///
/// @see BatchStrategy
public final class ReductionLimit implements BatchStrategy {

  /// Default reduction factor for generic size constraints (25% of original).
  private static final double DEFAULT_REDUCTION_FACTOR = 0.25;

  private final double reductionFactor;

  /**
   * Instances are created only through the factories. Both bounds are exclusive: a factor of 1.0
   * would never shrink the batch, and 0 would give no usable size.
   */
  private ReductionLimit(double reductionFactor) {
    if (reductionFactor <= 0.0 || reductionFactor >= 1.0) {
      throw new IllegalArgumentException("reductionFactor must be between 0 and 1, got: " + reductionFactor);
    }
    this.reductionFactor = reductionFactor;
  }

  /// Creates a generic size limit with a default reduction factor.
  ///
  /// Default behavior reduces the batch to 25% of its size on each attempt,
  /// providing a fallback strategy for unknown errors.
  ///
  /// @return new ReductionLimit with 25% reduction factor
  public static ReductionLimit defaultLimit() {
    return new ReductionLimit(DEFAULT_REDUCTION_FACTOR);
  }

  /// Creates a generic size limit with a custom reduction factor.
  ///
  /// @param reductionFactor the factor by which to reduce batch size (0.0 to 1.0, exclusive)
  /// @return new ReductionLimit with the specified reduction factor
  /// @throws IllegalArgumentException if reductionFactor is not between 0 and 1
  public static ReductionLimit withReductionFactor(double reductionFactor) {
    return new ReductionLimit(reductionFactor);
  }

  /// Returns the reduction factor for this constraint.
  public double getReductionFactor() {
    return reductionFactor;
  }

  @Override
  public String describe() {
    // %.0f rounds to a whole percent, so a factor of 0.25 prints as 25%.
    return String.format("Generic size limit: reduce batch to %.0f%%", reductionFactor * 100.0);
  }

  @Override
  public Kind kind() {
    return Kind.UNKNOWN_SIZE;
  }
}
