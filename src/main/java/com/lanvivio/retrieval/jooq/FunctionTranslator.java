/*
 * Translates one parsed filter function call into a jOOQ query part that renders PostgreSQL SQL,
 * choosing a handler by the lower-cased function name. Each handler checks the argument count and
 * shape. It turns arguments into jOOQ fields by sending them back through the shared builder
 * visitor, casts them to the SQL type the function takes, and emits a named function call or a
 * plain-SQL template. val() only reads slots already registered in the builder's slot registry,
 * and exists() reads the metadata column under the builder's alias. Unknown names and wrong
 * argument counts raise IllegalArgumentException.
 */
package com.lanvivio.retrieval.jooq;

import static org.jooq.impl.DSL.condition;
import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.name;
import static org.jooq.impl.DSL.val;
import static org.jooq.impl.SQLDataType.CLOB;
import static org.jooq.impl.SQLDataType.DOUBLE;
import static org.jooq.impl.SQLDataType.INTEGER;
import static org.jooq.impl.SQLDataType.JSONB;
import static org.jooq.impl.SQLDataType.NUMERIC;
import static org.jooq.impl.SQLDataType.TIMESTAMPWITHTIMEZONE;
import static org.jooq.impl.SQLDataType.VARCHAR;

import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.filterparse.ast.FunctionCall;
import com.lanvivio.retrieval.filterparse.ast.Literal;
import com.lanvivio.retrieval.filterparse.ast.Literal.LiteralType;

import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.jooq.Condition;
import org.jooq.Field;
import org.jooq.JSONB;
import org.jooq.QueryPart;

public final class FunctionTranslator {
  /**
   * Shared visitor that translates nested argument expressions and exposes the slot registry and
   * table alias; this class holds no other state.
   */
  private final JooqQueryPartBuilder builder;

  public FunctionTranslator(JooqQueryPartBuilder builder) {
    this.builder = builder;
  }

  public QueryPart translate(FunctionCall call) {
    // Locale.ROOT keeps the match independent of the JVM's default locale, so "NOW" and "Now" both
    // reach the "now" case.
    String name = call.functionName().toLowerCase(Locale.ROOT);
    return switch (name) {
        case "val" -> translateVal(call);
        case "exists" -> translateExists(call);
        case "to_timestamp" -> translateToTimestamp(call);
        case "current_timestamp" -> translateCurrentTimestamp(call);
        case "now" -> translateNow(call);
        case "date_trunc" -> translateDateTrunc(call);
        case "upper" -> translateUpper(call);
        case "lower" -> translateLower(call);
        case "octet_length" -> translateOctetLength(call);
        case "replace" -> translateReplace(call);
        case "regexp_replace" -> translateRegexpReplace(call);
        case "string_agg" -> translateStringAgg(call);
        case "array_length" -> translateArrayLength(call);
        // The function name is passed through unchanged, so ceil and ceiling each render under the
        // name the caller wrote.
        case "abs" -> translateNumericFn("abs", call);
        case "sign" -> translateNumericFn("sign", call);
        case "ceil" -> translateNumericFn("ceil", call);
        case "ceiling" -> translateNumericFn("ceiling", call);
        case "floor" -> translateNumericFn("floor", call);
        case "round" -> translateRound(call);
        case "trunc" -> translateTrunc(call);
        case "mod" -> translateMod(call);
        case "power" -> translateBinaryNumeric("power", call);
        case "sqrt" -> translateDoubleFn("sqrt", call);
        case "exp" -> translateDoubleFn("exp", call);
        case "ln" -> translateDoubleFn("ln", call);
        case "log10" -> translateDoubleFn("log10", call);
        // log is handled apart from the other float functions because it also has a two-argument
        // base form.
        case "log" -> translateLog(call);
        case "greatest" -> translateGreatest(call);
        case "least" -> translateLeast(call);
        case "width_bucket" -> translateWidthBucket(call);
        case "cbrt" -> translateDoubleFn("cbrt", call);
        case "isfinite" -> translateIsFinite(call);
        case "isnan" -> translateIsNan(call);
        case "pi" -> translatePi(call);
        case "radians" -> translateDoubleFn("radians", call);
        case "degrees" -> translateDoubleFn("degrees", call);
        // Any name not listed here is rejected rather than passed through to SQL.
        default -> throw new IllegalArgumentException("Unknown function: " + name);
    };
  }

