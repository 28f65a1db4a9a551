/*
 * Builds an ExpressionBinding from binding config. It checks that the "expression" member is a
 * non-blank string, creates a PerspectiveExpression from that source in the binding context, and
 * routes the binding's output to the context's publish method.
 */
package com.garvozo.perspective.gateway.binding.expression;

import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.constants.ExpressionBindingConstants;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.BindingFactory;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

public class ExpressionBindingFactory implements BindingFactory, ExpressionBindingConstants {

    @Override
    public ExpressionBinding create(BindingContext context, BindingConfig config) throws ConfigurationException {
        // Validation runs first, so the getAsString call below reads a member already checked to
        // be a non-blank string.
        ConfigCondition.ofObject(config.config)
            .requireNonBlankString("expression");

        String source = config.config.get("expression").getAsString();
        PerspectiveExpression expression = PerspectiveExpression.create(context, source);
        // Each value handed to the binding's listener goes straight to context.publish.
        return new ExpressionBinding(expression, context::publish);
    }
}
