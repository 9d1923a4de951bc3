/*
 * Walks a parsed filter expression tree and builds the jOOQ SQL it stands for, returning a
 * Condition for the whole filter through toCondition. Each node's visit method first translates
 * its children by sending them back through this visitor, then combines the results into a Field
 * or Condition with SQL templates. Arrays are always handled as jsonb: literals, indexing and the
 * IN, CONTAINS and OVERLAPS operators all build jsonb expressions. A CAST over val('path') reads a
 * column from the slots registry rather than translating the call, so that registry must already
 * know the path before translation starts. Other function calls go to a FunctionTranslator that
 * receives this builder.
 */
package com.lanvivio.retrieval.jooq;

import com.lanvivio.retrieval.filterparse.ast.ArrayElement;
import com.lanvivio.retrieval.filterparse.ast.ArrayLiteral;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation;
import com.lanvivio.retrieval.filterparse.ast.BinaryOperation.BinaryOperator;
import com.lanvivio.retrieval.filterparse.ast.CaseExpression;
import com.lanvivio.retrieval.filterparse.ast.CharLengthExpression;
import com.lanvivio.retrieval.filterparse.ast.CastExpression;
import com.lanvivio.retrieval.filterparse.ast.CastTarget;
import com.lanvivio.retrieval.filterparse.ast.CurrentDateExpression;
import com.lanvivio.retrieval.filterparse.ast.CurrentTimeExpression;
import com.lanvivio.retrieval.filterparse.ast.Expression;
import com.lanvivio.retrieval.filterparse.ast.ExtractExpression;
import com.lanvivio.retrieval.filterparse.ast.FunctionCall;
import com.lanvivio.retrieval.filterparse.ast.IsNull;
import com.lanvivio.retrieval.filterparse.ast.LikeExpression;
import com.lanvivio.retrieval.filterparse.ast.Literal;
import com.lanvivio.retrieval.filterparse.ast.Literal.LiteralType;
import com.lanvivio.retrieval.filterparse.ast.UnaryOperation;
import com.lanvivio.retrieval.filterparse.ast.Parenthesized;
import com.lanvivio.retrieval.filterparse.ast.QueryVisitor;
import com.lanvivio.retrieval.filterparse.ast.SubstringExpression;
import com.lanvivio.retrieval.filterparse.ast.TrimExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jooq.Condition;
import org.jooq.DataType;
import org.jooq.Field;
import org.jooq.QueryPart;
import org.jooq.Table;
import org.jooq.impl.DSL;
import org.jooq.impl.SQLDataType;

/**
 * Translates the shared intermediate query abstract syntax tree
 * into JOOQ Query Parts.
 */
public final class JooqQueryPartBuilder implements QueryVisitor<QueryPart> {

    /**
     * The EXTRACT field name is pasted straight into the SQL text, so only names in this set get
     * there. Names are upper-cased before the lookup.
     */
    private static final Set<String> SUPPORTED_EXTRACT_FIELDS = Set.of(
            "CENTURY", "DAY", "DECADE", "DOW", "DOY", "EPOCH",
            "HOUR", "ISODOW", "ISOYEAR", "MICROSECONDS", "MILLENNIUM",
            "MILLISECOND", "MILLISECONDS", "MINUTE", "MONTH", "QUARTER",
            "SECOND", "TIMEZONE", "TIMEZONE_HOUR", "TIMEZONE_MINUTE",
            "WEEK", "YEAR");

    /**
     * Maps the JSONPath strings of val(...) calls to slot columns. castJsonValue is the only
     * method here that reads it.
     */
    final SlotRegistry slots;
    final String alias;
    /**
     * Handles every FunctionCall node. It is built in the constructor and given this builder
     * instance.
     */
    private final FunctionTranslator functionCalls;

    public JooqQueryPartBuilder(PathCollector slots, String alias) {
        this.slots = slots;
        this.alias = alias;
        this.functionCalls = new FunctionTranslator(this);
    }

    /**
     * Entry point for a whole filter. The root must translate straight to a Condition. A bare
     * boolean Field at the top is rejected even though asCondition would accept it under AND, OR
     * or NOT. For example, a filter "a + 1" yields a Field and throws IllegalArgumentException.
     */
    public Condition toCondition(Expression expression) {
        final QueryPart result = expression.accept(this);
        if (result instanceof Condition c) {
            return c;
        }
        throw new IllegalArgumentException("Expected a condition but got a " + result.getClass().getName());
    }


