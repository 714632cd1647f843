// Stand-in for the platform's ExpressionCompiler: tokenizer and recursive-descent parser of the stand-in's language.
package com.garnolor.dqc.model.expressions.util;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.elements.Literal;
import com.garnolor.dqc.expressions.model.elements.Operation;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.DotSourceProvider;
import com.garnolor.dqc.model.expressions.IExpressionCompiler;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compiles the grammar of HOST.md ("Expressions") into a typed tree, resolving names through its sources. */
public class ExpressionCompiler implements IExpressionCompiler {
    private static final Pattern TOKEN = Pattern.compile("\\s*(\\d+(?:\\.\\d+)?|'(?:[^']|'')*'|[A-Za-z_]\\w*|<>|<=|>=|[-+*/=<>(),.])");
    private static final List<String> COMPARISONS = List.of("=", "<>", "<", "<=", ">", ">=");
    private static final List<String> FUNCTIONS = List.of("upper", "lower", "length", "substr", "abs");

    private final DotSourceProvider dsp;

    public ExpressionCompiler(DotSourceProvider dsp) {
        this.dsp = dsp;
    }

    @Override
    public IExpression compile(String text) {
        return new IExpression.Tree(new Parser(text).parse());
    }

    private final class Parser {
        private final String text;
        private final List<String> tokens = new ArrayList<>();
        private int pos;

        Parser(String text) {
            this.text = text;
            Matcher m = TOKEN.matcher(text);
            for (int at = 0; !text.substring(at).isBlank(); at = m.end()) {
                if (!m.region(at, text.length()).lookingAt()) {
                    throw fail("unexpected character at " + at);
                }
                tokens.add(m.group(1));
            }
        }

        IGeneralExpression parse() {
            IGeneralExpression e = or();
            if (pos < tokens.size()) {
                throw fail("unexpected " + tokens.get(pos));
            }
            return e;
        }

        private IllegalArgumentException fail(String message) {
            return new IllegalArgumentException(message + " in '" + text + "'");
        }

