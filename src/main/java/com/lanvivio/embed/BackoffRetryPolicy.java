package com.lanvivio.embed;

import com.lanvivio.result.ServiceError;

import java.time.Duration;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Simple exponential backoff retry policy.
 *
 * @param maxAttempts         maximum attempts (initial attempt + retries)
 * @param initialDelay        delay applied before the first retry
 * @param maxDelay            maximum delay cap
 * @param retryCondition      predicate evaluated against a {@link ServiceError}
 */
public record BackoffRetryPolicy(
    int maxAttempts,
    Duration initialDelay,
    Duration maxDelay,
    Predicate<ServiceError> retryCondition
) implements RetryPolicy {

  public BackoffRetryPolicy {
    // At least one attempt is required; a value of 1 means the call is never retried.
    if (maxAttempts < 1) {
      throw new IllegalArgumentException("maxAttempts must be at least 1");
    }
    initialDelay = Objects.requireNonNull(initialDelay, "initialDelay");
    maxDelay = Objects.requireNonNull(maxDelay, "maxDelay");
    retryCondition = Objects.requireNonNull(retryCondition, "retryCondition");
  }

  @Override
  public boolean shouldRetry(final ServiceError status, final int failedAttempt) {
    Objects.requireNonNull(status, "status");
    // The attempt number is the one that just failed, so with maxAttempts 3 a failure on attempt 3
    // stops here without consulting the predicate.
    if (failedAttempt >= maxAttempts) {
      return false;
    }
    return retryCondition.test(status);
  }

  @Override
  public Duration backoffDelay(final int attempt) {
    // Zero or negative attempt numbers give no wait.
    if (attempt <= 0) {
      return Duration.ZERO;
    }

    // The delay doubles per attempt: with 200ms initial, attempts 1, 2 and 3 give 200, 400 and
    // 800ms, then the maxDelay cap applies.
    final long computed = initialDelay.toMillis() * (1L << (attempt - 1));
    final long capped = Math.min(computed, maxDelay.toMillis());
    return Duration.ofMillis(capped);
  }

  /**
   * Returns the base delay used in the exponential backoff.
   * 
   * @return the initial delay between retries before exponential growth
   */
  public Duration getInitialDelay() {
    return initialDelay;
  }

  /**
   * Returns the predicate used to determine if an error is retryable.
   * 
   * @return the predicate that tests Status objects for retryability
   */
  public Predicate<ServiceError> getRetryCondition() {
    return retryCondition;
  }
}
