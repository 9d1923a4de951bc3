package com.lanvivio.retrieval.filterparse;

/**
 * Thrown when a filter expression cannot be parsed.
 *
 * <p>This exception is thrown by the {@link FilterParsing#parse(String)} method when the input is
 * null or empty, when the ANTLR parser encounters a syntax error in the filter expression, or when
 * parsing fails unexpectedly. For syntax errors, the message contains the line and position of the
 * error.
 *
 */
public class FilterParseException extends Exception {

  /**
   * Constructs a new FilterParseException with the specified detail message.
   *
   * @param message the detail message explaining the parsing failure
   */
  public FilterParseException(String message) {
    // Used when there is no underlying cause, such as blank input or a syntax error reported
    // without a RecognitionException.
    super(message);
  }

  /**
   * Constructs a new FilterParseException with the specified detail message and cause.
   *
   * @param message the detail message explaining the parsing failure
   * @param cause the underlying cause of the parsing failure
   */
  public FilterParseException(String message, Throwable cause) {
    // For syntax errors the cause is the ANTLR RecognitionException; otherwise it is the
    // unexpected exception that stopped parsing.
    super(message, cause);
  }
}