    /**
     * Both operands are translated before the operator's category is checked. The categories are
     * tried in order: arithmetic, concatenation, comparison, array, logical. An operator that
     * belongs to none of them reaches the final throw.
     */
    @Override
    public QueryPart visitBinaryOperation(BinaryOperation binaryOperation) {
        final QueryPart left = binaryOperation.getLeft().accept(this);
        final QueryPart right = binaryOperation.getRight().accept(this);

        // Arithmetic results are always typed NUMERIC whatever the operand types are. Each
        // template adds its own parentheses, so nesting keeps its grouping: (a + b) * c renders as
        // ((a + b) * c).
        if (binaryOperation.getOperator().isArithmetic()) {
            final Field<?> leftField = asField(left);
            final Field<?> rightField = asField(right);
            return switch (binaryOperation.getOperator()) {
                case ADD -> DSL.field("({0} + {1})", SQLDataType.NUMERIC, leftField, rightField);
                case SUBTRACT -> DSL.field("({0} - {1})", SQLDataType.NUMERIC, leftField, rightField);
                case MULTIPLY -> DSL.field("({0} * {1})", SQLDataType.NUMERIC, leftField, rightField);
                case DIVIDE -> DSL.field("({0} / {1})", SQLDataType.NUMERIC, leftField, rightField);
                case MODULO -> DSL.field("({0} % {1})", SQLDataType.NUMERIC, leftField, rightField);
                default -> throw new IllegalStateException("Unhandled arithmetic operator: " + binaryOperation.getOperator());
            };
        }
        // Concatenation is always typed CLOB and wraps both sides in parentheses, so it renders
        // the same way the arithmetic templates do.
        if (binaryOperation.getOperator().isConcatenation()) {
            final Field<?> leftField = asField(left);
            final Field<?> rightField = asField(right);
            return DSL.field("({0} || {1})", SQLDataType.CLOB, leftField, rightField);
        }
        if (binaryOperation.getOperator().isComparison()) {
            Field<?> leftField = asField(left);
            Field<?> rightField = asField(right);

            // Only for = and <> with an ArrayElement node on either side (visitArrayElement renders
            // these as jsonb). The other side is wrapped in to_jsonb so both sides compare as
            // jsonb. If both or neither side is jsonb, nothing is wrapped; ordering comparisons
            // are never wrapped.
            if ((binaryOperation.getOperator() == BinaryOperator.EQUAL
                 || binaryOperation.getOperator() == BinaryOperator.NOT_EQUAL)
                && (binaryOperation.getLeft() instanceof ArrayElement
                    || binaryOperation.getRight() instanceof ArrayElement)) {
                boolean leftJsonb = SQLDataType.JSONB.equals(leftField.getDataType());
                boolean rightJsonb = SQLDataType.JSONB.equals(rightField.getDataType());

                if (leftJsonb && !rightJsonb) {
                    rightField = DSL.field("to_jsonb({0})", SQLDataType.JSONB, rightField);
                } else if (rightJsonb && !leftJsonb) {
                    leftField = DSL.field("to_jsonb({0})", SQLDataType.JSONB, leftField);
                }
            }

            // LIKE and ILIKE and their negations arrive here as plain comparison operators. They
            // share the same "{0} op {1}" template as =, <, and so on.
            String operator = switch (binaryOperation.getOperator()) {
                case EQUAL -> "=";
                case NOT_EQUAL -> "<>";
                case LESS_THAN -> "<";
                case LESS_EQUAL -> "<=";
                case GREATER_THAN -> ">";
                case GREATER_EQUAL -> ">=";
                case LIKE -> "LIKE";
                case NOT_LIKE -> "NOT LIKE";
                case ILIKE -> "ILIKE";
                case NOT_ILIKE -> "NOT ILIKE";
                default -> throw new IllegalStateException("Unhandled comparison operator: " + binaryOperation.getOperator());
            };
            return DSL.condition("{0} " + operator + " {1}", leftField, rightField);
        }
        // Array operators get the raw QueryParts, because arrayCondition converts each side to
        // jsonb itself.
        if (binaryOperation.getOperator().isArray()) {
            return arrayCondition(binaryOperation.getOperator(), left, right);
        }
        // Each side goes through asCondition, so a boolean-typed Field such as the literal TRUE is
        // accepted as an operand of AND or OR.
        if (binaryOperation.getOperator().isLogical()) {
            Condition leftCondition = asCondition(left);
            Condition rightCondition = asCondition(right);
            return switch (binaryOperation.getOperator()) {
                case AND -> leftCondition.and(rightCondition);
                case OR -> leftCondition.or(rightCondition);
                default -> throw new IllegalStateException("Unhandled logical operator: " + binaryOperation.getOperator());
            };
        }

        throw new IllegalStateException("Unknown binary operator type: " + binaryOperation.getOperator());
    }

