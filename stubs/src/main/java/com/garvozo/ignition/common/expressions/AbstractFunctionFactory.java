// Stand-in for the host platform's com.garvozo.ignition.common.expressions.AbstractFunctionFactory (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Functions added here first, then those of the parent factory. */
public abstract class AbstractFunctionFactory implements FunctionFactory {

    private final FunctionFactory parent;
    private final Map<String, Function> functions = new ConcurrentHashMap<>();

    protected AbstractFunctionFactory(FunctionFactory parent) {
        this.parent = parent;
    }

    public void addFunction(String name, String category, Function function) {
        functions.put(name.toLowerCase(Locale.ROOT), function);
    }

    @Override
    public Function getFunction(String name) {
        Function function = functions.get(name.toLowerCase(Locale.ROOT));
        if (function == null && parent != null) {
            return parent.getFunction(name);
        }
        return function;
    }
}
