package com.lanvivio.batch;

import org.jspecify.annotations.Nullable;

/**
 * Exception thrown when an embedding operation fails.
 */
public class EmbeddingException extends RuntimeException {

  /**
   * Boxed so an absent status code is null rather than a sentinel number.
   */
  private final @Nullable Integer statusCode;

  /**
   * Create an embedding exception with status code and message.
   *
   * @param statusCode HTTP status code (can be null)
   * @param message Error message
   */
  public EmbeddingException(@Nullable Integer statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  /**
   * Get the HTTP status code associated with this error.
   *
   * @return Status code or null if not available
   */
  public @Nullable Integer getStatusCode() {
    return statusCode;
  }
}
