/*
 * Converts a parsed filter into Expression nodes in one listener pass. validate walks the parse
 * tree with a fresh TreeBuilder, whose exit callbacks push and pop nodes on a single stack, so
 * each rule is built from the values of its children. result() then demands exactly one remaining
 * value. Checks against the fixed tables of function names and cast types run as nodes are built,
 * so the first invalid construct ends the walk with an exception and no partial tree is returned.
 */
package com.lanvivio.retrieval.filterparse.ast;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.lanvivio.retrieval.filterparse.FilterListenerAdapter;
import com.lanvivio.retrieval.filterparse.FilterParser;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation.BinaryOperator;
import com.lanvivio.retrieval.filterparse.ast.Literal.LiteralType;
import com.lanvivio.retrieval.filterparse.ast.TrimExpression.TrimSide;
import com.lanvivio.retrieval.filterparse.ast.UnaryOperation.UnaryOperator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.jooq.impl.SQLDataType;

/**
 * Turns the parse tree of a filter into its syntax tree and rejects what the parser accepts but
 * the query translation cannot: unknown functions and cast types, wrong argument counts of
 * char_length, extract, substring, position, trim, current_date and current_time, and
 * non-integer array indexes. Every such failure is an IllegalStateException.
 */
public final class FilterValidator {

  /**
   * The functions FunctionTranslator translates by name.
   */
  private static final Set<String> FUNCTIONS = Set.of(
      "val", "exists", "to_timestamp", "current_timestamp", "now", "date_trunc", "upper", "lower",
      "octet_length", "replace", "regexp_replace", "string_agg", "array_length", "abs", "sign",
      "ceil", "ceiling", "floor", "round", "trunc", "mod", "power", "sqrt", "exp", "ln", "log10",
      "log", "greatest", "least", "width_bucket", "cbrt", "isfinite", "isnan", "pi", "radians",
      "degrees");

  /**
   * Cast types by their lower-case name in the filter. The type name is written into SQL, so only
   * these fixed names can reach it.
   */
  private static final Map<String, CastTarget> CAST_TARGETS = Map.ofEntries(
      Map.entry("text", new CastTarget("text", SQLDataType.CLOB)),
      Map.entry("varchar", new CastTarget("varchar", SQLDataType.VARCHAR)),
      Map.entry("integer", new CastTarget("integer", SQLDataType.INTEGER)),
      Map.entry("int", new CastTarget("integer", SQLDataType.INTEGER)),
      Map.entry("bigint", new CastTarget("bigint", SQLDataType.BIGINT)),
      Map.entry("numeric", new CastTarget("numeric", SQLDataType.NUMERIC)),
      Map.entry("decimal", new CastTarget("numeric", SQLDataType.NUMERIC)),
      Map.entry("real", new CastTarget("real", SQLDataType.REAL)),
      Map.entry("double", new CastTarget("double precision", SQLDataType.DOUBLE)),
      Map.entry("boolean", new CastTarget("boolean", SQLDataType.BOOLEAN)),
      Map.entry("date", new CastTarget("date", SQLDataType.DATE)),
      Map.entry("timestamp", new CastTarget("timestamp", SQLDataType.TIMESTAMP)),
      Map.entry("timestamptz", new CastTarget("timestamptz", SQLDataType.TIMESTAMPWITHTIMEZONE)),
      Map.entry("jsonb", new CastTarget("jsonb", SQLDataType.JSONB)));

  /**
   * Only static use; validate keeps no state between calls.
   */
  private FilterValidator() {
  }

  public static Expression validate(FilterParser.FilterContext filter) {
    // A new builder per call, so each filter starts with an empty stack.
    TreeBuilder builder = new TreeBuilder();
    // ParseTreeWalker calls exitRule on each context after its children. FilterRuleContext turns
    // that call into the exit overloads below, which is why a child's value is on the stack before
    // its parent runs.
    ParseTreeWalker.DEFAULT.walk(builder, filter);
    return builder.result();
  }

  /**
   * Builds the tree bottom-up: every rule that stands for a value pushes one expression when it is
   * exited, and its parent pops as many as it has such children, in source order. Rules with a
   * single child that already pushed (predicate, literal, plain operands) push nothing.
   */
  private static final class TreeBuilder extends FilterListenerAdapter {
    private final Deque<Expression> stack = new ArrayDeque<>();

