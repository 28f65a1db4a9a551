/*
 * Transforms each incoming binding value by evaluating a transform expression on it synchronously.
 * When a property the expression references changes, the callback asks the binding context to
 * process its published value again, which re-runs the transform with current inputs.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.transforms.AbstractSynchronousTransform;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;

import javax.annotation.Nonnull;

class ExpressionTransform extends AbstractSynchronousTransform {

    private final BindingContext context;
    private final PerspectiveTransformExpression expression;

    ExpressionTransform(@Nonnull BindingContext context, @Nonnull PerspectiveTransformExpression expression) {
        this.context = context;
        this.expression = expression;
    }

    @Override
    public Collection<PropertyReference> resolveReferences() {
        return expression.resolveReferences();
    }

    @Override
    public void startup() {
        // The value passed to the callback is ignored; the change only triggers reprocessing,
        // which calls execute with the binding's value.
        expression.startup(qv -> context.processPublishedValue());
    }

    @Override
    public void shutdown() {
        expression.shutdown();
    }

    @Override
    protected QualifiedValue synchronousTransformInternal(@Nonnull QualifiedValue value) throws Throwable {
        return expression.execute(value);
    }
}
