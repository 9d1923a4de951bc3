/*
 * Tree node pairing one of PLUS, MINUS or NOT with a single operand; the record accepts any
 * operator with any operand expression. Both accept methods dispatch to visitUnaryOperation.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * A sign (+, -) before a value, or NOT before a condition.
 */
public record UnaryOperation(UnaryOperator operator, Expression operand) implements Expression {

  public enum UnaryOperator { PLUS, MINUS, NOT }

  public UnaryOperator getOperator() {
    return operator;
  }

  public Expression getOperand() {
    return operand;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitUnaryOperation(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitUnaryOperation(this);
  }
}