  private Field<JSONB> translateVal(FunctionCall call) {
    if (call.arguments().size() != 1) {
      throw new IllegalArgumentException("val() requires exactly 1 argument");
    }
    // The path must be a string literal because slots are keyed by the literal text; a computed
    // path could not be resolved at translation time.
    if (!(call.firstArgument() instanceof Literal path) || path.type() != LiteralType.STRING) {
      throw new IllegalArgumentException("val() requires a string literal JSONPath");
    }
    // The lookup uses the path exactly as written, without trimming, so it must match the key used
    // when the slot was registered.
    Optional<SlotRegistry.Slot> slot = builder.slots.findSlot(path.value());
    if (slot.isPresent()) {
      // DSL.field(String, DataType) renders the column name as plain SQL rather than a quoted
      // identifier, typed as JSONB.
      return field(slot.get().column(), JSONB);
    }
    // Reaching here means no slot was registered for this path before translation, which is an
    // ordering problem rather than bad input.
    throw new IllegalStateException(
        "No JSONPath slot found for path '"
            + path.value()
            + "'. This usually means the PathCollector did not register a slot for that path before emitVal() was called.");
  }

  private Condition translateExists(FunctionCall call) {
    if (call.arguments().size() != 1) {
      throw new IllegalArgumentException("exists() requires exactly 1 argument");
    }
    if (!(call.firstArgument() instanceof Literal path) || path.type() != LiteralType.STRING) {
      throw new IllegalArgumentException("exists() requires a string literal JSONPath");
    }
    // name(alias, "metadata") builds the qualified identifier of the metadata column for the
    // builder's current table alias.
    Field<JSONB> metadata = field(name(builder.alias, "metadata"), JSONB);
    // The trimmed path is sent as a VARCHAR bind value, not inlined into the SQL text.
    return condition("lanvivio.jsonb_path_exists_safe({0}, {1})", metadata, val(path.value().trim(), VARCHAR));
  }

  private Field<?> translateCurrentTimestamp(FunctionCall call) {
    return switch (call.arguments().size()) {
        case 0 -> field("current_timestamp", TIMESTAMPWITHTIMEZONE);
        case 1 -> {
            Expression precision = call.arguments().get(0);
            if (!(precision instanceof Literal literal) || !literal.isNumeric()) {
                throw new IllegalArgumentException("current_timestamp(integer) requires a numeric literal precision argument");
            }
            // The precision's numeric value text is concatenated into the SQL, so a literal 3
            // yields current_timestamp(3).
            yield field("current_timestamp(" + literal.numericValue().toString() + ")", TIMESTAMPWITHTIMEZONE);
        }
        default -> throw new IllegalArgumentException("current_timestamp() accepts at most one argument");
    };
  }

  private Field<?> translateNow(FunctionCall call) {
    if (!call.arguments().isEmpty()) {
      throw new IllegalArgumentException("now() does not accept arguments");
    }
    return field("now()", TIMESTAMPWITHTIMEZONE);
  }

  private Field<?> translateDateTrunc(FunctionCall call) {
    int size = call.arguments().size();
    if (size != 2 && size != 3) {
      throw new IllegalArgumentException("date_trunc() expects 2 or 3 arguments");
    }
    Expression typeArg = call.arguments().get(0);
    if (!(typeArg instanceof Literal tl) || tl.type() != LiteralType.STRING) {
      throw new IllegalArgumentException("date_trunc() requires the first argument to be a string literal");
    }
    Expression sourceArg = call.arguments().get(1);
    // The source may be any expression the builder can turn into a Field, such as a val() slot, a
    // cast or a column.
    QueryPart part = sourceArg.accept(builder);
    if (!(part instanceof Field<?> f)) {
      throw new IllegalArgumentException("date_trunc() requires a field-compatible second argument");
    }
    if (size == 2) {
      // The two-argument form declares the result with the source's own data type, so a timestamp
      // input stays a timestamp.
      return org.jooq.impl.DSL.function("date_trunc", f.getDataType(), val(tl.value()), f);
    }
    Expression zoneArg = call.arguments().get(2);
    if (!(zoneArg instanceof Literal zl) || zl.type() != LiteralType.STRING) {
      throw new IllegalArgumentException("date_trunc(type, timestamptz, zone) requires the third argument to be a string literal zone");
    }
    // The three-argument form with a zone is always declared as timestamp with time zone.
    return org.jooq.impl.DSL.function("date_trunc", TIMESTAMPWITHTIMEZONE, val(tl.value()), f, val(zl.value()));
  }

