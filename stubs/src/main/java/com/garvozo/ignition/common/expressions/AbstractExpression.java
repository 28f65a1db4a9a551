// Stand-in for the host platform's com.garvozo.ignition.common.expressions.AbstractExpression (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.binding.InteractionListener;
import com.garvozo.ignition.common.model.CommonContext;

public abstract class AbstractExpression implements Expression {

    protected CommonContext context;
    protected InteractionListener updateListener;

    @Override
    public void connect(CommonContext context, InteractionListener listener) {
        this.context = context;
        this.updateListener = listener;
    }

    @Override
    public void disconnect() {
        this.context = null;
        this.updateListener = null;
    }

    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
    }

    @Override
    public Class<?> getType() {
        return Object.class;
    }

    @Override
    public String getOpName() {
        return getClass().getSimpleName();
    }
}
