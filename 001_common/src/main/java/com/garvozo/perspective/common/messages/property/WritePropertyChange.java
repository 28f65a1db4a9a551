/*
 * Describes replacing the value at one property path with JSON held as text, for one or many
 * components, and turns that into a flat payload. Both constructors fill the same fields and
 * differ only in how the component paths are supplied.
 */
package com.garvozo.perspective.common.messages.property;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.api.PropertyType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WritePropertyChange extends ComponentsPropertyChange {

    // The path to the property that should be updated
    public String propertyPath;

    // The json data to push at the given path
    public String valueAsJson;

    /**
     * Emits componentIndexPaths as an array, then scope, propertyPath and valueAsJson as strings.
     * Gson's addProperty writes a null propertyPath or valueAsJson as JSON null, while a null
     * scope throws NullPointerException.
     */
    public static class StandardGsonAdapter implements JsonSerializer<WritePropertyChange> {
        @Override
        public JsonElement serialize(WritePropertyChange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject payload = new JsonObject();

            JsonArray paths = new JsonArray();
            src.componentIndexPaths.forEach(paths::add);
            payload.add("componentIndexPaths", paths);

            payload.addProperty("scope", src.scope.toString());
            payload.addProperty("propertyPath", src.propertyPath);
            payload.addProperty("valueAsJson", src.valueAsJson);
            return payload;
        }
    }

    /**
     * Single-component form: the path goes into a new one-element list, so a path "p" is
     * serialized as ["p"].
     */
    public WritePropertyChange(String componentIndexPath, PropertyType scope, String propertyPath, String valueAsJson) {
        this.componentIndexPaths = new ArrayList<>();
        this.componentIndexPaths.add(componentIndexPath);

        this.scope = scope;
        this.propertyPath = propertyPath;
        this.valueAsJson = valueAsJson;
    }

    /**
     * Multi-component form: stores the given list as is, without copying it, so the list must be
     * non-null by the time the change is serialized.
     */
    public WritePropertyChange(List<String> componentIndexPaths, PropertyType scope, String propertyPath, String valueAsJson) {
        this.componentIndexPaths = componentIndexPaths;
        this.scope = scope;
        this.propertyPath = propertyPath;
        this.valueAsJson = valueAsJson;
    }
}
