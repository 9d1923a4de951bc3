/*
 * Holds a left operand, an operator and a right operand for visitBinaryOperation. The nested enum
 * groups its constants so that translation can branch on a category instead of on each operator.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * Two operands joined by an operator: arithmetic, concatenation, comparison, array or logical.
 */
public record BinaryOperation(Expression left, BinaryOperator operator, Expression right)
    implements Expression {

  public enum BinaryOperator {
    ADD, SUBTRACT, MULTIPLY, DIVIDE, MODULO,
    CONCATENATE,
    EQUAL, NOT_EQUAL, LESS_THAN, LESS_EQUAL, GREATER_THAN, GREATER_EQUAL,
    LIKE, NOT_LIKE, ILIKE, NOT_ILIKE,
    IN, CONTAINS, OVERLAPS,
    AND, OR;

    public boolean isArithmetic() {
      return this == ADD || this == SUBTRACT || this == MULTIPLY || this == DIVIDE || this == MODULO;
    }

    public boolean isConcatenation() {
      return this == CONCATENATE;
    }

    public boolean isComparison() {
      // Relies on declaration order. Ordinals run from EQUAL (6) to NOT_ILIKE (15), so LIKE and
      // its variants count as comparisons while IN (16) does not. Moving a constant into or out of
      // this range changes the result.
      return ordinal() >= EQUAL.ordinal() && ordinal() <= NOT_ILIKE.ordinal();
    }

    public boolean isArray() {
      return this == IN || this == CONTAINS || this == OVERLAPS;
    }

    public boolean isLogical() {
      return this == AND || this == OR;
    }
  }

  public Expression getLeft() {
    return left;
  }

  public BinaryOperator getOperator() {
    return operator;
  }

  public Expression getRight() {
    return right;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitBinaryOperation(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitBinaryOperation(this);
  }
}