    Expression result() {
      // Exactly one value must remain. Zero means nothing was built; more than one means some rule
      // pushed a value that its parent never consumed.
      if (stack.size() != 1) {
        throw new IllegalStateException("Filter did not reduce to one expression");
      }
      return stack.pop();
    }

    private List<Expression> pop(int count) {
      // Popping yields the newest value first, so addFirst restores source order: with a, b, c
      // pushed, pop(3) returns [a, b, c]. Asking for more values than the stack holds throws
      // NoSuchElementException from ArrayDeque.
      List<Expression> popped = new ArrayList<>(count);
      for (int i = 0; i < count; i++) {
        popped.addFirst(stack.pop());
      }
      return popped;
    }

    @Override
    public void exit(FilterParser.OrExprContext ctx) {
      // Also runs for a single andExpr; fold then pops that one value and pushes it back
      // unchanged.
      fold(ctx.andExpr().size(), BinaryOperator.OR);
    }

    @Override
    public void exit(FilterParser.AndExprContext ctx) {
      fold(ctx.notExpr().size(), BinaryOperator.AND);
    }

    private void fold(int count, BinaryOperator operator) {
      List<Expression> operands = pop(count);
      Expression result = operands.getFirst();
      // Folds left to right, so a OR b OR c becomes (a OR b) OR c. With a count of 1 the sublist
      // is empty and the operand passes through.
      for (Expression next : operands.subList(1, count)) {
        result = new BinaryOperation(result, operator, next);
      }
      stack.push(result);
    }

    @Override
    public void exit(FilterParser.NotExprContext ctx) {
      // Without NOT, the child's value already sits on the stack and is left as it is.
      if (ctx.NOT() != null) {
        stack.push(new UnaryOperation(UnaryOperator.NOT, stack.pop()));
      }
    }

    @Override
    public void exit(FilterParser.ParenExprContext ctx) {
      // Keeps the parentheses as a node instead of dropping them, so the grouping survives into
      // translation.
      stack.push(new Parenthesized(stack.pop()));
    }

    @Override
    public void exit(FilterParser.ComparisonContext ctx) {
      List<Expression> operands = pop(2);
      // Both != and <> map to NOT_EQUAL; the default branch is reached only by operator text not
      // listed here.
      BinaryOperator operator = switch (ctx.comparisonOperator().getText()) {
        case "=" -> BinaryOperator.EQUAL;
        case "!=", "<>" -> BinaryOperator.NOT_EQUAL;
        case "<" -> BinaryOperator.LESS_THAN;
        case "<=" -> BinaryOperator.LESS_EQUAL;
        case ">" -> BinaryOperator.GREATER_THAN;
        case ">=" -> BinaryOperator.GREATER_EQUAL;
        default -> throw new IllegalStateException("Unknown comparison operator: " + ctx.comparisonOperator().getText());
      };
      stack.push(new BinaryOperation(operands.get(0), operator, operands.get(1)));
    }

    /**
     * x IN (a, b) compares with each listed value; x IN array tests membership in a jsonb array
     * (an array literal or a metadata array).
     */
    @Override
    public void exit(FilterParser.InListContext ctx) {
      boolean negated = ctx.NOT() != null;
      if (ctx.valueList() != null) {
        // The subject and then each listed value were pushed in order, so x IN (1, 2, 3) pops four
        // values. NOT is stored as the node's flag.
        List<Expression> operands = pop(ctx.valueList().operand().size() + 1);
        stack.push(new CaseExpression(operands.getFirst(), operands.subList(1, operands.size()), negated));
        return;
      }
      // Here the right side is a single array value, and NOT wraps the IN operation instead of
      // being stored in it.
      List<Expression> operands = pop(2);
      pushNegatable(new BinaryOperation(operands.get(0), BinaryOperator.IN, operands.get(1)), negated);
    }

    /**
     * x BETWEEN a AND b becomes x >= a AND x <= b.
     */
    @Override
    public void exit(FilterParser.BetweenContext ctx) {
      List<Expression> operands = pop(3);
      // The same value node appears in both comparisons, so x NOT BETWEEN 1 AND 5 becomes NOT((x
      // >= 1) AND (x <= 5)).
      Expression value = operands.get(0);
      pushNegatable(new BinaryOperation(
          new BinaryOperation(value, BinaryOperator.GREATER_EQUAL, operands.get(1)),
          BinaryOperator.AND,
          new BinaryOperation(value, BinaryOperator.LESS_EQUAL, operands.get(2))), ctx.NOT() != null);
    }

