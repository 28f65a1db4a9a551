// Stand-in for the host platform's com.garvozo.ignition.common.expressions.Expression (not in the repository).
package com.garvozo.ignition.common.expressions;

public class Expression {
}
