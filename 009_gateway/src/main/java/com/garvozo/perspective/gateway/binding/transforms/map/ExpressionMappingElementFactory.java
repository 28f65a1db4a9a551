/*
 * Builds an ExpressionMappingElement by reading the JSON element as expression source text and
 * creating a PerspectiveExpression from it.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

class ExpressionMappingElementFactory extends MappingElementFactory{

    ExpressionMappingElementFactory(BindingContext bindingContext) {
        super(bindingContext);
    }

    @Override
    MappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException {
        try {
            var source = jsonElement.getAsString();
            var expression = PerspectiveExpression.create(bindingContext, source);
            return new ExpressionMappingElement(expression);
        } catch (Exception e) {
            // Any failure, such as a non-string element or an expression that cannot be created,
            // is wrapped. The one-argument constructor reuses the cause's message.
            throw new MapTransformConfigException(e);
        }
    }
}