  private Field<?> translateUpper(FunctionCall call) {
    requireArgCount(call, 1, "upper");
    // Casting to CLOB gives upper a string input whatever the argument's source type, for example
    // a JSONB slot.
    Field<?> string = asClob(call.firstArgument());
    return field("upper({0})", CLOB, string);
  }

  private Field<?> translateLower(FunctionCall call) {
    requireArgCount(call, 1, "lower");
    Field<?> string = asClob(call.firstArgument());
    return field("lower({0})", CLOB, string);
  }

  private Field<?> translateOctetLength(FunctionCall call) {
    requireArgCount(call, 1, "octet_length");
    Field<?> inner = asClob(call.firstArgument());
    // Counts bytes rather than characters and declares the result as INTEGER.
    return field("octet_length({0})", INTEGER, inner);
  }

  private Field<?> translateReplace(FunctionCall call) {
    requireArgCount(call, 3, "replace");
    Field<?> arg1 = asClob(call.arguments().get(0));
    Field<?> arg2 = asClob(call.arguments().get(1));
    Field<?> arg3 = asClob(call.arguments().get(2));
    // All three arguments are cast to strings; the result is declared CLOB.
    return org.jooq.impl.DSL.function("replace", CLOB, arg1, arg2, arg3);
  }

  private Field<?> translateRegexpReplace(FunctionCall call) {
    int size = call.arguments().size();
    if (size != 3 && size != 4) {
      throw new IllegalArgumentException("regexp_replace() expects 3 or 4 arguments");
    }
    Field<?> arg0 = asClob(call.arguments().get(0));
    Field<?> arg1 = asClob(call.arguments().get(1));
    Field<?> arg2 = asClob(call.arguments().get(2));
    // The fourth argument is the optional flags string; with three arguments no flags are passed.
    if (size == 3) {
      return org.jooq.impl.DSL.function("regexp_replace", CLOB, arg0, arg1, arg2);
    }
    Field<?> arg3 = asClob(call.arguments().get(3));
    return org.jooq.impl.DSL.function("regexp_replace", CLOB, arg0, arg1, arg2, arg3);
  }

  private Field<?> translateStringAgg(FunctionCall call) {
    requireArgCount(call, 2, "string_agg");
    Field<?> values = asClob(call.arguments().get(0));
    Field<?> delimiter = asClob(call.arguments().get(1));
    // Emitted through a template with two placeholders; both the values and the delimiter are cast
    // to strings.
    return field("string_agg({0}, {1})", CLOB, values, delimiter);
  }

  private Field<?> translateArrayLength(FunctionCall call) {
    requireArgCount(call, 1, "array_length");
    // array_length maps to jsonb_array_length, so it measures JSON arrays; non-JSONB arguments are
    // first wrapped with to_jsonb.
    Field<?> array = toJsonb(call.arguments().get(0));
    return field("jsonb_array_length({0})", INTEGER, array);
  }

  private Field<?> translateToTimestamp(FunctionCall call) {
    int size = call.arguments().size();
    // One argument is cast to numeric for the epoch-seconds form; two arguments use the
    // text-plus-format form with both cast to strings.
    if (size == 1) {
      Field<?> value = asNumeric(call.firstArgument());
      return org.jooq.impl.DSL.function("to_timestamp", TIMESTAMPWITHTIMEZONE, value);
    }
    if (size == 2) {
      Field<?> value = asClob(call.arguments().get(0));
      Field<?> fmt = asClob(call.arguments().get(1));
      return org.jooq.impl.DSL.function("to_timestamp", TIMESTAMPWITHTIMEZONE, value, fmt);
    }
    throw new IllegalArgumentException("to_timestamp() expects 1 or 2 arguments");
  }

