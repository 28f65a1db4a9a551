/*
 * Wraps a PerspectiveExpression as a mapping element. startup hands the listener to the expression
 * and returns no initial value, so the expression's results arrive only through the listener.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.Optional;
import java.util.function.Consumer;

public class ExpressionMappingElement implements MappingElement {

    private final PerspectiveExpression expression;

    ExpressionMappingElement(PerspectiveExpression expression) {
        this.expression = expression;
    }

    @Override
    public Optional<QualifiedValue> startup(Consumer<QualifiedValue> listener) {
        this.expression.startup(listener);
        return Optional.empty();
    }

    @Override
    public void shutdown() {
        this.expression.shutdown();
    }
}
