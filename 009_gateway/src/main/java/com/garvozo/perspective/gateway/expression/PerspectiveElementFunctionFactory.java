/*
 * Builds a function factory that starts from the gateway's expression functions and adds four
 * Perspective functions bound to the binding context's target element.
 */
package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.expressions.AbstractFunctionFactory;
import com.garvozo.perspective.gateway.api.BindingContext;

class PerspectiveElementFunctionFactory extends AbstractFunctionFactory {

    PerspectiveElementFunctionFactory(BindingContext context) {
        super(context.getTargetElement().getSession().getGatewayContext().getExpressionFunctionFactory());
        // Each factory creates its own function instances, so none are shared between factories.
        addFunction("isAuthorized", "Users", new IsAuthorizedFunction(context.getTargetElement()));
        addFunction("property", "Advanced", new PropertyFunction(context));
        addFunction("translate", "Translation", new TranslationFunction(context));
        addFunction("runScript", "Advanced", new PerspectiveRunScriptFunction(context.getTargetElement()));
    }
}
