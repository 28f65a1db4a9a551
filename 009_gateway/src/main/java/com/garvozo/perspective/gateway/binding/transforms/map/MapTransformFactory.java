/*
 * Creates the "map" transform. It parses the JSON config and chooses the implementation: a range
 * input gets RangeMapTransform, and every other input type gets DynamicMapTransform.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.TransformFactory;

public class MapTransformFactory implements TransformFactory {

    public static final String TYPE_ID = "map";

    @Override
    public AbstractMapTransform create(BindingContext context, JsonObject config) throws ConfigurationException {
        try {
            var mapTransformConfig = MapTransformConfig.fromJson(config);

            switch(mapTransformConfig.inputType) {
                case range:
                    return new RangeMapTransform(context, mapTransformConfig);
                default:
                    return new DynamicMapTransform(context, mapTransformConfig);
            }

        } catch (Exception e) {
            // Any failure from parsing or construction is rethrown as ConfigurationException, with
            // the cause's message appended.
            throw new ConfigurationException("Unable to create map transform: " + e.getMessage(), e);
        }
    }
}