    @Override
    public void exit(FilterParser.LikeContext ctx) {
      List<Expression> operands = pop(2);
      boolean negated = ctx.NOT() != null;
      // Two flags give four operators; for example, NOT ILIKE yields NOT_ILIKE and a plain LIKE
      // yields LIKE.
      BinaryOperator operator = ctx.ILIKE() != null
          ? (negated ? BinaryOperator.NOT_ILIKE : BinaryOperator.ILIKE)
          : (negated ? BinaryOperator.NOT_LIKE : BinaryOperator.LIKE);
      stack.push(new BinaryOperation(operands.get(0), operator, operands.get(1)));
    }

    @Override
    public void exit(FilterParser.IsNullContext ctx) {
      stack.push(new IsNull(stack.pop(), ctx.NOT() != null));
    }

    @Override
    public void exit(FilterParser.ExistsContext ctx) {
      // Produces the same node as a written call exists(x) with one argument, since exists is also
      // in FUNCTIONS.
      stack.push(new FunctionCall("exists", List.of(stack.pop())));
    }

    @Override
    public void exit(FilterParser.ContainsContext ctx) {
      List<Expression> operands = pop(2);
      // Any form without the OVERLAPS token is treated as CONTAINS.
      BinaryOperator operator = ctx.OVERLAPS() != null ? BinaryOperator.OVERLAPS : BinaryOperator.CONTAINS;
      stack.push(new BinaryOperation(operands.get(0), operator, operands.get(1)));
    }

    private void pushNegatable(Expression expression, boolean negated) {
      // Used by IN with an array and by BETWEEN, whose nodes have no negation flag of their own.
      stack.push(negated ? new UnaryOperation(UnaryOperator.NOT, expression) : expression);
    }

    @Override
    public void exit(FilterParser.FunctionCallContext ctx) {
      // A call with no argument list, such as pi(), pops nothing; the identifier keeps its
      // original case.
      int count = ctx.argumentList() == null ? 0 : ctx.argumentList().operand().size();
      stack.push(function(ctx.identifier().getText(), pop(count)));
    }

    private Expression function(String name, List<Expression> arguments) {
      // Lower-cases in Locale.ROOT so that matching does not depend on the default locale. Error
      // messages and the default FunctionCall keep the name as it was written.
      String lower = name.toLowerCase(Locale.ROOT);
      int count = arguments.size();
      return switch (lower) {
        case "char_length" -> {
          requireArguments(name, count, 1, 1);
          yield new CharLengthExpression(arguments.get(0));
        }
        case "extract" -> {
          // The field must be a string literal, as in extract('year', d); a number or an
          // expression in that position throws.
          requireArguments(name, count, 2, 2);
          yield new ExtractExpression(stringConstant(name, arguments.get(0)), arguments.get(1));
        }
        case "substring" -> {
          requireArguments(name, count, 1, 3);
          yield new SubstringExpression(arguments.get(0), optional(arguments, 1), optional(arguments, 2));
        }
        case "position" -> {
          requireArguments(name, count, 2, 2);
          // The first argument is the pattern and the second is the value, so position('b', name)
          // stores name as the value and 'b' as the pattern.
          yield new LikeExpression(arguments.get(1), arguments.get(0));
        }
        case "trim" -> {
          requireArguments(name, count, 1, 3);
          // A third argument, when present, must be a string constant naming a TrimSide constant,
          // such as 'leading'. A second argument passes through as an optional expression, and the
          // first argument goes last into the record.
          Optional<TrimSide> side = count < 3
              ? Optional.empty()
              : Optional.of(trimSide(stringConstant(name, arguments.get(2))));
          yield new TrimExpression(side, optional(arguments, 1), arguments.get(0));
        }
        case "current_date" -> {
          requireArguments(name, count, 0, 0);
          yield new CurrentDateExpression();
        }
        case "current_time" -> {
          requireArguments(name, count, 0, 1);
          // The precision must be an integer constant: current_time(3) stores 3, and 3.0 also
          // gives 3 because intValueExact accepts a zero fraction.
          yield new CurrentTimeExpression(count == 0
              ? Optional.empty()
              : Optional.of(integerConstant(name, arguments.get(0))));
        }
        default -> {
          // Every other name must be in FUNCTIONS. The check uses the lower-cased name, but the
          // node keeps the name as written.
          if (!FUNCTIONS.contains(lower)) {
            throw new IllegalStateException("Unknown function: " + name);
          }
          yield new FunctionCall(name, arguments);
        }
      };
    }

