/*
 * Holds a function name as written and its argument list for visitFunctionCall. Name matching and
 * first-argument access go through helpers, each with a get- or is-prefixed alias that only
 * delegates.
 */
package com.lanvivio.retrieval.filterparse.ast;

import java.util.List;
import java.util.Locale;

/**
 * A call of a named function (val, exists, upper, round, ...) with its arguments in order.
 */
public record FunctionCall(String functionName, List<Expression> arguments) implements Expression {

  public FunctionCall {
    // An unmodifiable copy; null arguments throw NullPointerException.
    arguments = List.copyOf(arguments);
  }

  /**
   * Names compare case-insensitively, as FunctionTranslator matches them.
   */
  public boolean named(String name) {
    // Lower-cases both sides in Locale.ROOT, so named("UPPER") is true for a call written as
    // upper.
    return functionName.toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT));
  }

  public boolean isNamed(String name) {
    return named(name);
  }

  /**
   * Throws IndexOutOfBoundsException for a call without arguments.
   */
  public Expression firstArgument() {
    return arguments.getFirst();
  }

  public List<Expression> getArguments() {
    return arguments;
  }

  public Expression getFirstArgument() {
    return firstArgument();
  }

  @Override
  public <R> R accept(QueryVisitor<R> visitor) {
    return visitor.visitFunctionCall(this);
  }

  @Override
  public void accept(ExpressionVisitor visitor) {
    visitor.visitFunctionCall(this);
  }
}