  private Field<?> translateNumericFn(String name, FunctionCall call) {
    requireArgCount(call, 1, name);
    Field<?> value = asNumeric(call.firstArgument());
    // The result is declared NUMERIC whatever the function; only single-argument functions pass
    // through here.
    return org.jooq.impl.DSL.function(name, NUMERIC, value);
  }

  private Field<?> translateDoubleFn(String name, FunctionCall call) {
    requireArgCount(call, 1, name);
    // Arguments are cast to DOUBLE for the float-only functions, and the result is declared
    // DOUBLE.
    Field<?> value = asDouble(call.firstArgument());
    return org.jooq.impl.DSL.function(name, DOUBLE, value);
  }

  private Field<?> translateBinaryNumeric(String name, FunctionCall call) {
    if (call.arguments().size() != 2) {
      throw new IllegalArgumentException(name + "() requires exactly 2 argument(s)");
    }
    Field<?> left = asNumeric(call.arguments().get(0));
    Field<?> right = asNumeric(call.arguments().get(1));
    return org.jooq.impl.DSL.function(name, NUMERIC, left, right);
  }

  private Field<?> translateRound(FunctionCall call) {
    int size = call.arguments().size();
    if (size == 1) {
      Field<?> value = asNumeric(call.firstArgument());
      return org.jooq.impl.DSL.function("round", NUMERIC, value);
    }
    if (size == 2) {
      Field<?> value = asNumeric(call.arguments().get(0));
      // The scale is cast to INTEGER, so round(2.567, 2) renders as round with a numeric value and
      // integer scale 2.
      Field<?> scale = asInteger(call.arguments().get(1));
      return org.jooq.impl.DSL.function("round", NUMERIC, value, scale);
    }
    throw new IllegalArgumentException("round() expects 1 or 2 arguments");
  }

  private Field<?> translateTrunc(FunctionCall call) {
    int size = call.arguments().size();
    if (size == 1) {
      Field<?> value = asNumeric(call.firstArgument());
      return org.jooq.impl.DSL.function("trunc", NUMERIC, value);
    }
    if (size == 2) {
      Field<?> value = asNumeric(call.arguments().get(0));
      // Same shape as round: an optional integer scale after a numeric value.
      Field<?> scale = asInteger(call.arguments().get(1));
      return org.jooq.impl.DSL.function("trunc", NUMERIC, value, scale);
    }
    throw new IllegalArgumentException("trunc() expects 1 or 2 arguments");
  }

  private Field<?> translateMod(FunctionCall call) {
    if (call.arguments().size() != 2) {
      throw new IllegalArgumentException("mod() requires exactly 2 argument(s)");
    }
    Field<?> left = asNumeric(call.arguments().get(0));
    Field<?> right = asNumeric(call.arguments().get(1));
    // Both operands are cast to numeric, so mod(7, 3) yields 1 as a numeric value.
    return field("mod({0}, {1})", NUMERIC, left, right);
  }

  private Field<?> translateGreatest(FunctionCall call) {
    if (call.arguments().size() < 2) {
      throw new IllegalArgumentException("greatest() requires at least two arguments");
    }
    // Every argument is cast to numeric so mixed argument types can be compared; the raw Field
    // array comes from the generic stream.
    Field<?>[] args = call.arguments().stream().map(this::asNumeric).toArray(Field[]::new);
    // For three arguments the template becomes greatest({0}, {1}, {2}); the (Object[]) cast passes
    // the array as varargs, not as one element.
    return field("greatest(" + joinPlaceholders(args.length) + ")", NUMERIC, (Object[]) args);
  }

  private Field<?> translateLeast(FunctionCall call) {
    if (call.arguments().size() < 2) {
      throw new IllegalArgumentException("least() requires at least two arguments");
    }
    // Same casting and placeholder building as greatest.
    Field<?>[] args = call.arguments().stream().map(this::asNumeric).toArray(Field[]::new);
    return field("least(" + joinPlaceholders(args.length) + ")", NUMERIC, (Object[]) args);
  }

