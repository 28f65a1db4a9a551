package com.garvozo.perspective.gateway.messages.json;

import com.garvozo.ignition.common.JSType;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.model.values.QualifiedValue;

import java.lang.reflect.Type;

/**
 * JSON serialization for a {@link QualifiedValue}
 */
public class QualifiedValueSerializer implements JsonSerializer<QualifiedValue> {

    /*
        Serializing a QualifiedValue results in a "vqt" object, which has the standard fields: $v, $q, $t.
        An additional field, $, is set to "qv" to mark the object as a qualified value.
    */
    @Override
    public JsonElement serialize(QualifiedValue value, Type typeOfSrc, JsonSerializationContext context) {
        // The output looks like {"$":"qv","$v":…,"$q":quality name,"$t":epoch millis}.
        JsonObject vqt = new JsonObject();

        vqt.addProperty("$", "qv");
        // The JSON form of the value is picked from the runtime type of the value itself.
        vqt.add("$v", JSType.ofObject(value.getValue()).toJsonPrimitive(value.getValue()));
        vqt.addProperty("$q", value.getQuality().getName());
        // The timestamp is written as epoch milliseconds, not as a date string.
        vqt.addProperty("$t", value.getTimestamp().getTime());

        return vqt;
    }
}
