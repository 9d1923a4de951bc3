package com.lanvivio.embedding.jina;

import ai.melteria.jina4j.client.ApiException;

import com.lanvivio.result.ServiceError;
import com.lanvivio.embed.ConstraintDetector;
import com.lanvivio.batch.BatchStrategy;
import com.lanvivio.batch.ConstraintFactory;
import com.lanvivio.batch.EmbeddingException;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

/// Error mapper for Jina AI API errors.
///
/// Maps Jina AI-specific error conditions to generic constraint-based strategies for batch
/// splitting, using the HTTP status code of the underlying API exception and the error message.
///
/// @see ConstraintFactory
final class JinaErrorMapper implements ConstraintDetector {

  /// Checks if the given error represents a Jina AI constraint violation.
  ///
  /// Uses the common [ConstraintFactory] to detect constraint errors for Jina AI.
  ///
  /// @param status the error status to check
  /// @return true if this is a Jina AI constraint error
  @Override
  public boolean isConstraintError(ServiceError status) {
    Objects.requireNonNull(status, "status");
    Integer errorCode = extractErrorCode(status);
    // This uses the same code and message as toStrategy, so detection and conversion classify an
    // error the same way.
    return ConstraintFactory.isConstraintError(errorCode, status.getMessage());
  }

  /// Converts a Jina AI error to an appropriate batch strategy using the common
  /// [ConstraintFactory].
  ///
  /// @param status the error status to convert
  /// @return the appropriate BatchStrategy for handling this constraint
  @Override
  public BatchStrategy toStrategy(ServiceError status) {
    Objects.requireNonNull(status, "status");
    Integer errorCode = extractErrorCode(status);
    return ConstraintFactory.fromError(errorCode, status.getMessage());
  }

  /// Maps a Jina AI error to an appropriate Exception that carries the original status code.
  ///
  /// This method creates an EmbeddingException with the HTTP status code for error mapping
  /// consistency across clients.
  ///
  /// @param status the error status to be mapped
  /// @return an Exception carrying the original status code
  @Override
  public Exception toException(ServiceError status) {
    Objects.requireNonNull(status, "status");
    Integer errorCode = extractErrorCode(status);
    // The code is null when the cause is not an ApiException.
    return new EmbeddingException(errorCode, status.getMessage());
  }

  /// Extracts the HTTP error code from the status if available.
  ///
  /// @param status the error status to extract code from
  /// @return the HTTP error code or null if not available
  private static @Nullable Integer extractErrorCode(ServiceError status) {
    // Only an ApiException cause supplies an HTTP code. In every other case the factory classifies
    // the error by its message alone.
    if (status.getCause() instanceof ApiException apiError) {
      return apiError.getCode();
    }
    return null;
  }
}
