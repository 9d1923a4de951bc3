/*
 * Callback set for walking the filter tree with a return value. Each node type shown here calls
 * its matching method with itself from accept(QueryVisitor), so an implementation computes a
 * node's result and reaches children by calling accept on them. A new node type needs a method
 * here, and every implementation must then supply it.
 */
package com.lanvivio.retrieval.filterparse.ast;

/**
 * Visitor over the filter syntax tree that returns one result per node.
 */
public interface QueryVisitor<R> {

  R visitBinaryOperation(BinaryOperation binaryOperation);

  R visitUnaryOperation(UnaryOperation unaryOperation);

  R visitFunctionCall(FunctionCall functionCall);

  R visitLiteral(Literal literal);

  R visitParenthesized(Parenthesized parenthesized);

  R visitIsNull(IsNull isNull);

  R visitInList(CaseExpression inList);

  R visitCast(CastExpression cast);

  R visitExtract(ExtractExpression extract);

  R visitCurrentDate(CurrentDateExpression currentDate);

  R visitCurrentTime(CurrentTimeExpression currentTime);

  R visitCharLength(CharLengthExpression charLength);

  R visitSubstring(SubstringExpression substring);

  R visitPosition(LikeExpression position);

  R visitTrim(TrimExpression trim);

  R visitArrayLiteral(ArrayLiteral arrayLiteral);

  R visitArrayElement(ArrayElement arrayElement);
}
