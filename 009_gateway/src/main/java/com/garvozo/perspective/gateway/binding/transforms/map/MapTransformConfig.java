/*
 * Holds the parsed, unchangeable settings of a map transform: input and output types, the raw
 * mappings array and an optional fallback element. fromJson reads them from a JSON object and is
 * the only way to build one.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.binding.MapTransformType;
import com.garvozo.perspective.common.config.constants.MapTransformConstants;

public class MapTransformConfig implements MapTransformConstants {

    public final MapTransformType inputType;
    public final MapTransformType outputType;
    public final JsonArray mappings;
    public final JsonElement fallback;

    public static MapTransformConfig fromJson(JsonObject jsonObject) throws MapTransformConfigException {
        try {
            // Only types in INPUT_TYPES are allowed as inputs; the output type has no such
            // restriction.
            var inputType = MapTransformType.get(jsonObject.get("inputType").getAsString());
            if (!MapTransformType.INPUT_TYPES.contains(inputType))
                throw new IllegalArgumentException("Cannot have input type of " + inputType.name());

            var outputType = MapTransformType.get(jsonObject.get("outputType").getAsString());
            var mappings = jsonObject.getAsJsonArray("mappings");
            // A missing "fallback" key gives null, which means no fallback. An explicit JSON null
            // is kept as an element, and MappingElementFactory.create turns it into a static null
            // fallback.
            var fallback = jsonObject.has("fallback") ? jsonObject.get("fallback") : null;

            return new MapTransformConfig(inputType, outputType, mappings, fallback);
        } catch (Exception e) {
            throw new MapTransformConfigException("Unable to create MapTransformConfig from JSON", e);
        }
    }

    private MapTransformConfig(
            MapTransformType inputType,
            MapTransformType outputType,
            JsonArray mappings,
            JsonElement fallback
    ) {
        this.inputType = inputType;
        this.outputType = outputType;
        this.mappings = mappings;
        this.fallback = fallback;
    }

}
