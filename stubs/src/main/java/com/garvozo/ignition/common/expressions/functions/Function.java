// Stand-in for the host platform's com.garvozo.ignition.common.expressions.functions.Function (not in the repository).
package com.garvozo.ignition.common.expressions.functions;

public class Function {
}
