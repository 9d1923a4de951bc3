package com.lanvivio.retrieval.filterparse;

/**
 * Unchecked error thrown from the ANTLR error listener. It is converted into a
 * FilterParseException by {@link FilterParsing#parse(String)}.
 */
class FilterSyntaxException extends RuntimeException {
  /**
   * This is unchecked so it can leave ANTLR listener callbacks, which declare no checked
   * exceptions.
   */
  public FilterSyntaxException(String message) {
    super(message);
  }

  public FilterSyntaxException(String message, Throwable cause) {
    super(message, cause);
  }
}
