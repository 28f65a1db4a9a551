package com.garvozo.perspective.common.config.binding;

import static com.garvozo.ignition.common.JsonUtilities.readString;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.sqltags.model.types.DataType;

import org.jspecify.annotations.Nullable;

public record QueryParameterMetadata(String type, String datatype) {

    /**
     * Deserialize a QueryParameterMetadata from a deserialized JSON object
     * @param json A deserialized QueryParameterMetadata JSON object
     * @return {@code null} if json is null, otherwise initialized QueryParameterMetadata
     */
    public static @Nullable QueryParameterMetadata fromJson(@Nullable JsonObject json) {
        if (json == null) return null;

        String type = readString(json, "type", "Parameter");
        String datatype = readString(json, "datatype", DataType.String.name());
        return new QueryParameterMetadata(type, datatype);
    }

    public JsonObject toJson() {
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        obj.addProperty("datatype", datatype);
        return obj;
    }
}
