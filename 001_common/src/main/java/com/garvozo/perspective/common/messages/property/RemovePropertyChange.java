package com.garvozo.perspective.common.messages.property;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.api.PropertyType;

import java.lang.reflect.Type;
import java.util.List;

public class RemovePropertyChange extends ComponentsPropertyChange {

    // The path to the property that's parent has a value removed
    public String pathToParent;

    // EITHER: if an object is being removed a Json object, then remove the property with this name
    public String name;

    // OR: if an element of a Json array is being removed, then use this index
    public int index;

    public static class StandardGsonAdapter implements JsonSerializer<RemovePropertyChange> {
        @Override
        public JsonElement serialize(RemovePropertyChange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject payload = new JsonObject();

            JsonArray paths = new JsonArray();

            // Name and index are exclusive: a non-null name means an object key is removed and
            // index is never sent; otherwise only index is sent.
            if (src.name != null)
                payload.addProperty("name", src.name);
            else
                payload.addProperty("index", src.index);

            src.componentIndexPaths.forEach(paths::add);
            payload.add("componentIndexPaths", paths);

            payload.addProperty("scope", src.scope.toString());
            payload.addProperty("pathToParent", src.pathToParent);
            return payload;
        }
    }

    /**
     * Object-key form; index is set to -1 so it can't be taken for a valid array position.
     */
    public RemovePropertyChange(List<String> componentIndexPaths, PropertyType scope, String pathToParent, String name) {
        // The caller's list is kept as given, not copied, so later changes to it show up in the
        // message.
        this.componentIndexPaths = componentIndexPaths;
        this.pathToParent = pathToParent;
        this.scope = scope;
        this.name = name;
        this.index = -1;
    }

    /**
     * Array-element form; name stays null, which is what makes the serializer send index.
     */
    public RemovePropertyChange(List<String> componentIndexPaths, PropertyType scope, String pathToParent, int index) {
        this.componentIndexPaths = componentIndexPaths;
        this.pathToParent = pathToParent;
        this.scope = scope;
        this.name = null;
        this.index = index;
    }
}
