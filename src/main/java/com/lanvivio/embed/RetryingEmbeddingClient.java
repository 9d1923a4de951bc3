/*
 * Wraps another EmbeddingClient and repeats a failed call on the same batch up to
 * policy.maxAttempts() times, sleeping for policy.backoffDelay between tries. A success, or a
 * failure the policy declines to retry, is returned unchanged.
 */
package com.lanvivio.embed;

import com.lanvivio.result.ErrorCode;
import com.lanvivio.result.Result2;
import com.lanvivio.result.ServiceError;
import com.lanvivio.vector.DenseFloat32Vector;

import java.time.Duration;
import java.util.List;
import java.util.Objects;

/**
 * Decorator that retries embedding calls according to the provided policy.
 */
public final class RetryingEmbeddingClient implements EmbeddingClient {
  private final EmbeddingClient delegate;
  private final RetryPolicy policy;

  public RetryingEmbeddingClient(final EmbeddingClient delegate, final RetryPolicy policy) {
    this.delegate = Objects.requireNonNull(delegate, "delegate");
    this.policy = Objects.requireNonNull(policy, "policy");
  }

  @Override
  public Result2<List<DenseFloat32Vector>> embed(final List<String> batch) {
    Objects.requireNonNull(batch, "texts");
    // Attempts are numbered from 1, matching the RetryPolicy contract.
    for (int attempt = 1; attempt <= policy.maxAttempts(); attempt++) {
      final Result2<List<DenseFloat32Vector>> result = delegate.embed(batch);
      if (result.isOk()) {
        return result;
      }
      final ServiceError status = result.getError();
      if (!policy.shouldRetry(status, attempt)) {
        return result;
      }
      // After the final attempt the last error is returned without sleeping.
      if (attempt >= policy.maxAttempts()) {
        return result;
      }
      final Duration delay = policy.backoffDelay(attempt);
      // Zero or negative delays retry at once.
      if (!delay.isZero() && !delay.isNegative()) {
        try {
          Thread.sleep(delay.toMillis());
        } catch (final InterruptedException interruptedException) {
          // Restores the interrupt flag so callers can still see it, then fails with CANCELLED.
          Thread.currentThread().interrupt();
          return Result2.failure(
              ServiceError.createWithCause(
                  ErrorCode.CANCELLED,
                  "Interrupted while waiting to retry embedding batch",
                  interruptedException));
        }
      }
    }
    // Reached only when maxAttempts() is below 1; otherwise the last pass always returns.
    return Result2.failure(
        ServiceError.internal("Retry policy exhausted without producing a result"));
  }
}
