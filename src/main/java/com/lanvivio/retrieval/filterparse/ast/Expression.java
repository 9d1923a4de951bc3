/*
 * Declares the two visitor entry points that every node record implements: one returns a value and
 * one returns nothing.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * A node of the filter syntax tree. QueryVisitor translates a tree into a result; ExpressionVisitor
 * only walks it.
 */
public interface Expression {

  <R> R accept(QueryVisitor<R> visitor);

  void accept(ExpressionVisitor visitor);
}
