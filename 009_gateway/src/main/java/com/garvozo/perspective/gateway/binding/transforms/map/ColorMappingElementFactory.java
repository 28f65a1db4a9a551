package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.gateway.api.BindingContext;

@SuppressWarnings("RedundantThrows")
public class ColorMappingElementFactory extends MappingElementFactory {

    ColorMappingElementFactory(BindingContext bindingContext) {
        super(bindingContext);
    }

    @Override
    StaticValueMappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException {
        // Colors should always be empty or a string, so we can store them as strings into the value holder
        try {
            // getAsString throws ClassCastException on arrays and objects, which is turned into a
            // config error. A value that fails the color check below is not caught here.
            var colorAsString = jsonElement.getAsString();
            TypeUtilities.getColorFromString(colorAsString); // will throw if you don't have a valid color
            return new StaticValueMappingElement(colorAsString);
        } catch (ClassCastException e) {
            throw new MapTransformConfigException("Unable to create new Color Mapping Element", e);
        }
    }
}