    /**
     * Rejects a Condition where a value is needed. For example, (a = 1) + 2 fails here with
     * IllegalArgumentException.
     */
    private Field<?> asField(QueryPart part) {
        if (part instanceof Field<?> field) {
            return field;
        }
        throw new IllegalArgumentException("Expected field but found: " + part.getClass().getSimpleName());
    }

    /**
     * A Field whose Java type is Boolean becomes a Condition through isTrue(). Any other Field, or
     * any other part, throws.
     */
    private Condition asCondition(QueryPart part) {
        if (part instanceof Condition condition) {
            return condition;
        }
        if (part instanceof Field<?> field && Boolean.class.equals(field.getDataType().getType())) {
            return ((Field<Boolean>) field).isTrue();
        }
        throw new IllegalArgumentException("Expected condition but found: " + part.getClass().getSimpleName());
    }

    /**
     * NOT needs a Condition, or a Boolean Field through asCondition. PLUS and MINUS need a Field.
     */
    @Override
    public QueryPart visitUnaryOperation(UnaryOperation op) {
        final QueryPart operand = op.getOperand().accept(this);

        return switch (op.getOperator()) {
            // Unary plus renders nothing and returns the operand Field as it is.
            case PLUS -> asField(operand);
            case MINUS -> DSL.field("(-{0})", SQLDataType.NUMERIC, asField(operand));
            case NOT -> DSL.not(asCondition(operand));
        };
    }

    @Override
    public QueryPart visitFunctionCall(FunctionCall functionCall) {
        return functionCalls.translate(functionCall);
    }

    /**
     * Strings and NULL are typed VARCHAR, numbers NUMERIC and booleans BOOLEAN. These types are
     * what the jsonb checks and the IN-list coercion below see later.
     */
    @Override
    public QueryPart visitLiteral(Literal literal) {
        return switch (literal.getType()) {
            case STRING -> DSL.val(literal.getStringValue(), SQLDataType.VARCHAR);
            case NUMBER -> DSL.val(literal.getValue(), SQLDataType.NUMERIC);
            case BOOLEAN -> DSL.val(literal.getValue(), SQLDataType.BOOLEAN);
            case NULL -> DSL.val(null, SQLDataType.VARCHAR);
        };
    }

    /**
     * No parentheses are emitted here, because every template that combines operands already adds
     * its own.
     */
    @Override
    public QueryPart visitParenthesized(Parenthesized parenthesized) {
        return parenthesized.getExpression().accept(this);
    }

    @Override
    public Condition visitIsNull(IsNull isNull) {
        final QueryPart target = isNull.getOperand().accept(this);
        final Field<?> field = asField(target);
        return isNull.isNegated() ? field.isNotNull() : field.isNull();
    }

    /**
     * The values are coerced to the data type of the tested expression so that jOOQ accepts them
     * as one typed IN list. coerce changes only the type jOOQ attaches and does not render a SQL
     * cast. A negated list wraps the whole IN condition in NOT.
     */
    @Override
    public Condition visitInList(CaseExpression inList) {
        Field<?> expression = asField(inList.getExpression().accept(this));
        List<Field<?>> fields = new ArrayList<>();
        for (Expression value : inList.getValues()) {
            fields.add(asField(value.accept(this)));
        }

        DataType<?> targetType = expression.getDataType();
        // coerce expressions to have the same type
        List<Field<?>> coercedValues = new ArrayList<>(fields.size());
        for (Field<?> f : fields) {
            coercedValues.add(f.coerce(targetType));
        }
        Field<?> coercedExpression = expression.coerce(targetType);

        Condition condition = coercedExpression.in(coercedValues);
        return inList.isNegated() ? condition.not() : condition;
    }

    /**
     * The source is checked before it is visited. val(...) directly under a CAST never reaches the
     * FunctionTranslator and is read from its registered slot instead. Any other source gets a
     * plain jOOQ cast to the target's data type.
     */
    @Override
    public QueryPart visitCast(CastExpression cast) {
        final Expression source = cast.getExpression();
        if (source instanceof FunctionCall fn && fn.isNamed("val")) {
            return castJsonValue(fn, cast.getCastTarget());
        }
        final Field<?> sourceField = asField(source.accept(this));
        return sourceField.cast(cast.getCastTarget().getDataType());
    }

