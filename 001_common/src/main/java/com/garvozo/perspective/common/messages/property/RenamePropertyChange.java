/*
 * Describes renaming one child property from oldName to newName under a parent path, for a group
 * of components, and turns that into a flat JSON payload with the component paths as an array.
 * Scope and both names are sent as plain strings.
 */
package com.garvozo.perspective.common.messages.property;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.api.PropertyType;

import java.lang.reflect.Type;
import java.util.List;

public class RenamePropertyChange extends ComponentsPropertyChange {

    // The path to the parent property that's child will be renamed
    public String pathToParent;

    // the existing property that should be changed
    public String oldName;

    // the new name
    public String newName;

    /**
     * Writes the paths array before the other fields. A null componentIndexPaths or scope throws
     * NullPointerException during serialization.
     */
    public static class StandardGsonAdapter implements JsonSerializer<RenamePropertyChange> {
        @Override
        public JsonElement serialize(RenamePropertyChange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject payload = new JsonObject();

            JsonArray paths = new JsonArray();
            src.componentIndexPaths.forEach(paths::add);
            payload.add("componentIndexPaths", paths);

            payload.addProperty("scope", src.scope.toString());
            payload.addProperty("pathToParent", src.pathToParent);
            payload.addProperty("oldName", src.oldName);
            payload.addProperty("newName", src.newName);

            return payload;
        }
    }

    /**
     * Keeps the caller's list reference without copying it, so any change the caller makes to that
     * list before serialization shows up in the payload.
     */
    public RenamePropertyChange(List<String> componentIndexPaths, PropertyType scope, String pathToParent, String oldName, String newName) {
        this.componentIndexPaths = componentIndexPaths;
        this.pathToParent = pathToParent;
        this.scope = scope;
        this.oldName = oldName;
        this.newName = newName;
    }

}
