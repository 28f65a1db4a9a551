// Stand-in for the host platform's com.garvozo.ignition.common.expressions.parsing.ELParserHarness (not in the repository).
package com.garvozo.ignition.common.expressions.parsing;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.expressions.AbstractExpression;
import com.garvozo.ignition.common.expressions.ConstantExpression;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parses the expression language: literals (numbers, 'strings' or "strings", true, false, null),
 * {references} handed to the parse context, function calls name(args...) from its function factory,
 * parentheses, unary - and !, the operators * / %, + -, comparisons (= == != <> < <= > >=), && (and)
 * and || (or). Not thread-safe: callers serialize use of one instance.
 */
public class ELParserHarness {

    private String src;
    private int pos;
    private ExpressionParseContext context;

    public Expression parse(String source, ExpressionParseContext parseContext) throws Exception {
        this.src = source;
        this.pos = 0;
        this.context = parseContext;
        try {
            Expression result = parseOr();
            skipSpace();
            if (pos < src.length()) {
                throw error("Unexpected '" + src.charAt(pos) + "'");
            }
            return result;
        } catch (RuntimeException e) {
            throw new ExpressionException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        } finally {
            this.src = null;
            this.context = null;
        }
    }

    private ExpressionException error(String message) {
        return new ExpressionException(message + " at position " + pos);
    }

