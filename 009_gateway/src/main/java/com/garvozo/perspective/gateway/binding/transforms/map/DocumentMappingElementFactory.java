package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.gateway.api.BindingContext;

class DocumentMappingElementFactory extends MappingElementFactory {

    DocumentMappingElementFactory(BindingContext bindingContext) {
        super(bindingContext);
    }

    @Override
    StaticValueMappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException {
        // We're just storing the config as a plain json element

        try {
            // there is no input validation for this
            return new StaticValueMappingElement(jsonElement);
        } catch (Exception e) {
            throw new MapTransformConfigException("Unable to create Primitive Mapping Element", e);
        }
    }
}
