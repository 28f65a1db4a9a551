/*
 * Runs a parsed transform expression against each incoming binding value. The constructor takes an
 * expression that is already built. startup starts it with a callback that ignores the value it
 * receives and only asks the binding context to reprocess its published value. shutdown stops it.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.transforms.AbstractSynchronousTransform;

import javax.annotation.Nonnull;

class ExpressionTransform extends AbstractSynchronousTransform {

    private final BindingContext context;
    private final PerspectiveTransformExpression expression;

    ExpressionTransform(@Nonnull BindingContext context,
                        @Nonnull PerspectiveTransformExpression expression) {
        this.context = context;
        this.expression = expression;
    }

    @Override
    public void startup() {
        expression.startup((qv) -> context.processPublishedValue());
    }

    @Override
    public void shutdown() {
        expression.shutdown();
    }

    @Override
    protected QualifiedValue synchronousTransformInternal(@Nonnull QualifiedValue input) throws Throwable {
        return expression.execute(input);
    }
}
