// Stand-in for the host platform's com.garvozo.ignition.common.expressions.ExpressionParseContext (not in the repository).
package com.garvozo.ignition.common.expressions;

/** What the parser asks for the parts it cannot build alone: bound references and functions. */
public interface ExpressionParseContext {

    /** The expression for a reference written as {path}. */
    Expression createBoundExpression(String path) throws RuntimeException;

    FunctionFactory getFunctionFactory();
}
