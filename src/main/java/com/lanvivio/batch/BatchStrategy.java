package com.lanvivio.batch;

/// Sealed interface representing different strategies for splitting batches based on error
/// constraints. Each strategy defines how to handle specific types of batch size/token limit
/// errors.
///
/// Use pattern matching with switch expressions to handle different strategy types:
/// ```{@code
/// switch (strategy) {
///   case TokenLimitConstraint t -> splitByTokens(items, strategy);
///   case BatchSizeLimit b -> splitByBatchSize(items, strategy);
///   case ReductionLimit r -> splitByGenericSize(items, strategy);
/// }
/// }```
///
/// <h3>Supported Strategies</h3>
///
/// - [TokenLimitConstraint]: Handles token-based limits
/// - [BatchSizeLimit]: Handles batch size limits (Voyage AI)
/// - [ReductionLimit]: Generic fallback with configurable reduction factor
///
/// @see TokenLimitConstraint
/// @see BatchSizeLimit
/// @see ReductionLimit
public sealed interface BatchStrategy
    permits TokenLimitConstraint, BatchSizeLimit, ReductionLimit {

  /// Returns a human-readable description of this strategy. Useful for logging, monitoring, and
  /// debugging purposes.
  ///
  /// @return descriptive string explaining the strategy
  String describe();

  /// Kind of batch strategy, used for pattern matching.
  enum Kind {
    /**
     * Each constant pairs with one permitted class. BatchSplitter2 casts by kind, so a new
     * strategy needs its own constant and a matching case there.
     */
    TOKEN_BASED,
    BATCH_SIZE,
    UNKNOWN_SIZE
  }

  /// Returns the kind of this strategy for pattern matching purposes.
  ///
  /// @return the strategy kind
  Kind kind();
}
