/*
 * Builds expression transforms from JSON config by reading the "expression" string, parsing it
 * into a PerspectiveTransformExpression for the binding context, and wrapping that in an
 * ExpressionTransform.
 */
package com.garvozo.perspective.gateway.binding.transforms.expression;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.TransformFactory;

public class ExpressionTransformFactory implements TransformFactory {

    public static final String TYPE_ID = "expression";

    @Override
    public ExpressionTransform create(BindingContext context, JsonObject config) throws ConfigurationException {
        try {
            String source = config.getAsJsonPrimitive("expression").getAsString();

            PerspectiveTransformExpression expression = PerspectiveTransformExpression.create(context, source);

            return new ExpressionTransform(context, expression);
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException("Unable to create a new Expression Transform", e);
        }
    }
}
