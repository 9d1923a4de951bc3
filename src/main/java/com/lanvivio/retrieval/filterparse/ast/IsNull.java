/*
 * Holds the tested operand and the NOT flag that FilterValidator sets for IS NOT NULL, and
 * dispatches to visitIsNull.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * operand IS NULL, or IS NOT NULL when negated.
 */
public record IsNull(Expression operand, boolean negated) implements Expression {

  public Expression getOperand() {
    return operand;
  }

  public boolean isNegated() {
    return negated;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitIsNull(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitIsNull(this);
  }
}