        private boolean accept(String s) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(s)) {
                pos++;
                return true;
            }
            return false;
        }

        private String next() {
            if (pos >= tokens.size()) {
                throw fail("unexpected end");
            }
            return tokens.get(pos++);
        }

        private IGeneralExpression or() {
            IGeneralExpression e = and();
            while (accept("or")) {
                e = new Operation("or", RuntimeDataType.BOOLEAN, need(e, "or", true), need(and(), "or", true));
            }
            return e;
        }

        private IGeneralExpression and() {
            IGeneralExpression e = not();
            while (accept("and")) {
                e = new Operation("and", RuntimeDataType.BOOLEAN, need(e, "and", true), need(not(), "and", true));
            }
            return e;
        }

        private IGeneralExpression not() {
            return accept("not") ? new Operation("not", RuntimeDataType.BOOLEAN, need(not(), "not", true)) : comparison();
        }

        private IGeneralExpression comparison() {
            IGeneralExpression a = sum();
            for (String op : COMPARISONS) {
                if (accept(op)) {
                    IGeneralExpression b = sum();
                    RuntimeDataType x = a.getType();
                    RuntimeDataType y = b.getType();
                    if (!(x.isNull() || y.isNull() || x.isAny() || y.isAny() || x.equals(y) || x.isNumeric() && y.isNumeric()
                            || (x.isDay() || x.isDateTime()) && (y.isDay() || y.isDateTime()))) {
                        throw fail("cannot compare " + x + " with " + y);
                    }
                    return new Operation(op, RuntimeDataType.BOOLEAN, a, b);
                }
            }
            return a;
        }

        private IGeneralExpression sum() {
            IGeneralExpression e = product();
            while (true) {
                if (accept("+")) {
                    IGeneralExpression b = product();
                    e = e.getType().isString() || b.getType().isString()
                            ? new Operation("join", RuntimeDataType.STRING, e, b) : arithmetic("+", e, b);
                } else if (accept("-")) {
                    e = arithmetic("-", e, product());
                } else {
                    return e;
                }
            }
        }

        private IGeneralExpression product() {
            IGeneralExpression e = unary();
            while (true) {
                if (accept("*")) {
                    e = arithmetic("*", e, unary());
                } else if (accept("/")) {
                    e = arithmetic("/", e, unary());
                } else {
                    return e;
                }
            }
        }

        /** The wider of INTEGER < LONG < FLOAT; a null operand takes the other's type. */
        private IGeneralExpression arithmetic(String op, IGeneralExpression a, IGeneralExpression b) {
            RuntimeDataType x = need(a, op, false).getType();
            RuntimeDataType y = need(b, op, false).getType();
            RuntimeDataType t = x.isNull() ? y : y.isNull() ? x : x.isFloat() || y.isFloat() ? RuntimeDataType.FLOAT
                    : x.isLong() || y.isLong() ? RuntimeDataType.LONG : RuntimeDataType.INTEGER;
            return new Operation(op, t, a, b);
        }

        private IGeneralExpression unary() {
            if (accept("-")) {
                IGeneralExpression e = unary();
                return new Operation("neg", need(e, "-", false).getType(), e);
            }
            return primary();
        }

        /** Checks that e is BOOLEAN (or numeric when not bool), or the null literal. */
        private IGeneralExpression need(IGeneralExpression e, String op, boolean bool) {
            RuntimeDataType t = e.getType();
            if (!(t.isNull() || (bool ? t.isBoolean() : t.isNumeric()))) {
                throw fail(op + " needs " + (bool ? "BOOLEAN" : "a number") + ", not " + t);
            }
            return e;
        }

        private IGeneralExpression primary() {
            String t = next();
            char c = t.charAt(0);
            if (t.equals("(")) {
                IGeneralExpression e = or();
                if (!accept(")")) {
                    throw fail("missing )");
                }
                return e;
            }
            if (Character.isDigit(c)) {
                if (t.contains(".")) {
                    return new Literal(new BigDecimal(t), RuntimeDataType.FLOAT);
                }
                BigInteger v = new BigInteger(t);
                return v.bitLength() < 32 ? new Literal(v.intValue(), RuntimeDataType.INTEGER) : new Literal(v, RuntimeDataType.LONG);
            }
            if (c == '\'') {
                return new Literal(t.substring(1, t.length() - 1).replace("''", "'"), RuntimeDataType.STRING);
            }
            if (!Character.isLetter(c) && c != '_') {
                throw fail("unexpected " + t);
            }
            switch (t.toLowerCase()) {
                case "true": return Literal.TRUE;
                case "false": return Literal.FALSE;
                case "null": return Literal.NULL;
                default:
            }
            if (accept("(")) {
                return function(t.toLowerCase());
            }
            if (accept(".")) {
                String column = next();
                if (!Character.isLetter(column.charAt(0)) && column.charAt(0) != '_') {
                    throw fail("unexpected " + column);
                }
                return dsp.resolve(t, column);
            }
            return dsp.resolve(null, t);
        }

        private IGeneralExpression function(String name) {
            List<IGeneralExpression> args = new ArrayList<>();
            if (!accept(")")) {
                do {
                    args.add(or());
                } while (accept(","));
                if (!accept(")")) {
                    throw fail("missing )");
                }
            }
            int arity = name.equals("substr") ? 3 : 1;
            if (!FUNCTIONS.contains(name) || args.size() != arity) {
                throw fail(FUNCTIONS.contains(name) ? name + " takes " + arity + " argument(s)" : "unknown function " + name);
            }
            IGeneralExpression a = args.get(0);
            if (name.equals("abs")) {
                return new Operation(name, need(a, name, false).getType(), a);
            }
            if (name.equals("substr")) {
                need(args.get(1), name, false);
                need(args.get(2), name, false);
            }
            if (!a.getType().isString() && !a.getType().isNull()) {
                throw fail(name + " needs STRING, not " + a.getType());
            }
            return new Operation(name, name.equals("length") ? RuntimeDataType.INTEGER : RuntimeDataType.STRING,
                    args.toArray(new IGeneralExpression[0]));
        }
    }
}
