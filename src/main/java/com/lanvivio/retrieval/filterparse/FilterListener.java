/*
 * Declares the callback contract for walking a parsed filter expression: one enter and one exit
 * method per context type of FilterParser, from the top-level filter down through boolean
 * operators, predicates, operands, field paths and literals. Because it extends ANTLR's
 * ParseTreeListener, an implementation must also supply the generic per-rule, terminal and
 * error-node hooks, and FilterListenerAdapter supplies all of them as no-ops.
 */
package com.lanvivio.retrieval.filterparse;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * All methods share the names enter and exit and differ only by parameter type, so Java picks the
 * overload from the static type of the context at compile time. A caller holding a plain
 * ParserRuleContext cannot reach them without a cast.
 */
public interface FilterListener extends ParseTreeListener {
	/**
	 * FilterContext is the type FilterParsing.parse returns, so it is the root of any tree
	 * produced there.
	 */
	void enter(FilterParser.FilterContext ctx);
	void exit(FilterParser.FilterContext ctx);

	void enter(FilterParser.OrExprContext ctx);
	void exit(FilterParser.OrExprContext ctx);

	void enter(FilterParser.AndExprContext ctx);
	void exit(FilterParser.AndExprContext ctx);

	void enter(FilterParser.NotExprContext ctx);
	void exit(FilterParser.NotExprContext ctx);

	/**
	 * Several pairs below list exit before enter; declaration order in an interface has no effect
	 * on when either is called.
	 */
	void exit(FilterParser.ParenExprContext ctx);
	void enter(FilterParser.ParenExprContext ctx);

	void enter(FilterParser.PredicateContext ctx);
	void exit(FilterParser.PredicateContext ctx);

	void exit(FilterParser.ComparisonContext ctx);
	void enter(FilterParser.ComparisonContext ctx);

	void exit(FilterParser.InListContext ctx);
	void enter(FilterParser.InListContext ctx);

	void exit(FilterParser.BetweenContext ctx);
	void enter(FilterParser.BetweenContext ctx);

	void exit(FilterParser.LikeContext ctx);
	void enter(FilterParser.LikeContext ctx);

	void enter(FilterParser.IsNullContext ctx);
	void exit(FilterParser.IsNullContext ctx);

	void enter(FilterParser.ExistsContext ctx);
	void exit(FilterParser.ExistsContext ctx);

	void enter(FilterParser.ContainsContext ctx);
	void exit(FilterParser.ContainsContext ctx);

	void enter(FilterParser.FunctionCallContext ctx);
	void exit(FilterParser.FunctionCallContext ctx);

	void enter(FilterParser.ArgumentListContext ctx);
	void exit(FilterParser.ArgumentListContext ctx);

	void enter(FilterParser.OperandContext ctx);
	void exit(FilterParser.OperandContext ctx);

	void enter(FilterParser.FieldPathContext ctx);
	void exit(FilterParser.FieldPathContext ctx);

	void exit(FilterParser.PathSegmentContext ctx);
	void enter(FilterParser.PathSegmentContext ctx);

	void exit(FilterParser.ArrayIndexContext ctx);
	void enter(FilterParser.ArrayIndexContext ctx);

	void exit(FilterParser.ValueListContext ctx);
	void enter(FilterParser.ValueListContext ctx);

	void exit(FilterParser.LiteralContext ctx);
	void enter(FilterParser.LiteralContext ctx);

	void exit(FilterParser.StringLiteralContext ctx);
	void enter(FilterParser.StringLiteralContext ctx);

	void exit(FilterParser.NumberLiteralContext ctx);
	void enter(FilterParser.NumberLiteralContext ctx);

	void exit(FilterParser.BooleanLiteralContext ctx);
	void enter(FilterParser.BooleanLiteralContext ctx);

	void exit(FilterParser.NullLiteralContext ctx);
	void enter(FilterParser.NullLiteralContext ctx);

	void exit(FilterParser.ComparisonOperatorContext ctx);
	void enter(FilterParser.ComparisonOperatorContext ctx);

	void enter(FilterParser.IdentifierContext ctx);
	void exit(FilterParser.IdentifierContext ctx);

	void enter(FilterParser.CastContext ctx);
	void exit(FilterParser.CastContext ctx);

	void exit(FilterParser.TypeNameContext ctx);
	void enter(FilterParser.TypeNameContext ctx);

	void enter(FilterParser.ArrayLiteralContext ctx);
	void exit(FilterParser.ArrayLiteralContext ctx);

	void enter(FilterParser.ObjectLiteralContext ctx);
	void exit(FilterParser.ObjectLiteralContext ctx);
}