    /**
     * The field name is matched case-insensitively, so "dow" becomes DOW and is accepted. Its
     * upper-cased form is what appears in the SQL. The result is always typed NUMERIC.
     */
    @Override
    public Field<?> visitExtract(ExtractExpression extract) {
        final String field = extract.getField().toUpperCase(Locale.ROOT);
        if (!SUPPORTED_EXTRACT_FIELDS.contains(field)) {
            throw new IllegalArgumentException("Unsupported EXTRACT field: " + extract.getField());
        }
        final Field<?> source = asField(extract.getSource().accept(this));
        return DSL.field("extract(" + field + " from {0})", SQLDataType.NUMERIC, source);
    }

    @Override
    public Field<?> visitCurrentDate(CurrentDateExpression currentDate) {
        return DSL.field("current_date", SQLDataType.DATE);
    }

    /**
     * With a precision, for example 3, this renders current_time(3). Without one it renders bare
     * current_time. Both are typed time with time zone.
     */
    @Override
    public Field<?> visitCurrentTime(CurrentTimeExpression currentTime) {
        return currentTime.getPrecision()
                .map(precision -> DSL.field("current_time(" + precision + ")", SQLDataType.TIMEWITHTIMEZONE))
                .orElseGet(() -> DSL.field("current_time", SQLDataType.TIMEWITHTIMEZONE));
    }

    @Override
    public Field<?> visitCharLength(CharLengthExpression charLength) {
        final Field<?> source = asField(charLength.getExpression().accept(this));
        return DSL.field("char_length({0})", SQLDataType.INTEGER, source);
    }

    /**
     * Without a FROM position the source is only cast to CLOB, and any FOR length is ignored.
     * Positions and lengths are cast to INTEGER, so substring(s from 2 for 3) renders with both
     * numbers cast to integer.
     */
    @Override
    public Field<?> visitSubstring(SubstringExpression substring) {
        final Field<?> source = asField(substring.getString().accept(this));
        if (substring.getFromPosition().isEmpty()) {
            return source.cast(SQLDataType.CLOB);
        }
        final Field<?> start = castToInteger(asField(substring.getFromPosition().get().accept(this)));
        if (substring.getForLength().isPresent()) {
            final Field<?> length = castToInteger(asField(substring.getForLength().get().accept(this)));
            return DSL.field("substring({0} from {1} for {2})", SQLDataType.CLOB, source, start, length);
        }
        return DSL.field("substring({0} from {1})", SQLDataType.CLOB, source, start);
    }

    @Override
    public Field<?> visitPosition(LikeExpression position) {
        final Field<?> substring = asField(position.getSubstring().accept(this));
        final Field<?> string = asField(position.getString().accept(this));
        return DSL.field("position({0} in {1})", SQLDataType.INTEGER, substring, string);
    }

    /**
     * With no characters and no side, this renders trim(x). With a side only, for example LEADING,
     * it renders trim(LEADING from x). With characters but no side, BOTH is filled in: trim(BOTH
     * 'z' from x).
     */
    @Override
    public Field<?> visitTrim(TrimExpression trim) {
        final Field<?> source = asField(trim.getSource().accept(this));
        final String sidePrefix = trim.getTrimSide().map(Enum::name).orElse("BOTH");
        if (trim.getTrimCharacters().isEmpty()) {
            if (trim.getTrimSide().isEmpty()) {
                return DSL.field("trim({0})", SQLDataType.CLOB, source);
            }
            return DSL.field("trim(" + sidePrefix + " from {0})", SQLDataType.CLOB, source);
        }
        final Field<?> characters = asField(trim.getTrimCharacters().get().accept(this));
        return DSL.field("trim(" + sidePrefix + " {0} from {1})", SQLDataType.CLOB, characters, source);
    }

    /**
     * Both operands arrive untranslated to jsonb. toJsonb wraps any side that is not already jsonb
     * in to_jsonb.
     */
    private Condition arrayCondition(BinaryOperator operator, QueryPart leftOperand, QueryPart rightOperand) {

        return switch (operator) {
            // x IN tags is rendered as containment: tags @> jsonb_build_array(x). The left value
            // is not converted itself, because jsonb_build_array builds the one-element jsonb
            // array from it.
            case IN -> DSL.condition("{0} @> jsonb_build_array({1})", toJsonb(rightOperand), asField(leftOperand));
            case CONTAINS -> DSL.condition("{0} @> {1}", toJsonb(leftOperand), toJsonb(rightOperand));
            case OVERLAPS -> overlapsCondition(leftOperand, rightOperand);
            default -> throw new IllegalStateException("Unhandled array operator: " + operator);
        };
    }

