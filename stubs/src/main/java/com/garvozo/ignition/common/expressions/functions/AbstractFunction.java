// Stand-in for the host platform's com.garvozo.ignition.common.expressions.functions.AbstractFunction (not in the repository).
package com.garvozo.ignition.common.expressions.functions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;

public abstract class AbstractFunction implements Function {

    @Override
    public void connect(CommonContext context, InteractionListener updateListener) {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
    }

    /** Stateless functions share one instance among call sites. */
    @Override
    public Function copy() {
        return this;
    }

    @Override
    public boolean isValidNumArgs(int num) {
        return validateNumArgs(num);
    }

    protected boolean validateNumArgs(int num) {
        return true;
    }

    protected String getFunctionDisplayName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getArgDocString() {
        return "";
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String toString() {
        return getFunctionDisplayName() + "(" + getArgDocString() + ")";
    }
}
