/*
 * Accepts a JSON object of inline style declarations. It checks the object by parsing it as
 * StyleDeclarations with the React key style, then stores the original JSON unchanged as a static
 * element.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.config.styles.KeyStyle;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.gateway.api.BindingContext;

class InlineStyleMappingElementFactory extends MappingElementFactory{

    InlineStyleMappingElementFactory(BindingContext bindingContext) {
        super(bindingContext);
    }

    @Override
    MappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException {
        try {
            // The parsed result is discarded because only the check matters. A non-object element
            // fails at getAsJsonObject, and that failure is wrapped too.
            new StyleDeclarations(jsonElement.getAsJsonObject(), KeyStyle.REACT); // this will throw if the json is not a valid style list
            return new StaticValueMappingElement(jsonElement);
        } catch (Exception e) {
            throw new MapTransformConfigException("Unable to create Inline Style Mapping Element", e);
        }
    }
}
