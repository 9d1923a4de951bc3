/*
 * Holds the IN subject, its listed values and the NOT flag. FilterValidator builds it for an IN
 * followed by a parenthesised value list.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.util.List;

/**
 * subject IN (branches...), or NOT IN when negated: true when the subject equals one of the listed
 * values.
 */
public record CaseExpression(Expression subject, List<Expression> branches, boolean negated)
    implements Expression {

  public CaseExpression {
    // The values are copied into an unmodifiable list that rejects null entries.
    branches = List.copyOf(branches);
  }

  public Expression getExpression() {
    return subject;
  }

  public List<Expression> getValues() {
    return branches;
  }

  public boolean isNegated() {
    return negated;
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    // QueryVisitor names this method visitInList, while ExpressionVisitor uses visitCase; both
    // receive the same node.
    return visitor.visitInList(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitCase(this);
  }
}