    private static void requireArguments(String name, int count, int min, int max) {
      // Both bounds are inclusive. For substring, with a range of 1 to 3, calls with 0 or 4
      // arguments throw.
      if (count < min || count > max) {
        throw new IllegalStateException(min == max
            ? name + "() takes " + min + " argument(s), got " + count
            : name + "() takes " + min + " to " + max + " arguments, got " + count);
      }
    }

    private static Optional<Expression> optional(List<Expression> arguments, int index) {
      return index < arguments.size() ? Optional.of(arguments.get(index)) : Optional.empty();
    }

    private static String stringConstant(String name, Expression argument) {
      // Only a string Literal qualifies, and its already unquoted text is returned.
      if (argument instanceof Literal literal && literal.type() == LiteralType.STRING) {
        return literal.value();
      }
      throw new IllegalStateException(name + "() needs a string constant here");
    }

    private static int integerConstant(String name, Expression argument) {
      if (argument instanceof Literal literal && literal.isNumeric()) {
        try {
          // intValueExact throws ArithmeticException for a nonzero fraction or a value outside int
          // range, such as 2.5. The catch turns that into the same IllegalStateException as a
          // non-number.
          return literal.numericValue().intValueExact();
        } catch (ArithmeticException e) {
          // falls through to the error below
        }
      }
      throw new IllegalStateException(name + "() needs an integer constant here");
    }

    private static TrimSide trimSide(String side) {
      try {
        // Upper-cases in Locale.ROOT before valueOf, so a lower-case side name matches its
        // constant. An unknown name's IllegalArgumentException becomes an IllegalStateException,
        // like every other failure here.
        return TrimSide.valueOf(side.toUpperCase(Locale.ROOT));
      } catch (IllegalArgumentException e) {
        throw new IllegalStateException("trim() side must be 'leading', 'trailing' or 'both': " + side);
      }
    }

    /**
     * Unary signs, arithmetic, || and parentheses build nodes; the other alternatives have pushed
     * their node already.
     */
    @Override
    public void exit(FilterParser.OperandContext ctx) {
      if (ctx.getChildCount() == 2) {
        // Two children mean a sign followed by an operand. Any sign text other than - is taken as
        // PLUS, so -x becomes MINUS applied to x.
        UnaryOperator operator = ctx.getChild(0).getText().equals("-") ? UnaryOperator.MINUS : UnaryOperator.PLUS;
        stack.push(new UnaryOperation(operator, stack.pop()));
      } else if (ctx.getChildCount() == 3 && ctx.getChild(0) instanceof TerminalNode) {
        stack.push(new Parenthesized(stack.pop()));
      } else if (ctx.getChildCount() == 3) {
        List<Expression> operands = pop(2);
        // The middle child is the operator token, and the two operands were pushed left then
        // right, so a - b becomes SUBTRACT(a, b).
        BinaryOperator operator = switch (ctx.getChild(1).getText()) {
          case "*" -> BinaryOperator.MULTIPLY;
          case "/" -> BinaryOperator.DIVIDE;
          case "%" -> BinaryOperator.MODULO;
          case "+" -> BinaryOperator.ADD;
          case "-" -> BinaryOperator.SUBTRACT;
          case "||" -> BinaryOperator.CONCATENATE;
          default -> throw new IllegalStateException("Unknown operator: " + ctx.getChild(1).getText());
        };
        stack.push(new BinaryOperation(operands.get(0), operator, operands.get(1)));
      }
    }

    /**
     * a.b.c reads the metadata JSON path $."a"."b"."c" through val(). Trailing indexes, as in
     * tags[0], become array elements of that value; indexes followed by a key stay in the path.
     */
    @Override
    public void exit(FilterParser.FieldPathContext ctx) {
      // Each key is wrapped in double quotes. For a.b[0].c[1][2], b adds ."b", then [0] waits in
      // indexes, then c writes it into the path and adds ."c", and [1] and [2] are still waiting
      // at the end. The result is ArrayElement(ArrayElement(val('$."a"."b"[0]."c"'), 1), 2).
      StringBuilder path = new StringBuilder("$.").append(quoteKey(ctx.identifier().getText()));
      List<String> indexes = new ArrayList<>();
      for (FilterParser.PathSegmentContext segment : ctx.pathSegment()) {
        if (segment.arrayIndex() != null) {
          indexes.add(arrayIndex(segment.arrayIndex()));
          continue;
        }
        for (String index : indexes) {
          path.append('[').append(index).append(']');
        }
        // Cleared so that only the indexes after the last key remain for the loop below.
        indexes.clear();
        path.append('.').append(quoteKey(segment.identifier().getText()));
      }
      Expression value = new FunctionCall("val", List.of(new Literal(LiteralType.STRING, path.toString())));
      // Applied in order, so the first trailing index becomes the innermost ArrayElement.
      for (String index : indexes) {
        value = new ArrayElement(value, new Literal(LiteralType.NUMBER, index));
      }
      stack.push(value);
    }

