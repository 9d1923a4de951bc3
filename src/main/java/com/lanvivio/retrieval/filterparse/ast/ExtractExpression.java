/*
 * Holds the field name as plain text together with the source expression. FilterValidator requires
 * the field to be a string constant, as in extract('year', created).
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * extract(field, source): one field (year, month, epoch, ...) of a date or time value.
 */
public record ExtractExpression(String field, Expression source) implements Expression {

  public String getField() {
    return field;
  }

  public Expression getSource() {
    return source;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitExtract(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitExtract(this);
  }
}
