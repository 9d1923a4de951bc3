package com.lanvivio.embed;

import com.lanvivio.result.ServiceError;

import java.time.Duration;

/**
 * Defines the retry behaviour for embedding batches.
 */
public sealed interface RetryPolicy permits BackoffRetryPolicy {

  /**
   * Returns the maximum number of attempts (including the initial attempt).
   *
   * @return maximum attempts, must be at least 1
   */
  int maxAttempts();

  /**
   * Determines whether a retry should occur for the supplied status.
   *
   * @param status        error that triggered the retry decision
   * @param failedAttempt number of the attempt that has just failed (1-based)
   * @return true when another attempt should be made
   */
  boolean shouldRetry(ServiceError status, int failedAttempt);

  /**
   * Calculates the backoff delay before the next attempt.
   *
   * @param attempt number of the attempt that has just failed (1-based)
   * @return duration to wait before retrying
   */
  Duration backoffDelay(int attempt);
}
