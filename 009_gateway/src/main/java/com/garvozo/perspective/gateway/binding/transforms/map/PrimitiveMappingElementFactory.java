/*
 * Converts a JSON scalar into a plain Java value for a static element: null, Long, Double, Boolean
 * or String.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.gateway.api.BindingContext;

@SuppressWarnings("RedundantThrows")
class PrimitiveMappingElementFactory extends MappingElementFactory {

    PrimitiveMappingElementFactory(BindingContext bindingContext) {
        super(bindingContext);
    }

    private Object getRawPrimitiveValue(JsonElement element) throws IllegalArgumentException {
        if (element != null) {
            if (element.isJsonNull()) {
                // create already maps JSON null before calling createInternal, so this branch is
                // reached only if createInternal is called directly.
                return null; // a null scalar
            } else if (element.isJsonPrimitive()) {
                JsonPrimitive jsonPrimitive = element.getAsJsonPrimitive();
                if (jsonPrimitive.isNumber()) {
                    try {
                        // Integer text becomes a Long, so 42 gives 42L. Text that Long.parseLong
                        // rejects, such as 3.5, 1e3 or a number beyond the long range, becomes a
                        // Double, so 1e3 gives 1000.0.
                        return Long.parseLong(jsonPrimitive.getAsString());
                    } catch (NumberFormatException ignored) {}

                    return jsonPrimitive.getAsNumber().doubleValue();
                } else if (jsonPrimitive.isBoolean()) {
                    return jsonPrimitive.getAsBoolean();
                } else if (jsonPrimitive.isString()) {
                    return jsonPrimitive.getAsString();
                }
            }
        }

        // Objects, arrays and a null reference end up here; createInternal wraps this in
        // MapTransformConfigException.
        throw new IllegalArgumentException("Element must be null, a String, a Boolean, or a Number");
    }

    @Override
    StaticValueMappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException {
        try {
            return new StaticValueMappingElement(getRawPrimitiveValue(jsonElement));
        } catch (Exception e) {
            throw new MapTransformConfigException("Unable to create Primitive Mapping Element", e);
        }
    }
}