    /**
     * Expands both arrays into rows and checks whether any pair of elements is equal as jsonb. For
     * example, [1,2] and [2,3] match on 2, so the result is true. An empty array on either side
     * yields no rows, so the result is false.
     */
    private Condition overlapsCondition(QueryPart left, QueryPart right) {
        Field<?> leftArray = toJsonb(left);
        Field<?> rightArray = toJsonb(right);

        // The table aliases l and r are fixed. They are the aliases the column references below
        // point to.
        Table<?> leftElements = DSL.table("jsonb_array_elements({0}) AS l(val)", leftArray);
        Table<?> rightElements = DSL.table("jsonb_array_elements({0}) AS r(val)", rightArray);
        Field<?> leftValue = DSL.field(DSL.name("l", "val"), SQLDataType.JSONB);
        Field<?> rightValue = DSL.field(DSL.name("r", "val"), SQLDataType.JSONB);

        Condition condition = DSL.condition("{0} = {1}", leftValue, rightValue);
        return DSL.exists(
                DSL.selectOne()
                        .from(leftElements)
                        .join(rightElements)
                        .on(condition));
    }

    /**
     * An empty literal becomes the constant '[]'::jsonb. Otherwise each element is translated and
     * passed to jsonb_build_array, so [1, 'a'] renders jsonb_build_array(1, 'a').
     */
    @Override
    public Field<?> visitArrayLiteral(ArrayLiteral arrayLiteral) {
        if (arrayLiteral.getElements().isEmpty()) {
            return DSL.field("'[]'::jsonb", SQLDataType.JSONB);
        }
        Field<?>[] elements = arrayLiteral.getElements().stream()
                .map(e -> asField(e.accept(this)))
                .toArray(Field<?>[]::new);
        return DSL.function("jsonb_build_array", SQLDataType.JSONB, elements);
    }

    /**
     * PostgreSQL's jsonb_array_element counts from zero, so index 0 is the first element, and an
     * index past the end gives NULL. The result is typed JSONB, which is what the = and <> branch
     * of visitBinaryOperation tests for. The index expression is cast to int.
     */
    @Override
    public Field<?> visitArrayElement(ArrayElement arrayElement) {
        Field<?> arrayExpr = toJsonb(arrayElement.getArray().accept(this));
        Field<?> indexExpr = asField(arrayElement.getIndex().accept(this));
        return DSL.field("jsonb_array_element({0}, ({1})::int)", SQLDataType.JSONB, arrayExpr, indexExpr);
    }

    /**
     * A Field already typed JSONB is returned unchanged, so a side is never wrapped in to_jsonb
     * twice.
     */
    private Field<?> toJsonb(QueryPart part) {
        Field<?> field = asField(part);
        if (SQLDataType.JSONB.equals(field.getDataType())) {
            return field;
        }
        return DSL.field("to_jsonb({0})", SQLDataType.JSONB, field);
    }

    /**
     * Throws IllegalStateException when the registry has no slot for the path. The path must
     * therefore have been registered before translation.
     */
    private Field<?> castJsonValue(FunctionCall call, CastTarget target) {
        final String path = extractJsonPath(call);
        final DataType<?> dataType = target.getDataType();
        Field<?> placeholder = slots
                .findSlot(path)
                .map(slot -> {
                    // The slot column is read from the fixed table alias md.
                    Field<?> metadata = DSL.field(DSL.name("md", slot.column()), SQLDataType.JSONB);
                    // The JSONPath is just the root '$', because the slot column already holds the
                    // value for the registered path. The type name in RETURNING comes from the
                    // cast target. A missing value and one that cannot be converted both come back
                    // as NULL instead of raising an error.
                    return DSL.field("JSON_VALUE({0}, '$' RETURNING " + target.getTypeName() + " NULL ON EMPTY NULL ON ERROR)",
                            dataType,
                            metadata);
                })
                .orElseThrow(() -> new IllegalStateException(
                                 "No JSONPath slot found for path '" + path + "'. Expected PathCollector to register val(...) call"));
        return placeholder;
    }

    /**
     * Accepts exactly one argument, and it must be a string literal. Its text is returned as the
     * path, so val('$.a') yields $.a. Any other argument count or kind throws
     * IllegalArgumentException.
     */
    private String extractJsonPath(FunctionCall call) {
        if (call.getArguments().size() != 1) {
            throw new IllegalArgumentException("val() requires exactly one argument for CAST");
        }
        final Expression arg = call.getFirstArgument();
        if (arg instanceof Literal literal && literal.getType() == LiteralType.STRING) {
            return literal.getStringValue();
        }
        throw new IllegalArgumentException("val() must be called with a string literal JSONPath");
    }

    /**
     * Used for the SUBSTRING positions and lengths. The cast is rendered in the SQL.
     */
    private Field<Integer> castToInteger(Field<?> field) {
        return field.cast(SQLDataType.INTEGER);
    }

 }
