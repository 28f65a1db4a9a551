/*
 * Normalises named-style config into a single space-separated string held in a static element.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.gateway.api.BindingContext;

@SuppressWarnings("RedundantThrows")
class NamedStyleMappingElementFactory extends MappingElementFactory {

    NamedStyleMappingElementFactory(BindingContext bindingContext) {
        super(bindingContext);
    }

    @Override
    MappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException {
        // styles are always stored as strings
        if (jsonElement.isJsonPrimitive() && jsonElement.getAsJsonPrimitive().isString())
            return new StaticValueMappingElement(jsonElement.getAsString());
        else if (jsonElement.isJsonArray()) {
            var styleNamesBuilder = new StringBuilder();
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            for (var styleName : jsonArray) {
                if (styleName.isJsonPrimitive() && styleName.getAsJsonPrimitive().isString()) {
                    styleNamesBuilder.append(styleName.getAsString()).append(' ');
                } else {
                    // A single non-string entry rejects the whole array.
                    throw new MapTransformConfigException("Named style must be a string");
                }
            }

            // Example: ["a", "b"] builds "a b " and trim gives "a b"; an empty array gives an
            // empty string.
            return new StaticValueMappingElement(styleNamesBuilder.toString().trim());
        } else
            throw new MapTransformConfigException("Named style must be a string of delimited style names or an array of style names");
    }
}
