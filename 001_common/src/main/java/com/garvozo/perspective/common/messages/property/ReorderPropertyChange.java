/*
 * Describes one reordering of a component's property as a message: the affected component's index
 * path, the property scope, the path to the parent, the old and new indices, and a JSON-encoded
 * value. The nested serializer turns it into a flat JSON object.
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

public class ReorderPropertyChange extends ComponentsPropertyChange {

    public String pathToParent;
    public int oldIndex;
    public int newIndex;
    public String valueAsJson;

    /**
     * Used to send info about a component that has been reordered
     * @param compIndexPath the index path of the affected component
     */
    public ReorderPropertyChange(String compIndexPath, PropertyType scope, String path,
                                 int oldIndex, int newIndex, String valueAsJson) {
        // The inherited list is created fresh here and starts with exactly the one given path.
        this.componentIndexPaths = new ArrayList<>();
        this.componentIndexPaths.add(compIndexPath);
        this.scope = scope;
        this.pathToParent = path;
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
        this.valueAsJson = valueAsJson;
    }

    public static class StandardGsonAdapter implements JsonSerializer<ReorderPropertyChange> {
        @Override
        public JsonElement serialize(ReorderPropertyChange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject payload = new JsonObject();

            // The scope is written as its toString text, not as a nested object.
            payload.addProperty("scope", src.scope.toString());
            payload.addProperty("pathToParent", src.pathToParent);
            payload.addProperty("oldIndex", src.oldIndex);
            payload.addProperty("newIndex", src.newIndex);
            // The value is added as a plain string property, so its JSON arrives as escaped text
            // rather than as parsed structure.
            payload.addProperty("valueAsJson", src.valueAsJson);

            JsonArray paths = new JsonArray();
            // Each index path becomes one array entry, in list order.
            src.componentIndexPaths.forEach(paths::add);
            payload.add("componentIndexPaths", paths);

            return payload;
        }
    }

}
