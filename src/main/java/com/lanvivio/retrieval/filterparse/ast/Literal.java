/*
 * Stores every constant as its text plus a LiteralType and converts on demand. getValue maps the
 * text to a Java value according to the type, and numericValue parses number text to BigDecimal.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.math.BigDecimal;

import org.jspecify.annotations.Nullable;

/**
 * A constant. value is the text of the constant: the unquoted string, the digits of a number,
 * "true"/"false", or "null".
 */
public record Literal(LiteralType type, String value) implements Expression {

  public enum LiteralType { STRING, NUMBER, BOOLEAN, NULL }

  public LiteralType getType() {
    return type;
  }

  /**
   * The typed value: String, BigDecimal, Boolean, or null for NULL.
   */
  public @Nullable Object getValue() {
    return switch (type) {
      case STRING -> value;
      case NUMBER -> numericValue();
      // Boolean.valueOf is true only for the text "true", ignoring case, and false for any other
      // text.
      case BOOLEAN -> Boolean.valueOf(value);
      case NULL -> null;
    };
  }

  public String getStringValue() {
    return value;
  }

  public boolean isNumeric() {
    return type == LiteralType.NUMBER;
  }

  /**
   * Throws NumberFormatException unless the literal is numeric.
   */
  public BigDecimal numericValue() {
    // Parses on every call and keeps the written scale, so "1.50" stays 1.50 rather than becoming
    // 1.5.
    return new BigDecimal(value);
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitLiteral(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitLiteral(this);
  }
}
