// Stand-in for the host platform's com.garvozo.ignition.common.expressions.BoundTagExpression (not in the repository).
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

/** A {tag path} reference: its value is the latest one seen by its tag listener. */
public class BoundTagExpression extends AbstractExpression {

    private final TagPath tagPath;
    private Class<?> type = Object.class;
    private TagListener delegate;

    public BoundTagExpression(TagPath tagPath) {
        this.tagPath = tagPath;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public void setTagListenerDelegate(TagListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public void startup() {
        delegate.startup(context, updateListener);
    }

    @Override
    public void shutdown() {
        delegate.shutdown();
    }

    @Override
    public QualifiedValue execute() {
        return delegate.getValue();
    }

    @Override
    public Class<?> getType() {
        return type;
    }

    @Override
    public String getOpName() {
        return "TAG: " + tagPath;
    }
}