  private Field<?> translateWidthBucket(FunctionCall call) {
    if (call.arguments().size() != 4) {
      throw new IllegalArgumentException("width_bucket() expects exactly 4 arguments");
    }
    Field<?> operand = asNumeric(call.arguments().get(0));
    Field<?> lower = asNumeric(call.arguments().get(1));
    Field<?> upper = asNumeric(call.arguments().get(2));
    // The bucket count is cast to INTEGER and is not NaN-guarded, since only the numeric operand
    // and bounds can hold NaN here.
    Field<?> count = asInteger(call.arguments().get(3));
    // NULLIF turns a NaN operand into NULL, and width_bucket returns NULL for NULL input.
    Field<?> guardedOperand =
        field("NULLIF({0}, 'NaN'::numeric)", NUMERIC, operand);
    Field<?> guardedLower = field("NULLIF({0}, 'NaN'::numeric)", NUMERIC, lower);
    Field<?> guardedUpper = field("NULLIF({0}, 'NaN'::numeric)", NUMERIC, upper);
    return org.jooq.impl.DSL.function(
        "width_bucket", INTEGER, guardedOperand, guardedLower, guardedUpper, count);
  }

  private Field<?> translateLog(FunctionCall call) {
    if (call.arguments().size() == 1) {
      // The one-argument form reuses the double path, which re-checks that there is exactly one
      // argument.
      return translateDoubleFn("log", call);
    }
    if (call.arguments().size() == 2) {
      Field<?> base = asNumeric(call.arguments().get(0));
      Field<?> value = asNumeric(call.arguments().get(1));
      // The base comes first, so log(2, 8) yields 3; both are cast to numeric.
      return org.jooq.impl.DSL.function("log", NUMERIC, base, value);
    }
    throw new IllegalArgumentException("log() expects 1 or 2 arguments");
  }

  private Condition translateIsFinite(FunctionCall call) {
    requireArgCount(call, 1, "isfinite");
    Field<?> value = asDouble(call.firstArgument());
    // The same field fills all three {0} placeholders; a NULL input makes the condition NULL
    // rather than false.
    return condition(
        "({0} <> 'NaN'::float8 AND {0} <> 'infinity'::float8 AND {0} <> '-infinity'::float8)",
        value);
  }

  private Condition translateIsNan(FunctionCall call) {
    requireArgCount(call, 1, "isnan");
    Field<?> value = asDouble(call.firstArgument());
    // PostgreSQL treats float8 NaN as equal to NaN, which is why a plain equality detects it.
    return condition("({0} = 'NaN'::float8)", value);
  }

  private Field<?> translatePi(FunctionCall call) {
    if (!call.arguments().isEmpty()) {
      throw new IllegalArgumentException("pi() does not accept arguments");
    }
    return field("pi()", DOUBLE);
  }

  /**
   * For count 3 this returns "{0}, {1}, {2}"; for count 0 it returns an empty string.
   */
  private String joinPlaceholders(int count) {
    return IntStream.range(0, count)
        .mapToObj(i -> "{" + i + "}")
        .collect(Collectors.joining(", "));
  }

  private void requireArgCount(FunctionCall call, int expected, String name) {
    if (call.arguments().size() != expected) {
      throw new IllegalArgumentException(name + "() requires exactly " + expected + " argument(s)");
    }
  }

  private Field<?> fieldOf(Expression argument) {
    // Arguments are translated recursively by the builder; a result that is not a Field, such as a
    // Condition, is rejected.
    QueryPart part = argument.accept(builder);
    if (!(part instanceof Field<?> f)) {
      throw new IllegalArgumentException("Expected field-compatible argument");
    }
    return f;
  }

  private Field<?> asClob(Expression argument) {
    return fieldOf(argument).cast(CLOB);
  }

  private Field<?> asNumeric(Expression argument) {
    return fieldOf(argument).cast(NUMERIC);
  }

  private Field<?> asDouble(Expression argument) {
    return fieldOf(argument).cast(DOUBLE);
  }

  private Field<?> asInteger(Expression argument) {
    return fieldOf(argument).cast(INTEGER);
  }

  private Field<?> toJsonb(Expression argument) {
    Field<?> f = fieldOf(argument);
    // A field already typed JSONB is returned as is, so JSONB slots are not wrapped a second time.
    if (JSONB.equals(f.getDataType())) {
      return f;
    }
    // Any other type is converted with to_jsonb, so scalars become JSON values.
    return field("to_jsonb({0})", JSONB, f);
  }
}
