package com.garvozo.perspective.gateway.action;

import com.garvozo.perspective.gateway.api.Action;

import org.python.core.PyObject;

/**
 * An action that hands each call on to the action it wraps; subclasses override what they add.
 */
public abstract class ActionDecorator implements Action {

    private final Action delegate;

    /**
     * Every method not overridden forwards to this delegate; a null one fails only when the first
     * call is forwarded.
     */
    protected ActionDecorator(Action delegate) {
        this.delegate = delegate;
    }

    @Override
    public void runAction(PyObject event) {
        delegate.runAction(event);
    }

    @Override
    public void startup() {
        delegate.startup();
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }
}
