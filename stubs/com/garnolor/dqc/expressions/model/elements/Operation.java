// Stand-in for the platform's operator and function nodes: one node class for every operation.
package com.garnolor.dqc.expressions.model.elements;

import com.garnolor.dqc.commons.type.runtime.RuntimeDataType;
import com.garnolor.dqc.expressions.model.util.IGeneralExpression;
import com.garnolor.dqc.model.elements.data.IRecord;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Date;
import java.util.List;

/**
 * An operator or function over typed arguments; the type is checked by the compiler. A null
 * argument gives null, except for three-valued {@code and}/{@code or}. {@code cast} converts to the type.
 */
public class Operation implements IGeneralExpression {
    private final String op;
    private final RuntimeDataType type;
    private final List<IGeneralExpression> args;

    public Operation(String op, RuntimeDataType type, IGeneralExpression... args) {
        this.op = op;
        this.type = type;
        this.args = List.of(args);
    }

    @Override
    public RuntimeDataType getType() {
        return type;
    }

    @Override
    public List<IGeneralExpression> getChildren() {
        return args;
    }

    @Override
    public Object evaluate(IRecord[] rows) {
        if (op.equals("and") || op.equals("or")) {
            Boolean stop = op.equals("or");
            Object a = args.get(0).evaluate(rows);
            if (stop.equals(a)) {
                return stop;
            }
            Object b = args.get(1).evaluate(rows);
            return stop.equals(b) ? stop : a == null || b == null ? null : !stop;
        }
        Object[] v = new Object[args.size()];
        for (int i = 0; i < v.length; i++) {
            if ((v[i] = args.get(i).evaluate(rows)) == null) {
                return null;
            }
        }
        switch (op) {
            case "not": return !(Boolean) v[0];
            case "=": return compare(v[0], v[1]) == 0;
            case "<>": return compare(v[0], v[1]) != 0;
            case "<": return compare(v[0], v[1]) < 0;
            case "<=": return compare(v[0], v[1]) <= 0;
            case ">": return compare(v[0], v[1]) > 0;
            case ">=": return compare(v[0], v[1]) >= 0;
            case "join": return text(v[0]) + text(v[1]);
            case "+": return number(type, dec(v[0]).add(dec(v[1])));
            case "-": return number(type, dec(v[0]).subtract(dec(v[1])));
            case "*": return number(type, dec(v[0]).multiply(dec(v[1])));
            case "/":
                if (dec(v[1]).signum() == 0) {
                    return null;
                }
                return number(type, type.isFloat() ? dec(v[0]).divide(dec(v[1]), MathContext.DECIMAL64)
                        : dec(v[0]).divideToIntegralValue(dec(v[1])));
            case "neg": return number(type, dec(v[0]).negate());
            case "abs": return number(type, dec(v[0]).abs());
            case "upper": return ((String) v[0]).toUpperCase();
            case "lower": return ((String) v[0]).toLowerCase();
            case "length": return ((String) v[0]).length();
            case "substr":
                String s = (String) v[0];
                int b = Math.max(0, Math.min(s.length(), ((Number) v[1]).intValue()));
                return s.substring(b, Math.max(b, Math.min(s.length(), b + ((Number) v[2]).intValue())));
            case "cast": return type.isString() ? text(v[0]) : type.isNumeric() ? number(type, dec(v[0])) : v[0];
            default: throw new IllegalStateException("unknown operation " + op);
        }
    }

    /** Orders numbers by value, dates by time, other values of one class naturally, the rest as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return dec(a).compareTo(dec(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return text(a).compareTo(text(b));
    }

    private static String text(Object o) {
        return o instanceof BigDecimal ? ((BigDecimal) o).toPlainString() : o.toString();
    }

    private static BigDecimal dec(Object o) {
        return o instanceof BigDecimal ? (BigDecimal) o
                : o instanceof BigInteger ? new BigDecimal((BigInteger) o) : new BigDecimal(o.toString());
    }

    private static Object number(RuntimeDataType t, BigDecimal d) {
        return t.isInteger() ? (Object) d.intValue() : t.isLong() ? d.toBigInteger() : d;
    }

    @Override
    public String toString() {
        return op + args;
    }
}