    private static String quoteKey(String key) {
      // Adds double quotes around the key text as written.
      return "\"" + key + "\"";
    }

    private static String arrayIndex(FilterParser.ArrayIndexContext ctx) {
      String text = ctx.NUMBER().getText();
      // Every character must pass Character.isDigit, which excludes signs, decimal points and
      // exponents, so 1.5 or 1e2 throws. The text then goes into the path unchanged.
      if (!text.chars().allMatch(Character::isDigit)) {
        throw new IllegalStateException("Array index must be a whole number: " + text);
      }
      return text;
    }

    @Override
    public void exit(FilterParser.StringLiteralContext ctx) {
      String quoted = ctx.getText();
      // Drops the first and last characters, which are the quotes, and turns each doubled quote
      // back into one: 'it''s' becomes it's.
      stack.push(new Literal(LiteralType.STRING, quoted.substring(1, quoted.length() - 1).replace("''", "'")));
    }

    @Override
    public void exit(FilterParser.NumberLiteralContext ctx) {
      // The number keeps its written text; Literal.numericValue parses it when it is needed.
      stack.push(new Literal(LiteralType.NUMBER, ctx.getText()));
    }

    @Override
    public void exit(FilterParser.BooleanLiteralContext ctx) {
      // Lower-cased so that TRUE is stored as true, matching the value text Literal documents.
      stack.push(new Literal(LiteralType.BOOLEAN, ctx.getText().toLowerCase(Locale.ROOT)));
    }

    @Override
    public void exit(FilterParser.NullLiteralContext ctx) {
      stack.push(new Literal(LiteralType.NULL, "null"));
    }

    @Override
    public void exit(FilterParser.CastContext ctx) {
      String typeName = ctx.typeName().getText();
      // Looked up by lower-case name, but the node gets the table's canonical target, so int
      // becomes integer and double becomes double precision. Any other name throws.
      CastTarget target = CAST_TARGETS.get(typeName.toLowerCase(Locale.ROOT));
      if (target == null) {
        throw new IllegalStateException("Unknown cast type: " + typeName);
      }
      stack.push(new CastExpression(stack.pop(), target));
    }

    @Override
    public void exit(FilterParser.ArrayLiteralContext ctx) {
      // An empty [] has no value list and yields an empty ArrayLiteral.
      int count = ctx.valueList() == null ? 0 : ctx.valueList().operand().size();
      stack.push(new ArrayLiteral(pop(count)));
    }

    /**
     * {'k': v, ...} becomes the JSON text of the object cast to jsonb, e.g. for CONTAINS.
     */
    @Override
    public void exit(FilterParser.ObjectLiteralContext ctx) {
      // Each entry pushed a key literal and then its value, so n entries pop 2n values in key,
      // value order.
      List<Expression> entries = pop(ctx.stringLiteral().size() * 2);
      JsonObject object = new JsonObject();
      for (int i = 0; i < entries.size(); i += 2) {
        String key = ((Literal) entries.get(i)).value();
        Literal value = (Literal) entries.get(i + 1);
        // Each value keeps its JSON type: {'a': 1, 'b': 'x', 'c': true} becomes
        // {"a":1,"b":"x","c":true}.
        switch (value.type()) {
          case STRING -> object.addProperty(key, value.value());
          case NUMBER -> object.addProperty(key, value.numericValue());
          case BOOLEAN -> object.addProperty(key, Boolean.valueOf(value.value()));
          case NULL -> object.add(key, JsonNull.INSTANCE);
        }
      }
      // The JSON text becomes a string literal cast with the table's jsonb target, so translation
      // handles it like any CAST to jsonb.
      stack.push(new CastExpression(new Literal(LiteralType.STRING, object.toString()), CAST_TARGETS.get("jsonb")));
    }
  }
}
