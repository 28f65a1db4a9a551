// Stand-in for the host platform's com.garvozo.ignition.common.expressions.FunctionFactory (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

/** Looks up expression functions by name. */
public interface FunctionFactory {

    /** The function of that name (case-insensitive), or null. */
    Function getFunction(String name);
}