    private void skipSpace() {
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isWhitespace(c)) {
                pos++;
            } else if (src.startsWith("//", pos)) {
                while (pos < src.length() && src.charAt(pos) != '\n') {
                    pos++;
                }
            } else {
                return;
            }
        }
    }

    /** Consumes the first of the operators found here (word operators only as whole words). */
    private String accept(String... ops) {
        skipSpace();
        for (String op : ops) {
            if (src.startsWith(op, pos) || (Character.isLetter(op.charAt(0)) && src.regionMatches(true, pos, op, 0, op.length()))) {
                int end = pos + op.length();
                if (Character.isLetter(op.charAt(0)) && end < src.length() && Character.isJavaIdentifierPart(src.charAt(end))) {
                    continue;
                }
                pos = end;
                return op;
            }
        }
        return null;
    }

    private Expression parseOr() throws ExpressionException {
        Expression left = parseAnd();
        while (accept("||", "or") != null) {
            left = new Operator("||", left, parseAnd());
        }
        return left;
    }

    private Expression parseAnd() throws ExpressionException {
        Expression left = parseComparison();
        while (accept("&&", "and") != null) {
            left = new Operator("&&", left, parseComparison());
        }
        return left;
    }

    private Expression parseComparison() throws ExpressionException {
        Expression left = parseAdditive();
        String op;
        while ((op = accept("==", "!=", "<>", "<=", ">=", "=", "<", ">")) != null) {
            left = new Operator(op, left, parseAdditive());
        }
        return left;
    }

    private Expression parseAdditive() throws ExpressionException {
        Expression left = parseMultiplicative();
        String op;
        while ((op = accept("+", "-")) != null) {
            left = new Operator(op, left, parseMultiplicative());
        }
        return left;
    }

    private Expression parseMultiplicative() throws ExpressionException {
        Expression left = parseUnary();
        String op;
        while ((op = accept("*", "/", "%")) != null) {
            left = new Operator(op, left, parseUnary());
        }
        return left;
    }

    private Expression parseUnary() throws ExpressionException {
        if (accept("-") != null) {
            return new Operator("neg", parseUnary(), null);
        }
        if (accept("!", "not") != null) {
            return new Operator("!", parseUnary(), null);
        }
        return parsePrimary();
    }

    private Expression parsePrimary() throws ExpressionException {
        skipSpace();
        if (pos >= src.length()) {
            throw error("Unexpected end of expression");
        }
        char c = src.charAt(pos);
        if (c == '(') {
            pos++;
            Expression inner = parseOr();
            if (accept(")") == null) {
                throw error("Expected ')'");
            }
            return inner;
        } else if (c == '{') {
            int end = src.indexOf('}', pos);
            if (end < 0) {
                throw error("Unclosed '{'");
            }
            String path = src.substring(pos + 1, end).trim();
            pos = end + 1;
            return context.createBoundExpression(path);
        } else if (c == '"' || c == '\'') {
            return new ConstantExpression(readString(c));
        } else if (Character.isDigit(c) || (c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1)))) {
            return new ConstantExpression(readNumber());
        } else if (Character.isJavaIdentifierStart(c)) {
            int start = pos;
            while (pos < src.length() && (Character.isJavaIdentifierPart(src.charAt(pos)) || src.charAt(pos) == '.')) {
                pos++;
            }
            String name = src.substring(start, pos);
            if (accept("(") != null) {
                return readCall(name);
            } else if (name.equalsIgnoreCase("true") || name.equalsIgnoreCase("false")) {
                return new ConstantExpression(Boolean.valueOf(name.toLowerCase()));
            } else if (name.equalsIgnoreCase("null")) {
                return new ConstantExpression(null);
            }
            throw error("Unknown name '" + name + "'");
        }
        throw error("Unexpected '" + c + "'");
    }

    private String readString(char quote) throws ExpressionException {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            } else if (c == '\\' && pos < src.length()) {
                char e = src.charAt(pos++);
                sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed string");
    }

    private Number readNumber() {
        int start = pos;
        boolean decimal = false;
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (Character.isDigit(c)) {
                pos++;
            } else if (c == '.' && !decimal) {
                decimal = true;
                pos++;
            } else if ((c == 'e' || c == 'E') && pos + 1 < src.length()) {
                decimal = true;
                pos++;
                if (src.charAt(pos) == '-' || src.charAt(pos) == '+') {
                    pos++;
                }
            } else {
                break;
            }
        }
        String text = src.substring(start, pos);
        if (decimal) {
            return Double.parseDouble(text);
        }
        long l = Long.parseLong(text);
        return l == (int) l ? (Number) (int) l : (Number) l;
    }

    private Expression readCall(String name) throws ExpressionException {
        List<Expression> args = new ArrayList<>();
        if (accept(")") == null) {
            do {
                args.add(parseOr());
            } while (accept(",") != null);
            if (accept(")") == null) {
                throw error("Expected ')' after the arguments of " + name);
            }
        }
        FunctionFactory factory = context.getFunctionFactory();
        Function function = factory == null ? null : factory.getFunction(name);
        if (function == null) {
            throw error("Unknown function '" + name + "'");
        }
        function = function.copy();
        if (!function.isValidNumArgs(args.size())) {
            throw error("Wrong number of arguments for function '" + name + "'");
        }
        return new Call(name, function, args.toArray(new Expression[0]));
    }

    /** A node whose children share its context and listener. */
    private abstract static class Composite extends AbstractExpression {
        final Expression[] children;

        Composite(Expression... children) {
            this.children = children;
        }

        @Override
        public void connect(CommonContext context, InteractionListener listener) {
            super.connect(context, listener);
            for (Expression child : children) {
                child.connect(context, listener);
            }
        }

        @Override
        public void disconnect() {
            for (Expression child : children) {
                child.disconnect();
            }
            super.disconnect();
        }

        @Override
        public void startup() {
            for (Expression child : children) {
                child.startup();
            }
        }

        @Override
        public void shutdown() {
            for (Expression child : children) {
                child.shutdown();
            }
        }
    }

    private static final class Call extends Composite {
        private final String name;
        private final Function function;

        Call(String name, Function function, Expression[] args) {
            super(args);
            this.name = name;
            this.function = function;
        }

        @Override
        public void connect(CommonContext context, InteractionListener listener) {
            super.connect(context, listener);
            function.connect(context, listener);
        }

        @Override
        public void disconnect() {
            function.disconnect();
            super.disconnect();
        }

        @Override
        public void startup() {
            super.startup();
            function.startup();
        }

        @Override
        public void shutdown() {
            function.shutdown();
            super.shutdown();
        }

        @Override
        public QualifiedValue execute() throws ExpressionException {
            return function.execute(children);
        }

        @Override
        public Class<?> getType() {
            return function.getType();
        }

        @Override
        public String getOpName() {
            return name;
        }
    }

    private static final class Operator extends Composite {
        private final String op;

        Operator(String op, Expression left, Expression right) {
            super(right == null ? new Expression[]{left} : new Expression[]{left, right});
            this.op = op;
        }

        @Override
        public String getOpName() {
            return op;
        }

        @Override
        public QualifiedValue execute() throws ExpressionException {
            QualifiedValue a = children[0].execute();
            if (children.length == 1) {
                Object v = a.getValue();
                Object result = "!".equals(op) ? (Object) !truthy(v)
                    : v == null ? null : negate(toNumber(v));
                return new BasicQualifiedValue(result, a.getQuality());
            }
            if ("&&".equals(op) && !truthy(a.getValue())) {
                return new BasicQualifiedValue(false, a.getQuality());
            }
            if ("||".equals(op) && truthy(a.getValue())) {
                return new BasicQualifiedValue(true, a.getQuality());
            }
            QualifiedValue b = children[1].execute();
            QualityCode quality = QualityCode.worstOf(a.getQuality(), b.getQuality());
            try {
                return new BasicQualifiedValue(apply(a.getValue(), b.getValue()), quality);
            } catch (ArithmeticException | ClassCastException e) {
                throw new ExpressionException("Error evaluating '" + op + "': " + e.getMessage(), e);
            }
        }

        private Object apply(Object x, Object y) {
            switch (op) {
                case "&&":
                case "||":
                    return truthy(y);
                case "=":
                case "==":
                    return same(x, y);
                case "!=":
                case "<>":
                    return !same(x, y);
                case "<":
                case "<=":
                case ">":
                case ">=":
                    return x != null && y != null && ordered(compare(x, y));
                default:
                    break;
            }
            switch (op) {
                case "+":
                    if (x instanceof String || y instanceof String) {
                        return Objects.toString(x, "null") + Objects.toString(y, "null");
                    }
                    // fall through to arithmetic
                default:
                    if (x == null || y == null) {
                        return null;
                    }
                    return arithmetic(toNumber(x), toNumber(y));
            }
        }

        private boolean ordered(int c) {
            switch (op) {
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                default: return c >= 0;
            }
        }

        private Object arithmetic(Number x, Number y) {
            if (isWhole(x) && isWhole(y)) {
                long a = x.longValue();
                long b = y.longValue();
                long r;
                switch (op) {
                    case "+": r = a + b; break;
                    case "-": r = a - b; break;
                    case "*": r = a * b; break;
                    case "/":
                        if (b == 0 || a % b != 0) {
                            return (double) a / b;
                        }
                        r = a / b;
                        break;
                    default: r = a % b;
                }
                return (x instanceof Long || y instanceof Long || r != (int) r) ? (Object) r : (Object) (int) r;
            }
            double a = x.doubleValue();
            double b = y.doubleValue();
            switch (op) {
                case "+": return a + b;
                case "-": return a - b;
                case "*": return a * b;
                case "/": return a / b;
                default: return a % b;
            }
        }

        private static boolean isWhole(Number n) {
            return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
        }

        private static Number toNumber(Object v) {
            return TypeUtilities.toNumber(v);
        }

        private static Number negate(Number n) {
            if (n instanceof Integer) {
                return -n.intValue();
            } else if (isWhole(n)) {
                return -n.longValue();
            }
            return -n.doubleValue();
        }

        private static boolean truthy(Object v) {
            if (v == null) {
                return false;
            } else if (v instanceof Boolean) {
                return (Boolean) v;
            } else if (v instanceof Number) {
                return ((Number) v).doubleValue() != 0;
            }
            return Boolean.parseBoolean(v.toString().trim());
        }

        private static boolean same(Object x, Object y) {
            if (x instanceof Number && y instanceof Number) {
                return ((Number) x).doubleValue() == ((Number) y).doubleValue();
            }
            return Objects.equals(x, y);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static int compare(Object x, Object y) {
            if (x instanceof Number || y instanceof Number) {
                return Double.compare(toNumber(x).doubleValue(), toNumber(y).doubleValue());
            }
            if (x instanceof Comparable && y != null && x.getClass().isInstance(y)) {
                return ((Comparable) x).compareTo(y);
            }
            return Objects.toString(x, "").compareTo(Objects.toString(y, ""));
        }
    }
}
