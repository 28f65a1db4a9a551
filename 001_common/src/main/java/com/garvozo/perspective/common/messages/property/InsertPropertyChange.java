/*
 * Describes inserting one JSON value into a parent property at a given index, for the components
 * listed in the inherited path list, and turns that into a flat JSON payload. The constructor
 * targets a single component, and the nested adapter reads the public fields when Gson uses it for
 * this type.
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

public class InsertPropertyChange extends ComponentsPropertyChange {

    // The path to the parent property that should have a value inserted into it
    public String pathToParent;

    // The index where the value should be added
    public int index;

    // The json data to add at the given path
    public String valueAsJson;

    /**
     * Writes every field as a top-level property. valueAsJson is sent as a JSON string, so a value
     * such as {"a":1} arrives as escaped text rather than as a nested object.
     */
    public static class StandardGsonAdapter implements JsonSerializer<InsertPropertyChange> {
        @Override
        public JsonElement serialize(InsertPropertyChange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject payload = new JsonObject();

            // scope must be set before serialization, or toString throws NullPointerException.
            payload.addProperty("scope", src.scope.toString());
            payload.addProperty("pathToParent", src.pathToParent);
            payload.addProperty("index", src.index);
            payload.addProperty("valueAsJson", src.valueAsJson);

            JsonArray paths = new JsonArray();
            src.componentIndexPaths.forEach(paths::add);
            payload.add("componentIndexPaths", paths);

            return payload;
        }
    }

    /**
     * Puts the one path into a new mutable list, so the payload array holds exactly that entry
     * unless more are added to the public field later.
     */
    public InsertPropertyChange(String componentIndexPath, PropertyType scope, String pathToParent, int index, String valueAsJson) {
        this.componentIndexPaths = new ArrayList<>();
        this.componentIndexPaths.add(componentIndexPath);

        this.scope = scope;
        this.pathToParent = pathToParent;
        this.index = index;
        this.valueAsJson = valueAsJson;
    }
}
