/*
 * Turns config JSON into MappingElements for a single MapTransformType. get chooses the subclass
 * for the type, and create handles JSON null itself before delegating to createInternal.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.config.binding.MapTransformType;
import com.garvozo.perspective.gateway.api.BindingContext;

import javax.annotation.Nonnull;

public abstract class MappingElementFactory {

    final BindingContext bindingContext;
    MappingElementFactory(BindingContext bindingContext) {
        this.bindingContext = bindingContext;
    }

    @Nonnull
    public static MappingElementFactory get(MapTransformType type, BindingContext bindingContext)
        throws MapTransformConfigException
    {
        // Each listed type has its own factory. Any other type, such as range, is rejected with
        // MapTransformConfigException.
        switch (type) {
            case scalar:
                return new PrimitiveMappingElementFactory(bindingContext);
            case color:
                return new ColorMappingElementFactory(bindingContext);
            case expression:
                return new ExpressionMappingElementFactory(bindingContext);
            case styleList:
                return new NamedStyleMappingElementFactory(bindingContext);
            case inlineStyle:
                return new InlineStyleMappingElementFactory(bindingContext);
            case document:
                return new DocumentMappingElementFactory(bindingContext);
            default:
                throw new MapTransformConfigException(String.format("Invalid map transform type: %s", type));
        }
    }

    public MappingElement create(JsonElement jsonElement) throws MapTransformConfigException {
        // JSON null becomes a static null element for every type, so subclasses never receive
        // JsonNull through this path.
        if(jsonElement.isJsonNull()) {
            return new StaticValueMappingElement(null);
        } else {
            return createInternal(jsonElement);
        }
    }

    abstract MappingElement createInternal(JsonElement jsonElement) throws MapTransformConfigException;
}
