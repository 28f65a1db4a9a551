// Stand-in for the host platform's com.garvozo.ignition.common.expressions.ExpressionParseContext (not in the repository).
package com.garvozo.ignition.common.expressions;

public interface ExpressionParseContext {
}
