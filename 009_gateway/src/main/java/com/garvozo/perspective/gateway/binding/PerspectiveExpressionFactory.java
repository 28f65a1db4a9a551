/*
 * Function type that builds a PerspectiveExpression from a binding context and its source text,
 * declared to throw ConfigurationException when the source can't become an expression.
 */
package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.functional.FragileBiFunction;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;

public interface PerspectiveExpressionFactory extends FragileBiFunction<BindingContext, String, PerspectiveExpression, ConfigurationException> {

    @Override
    PerspectiveExpression apply(BindingContext context, String source) throws ConfigurationException;

}
