/*
 * Reports that the children at the given path were reordered, carrying their new index list. The
 * nested serializer writes it as {"path": ..., "newChildrenIndexes": [...]}, copying the list into
 * a JSON array in order.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class ChildrenIndexesChange {
    public String path;
    public List<Integer> newChildrenIndexes;

    public ChildrenIndexesChange(String path, List<Integer> newChildrenIndexes) {
        this.path = path;
        this.newChildrenIndexes = newChildrenIndexes;
    }

    public static class StandardGsonAdapter implements JsonSerializer<ChildrenIndexesChange> {

        @Override
        public JsonElement serialize(ChildrenIndexesChange src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject payload = new JsonObject();

            payload.addProperty("path", src.path);

            JsonArray indexes = new JsonArray();

            // The index list must be non-null, since forEach is called on it directly. An empty
            // list writes an empty array.
            src.newChildrenIndexes.forEach(indexes::add);

            payload.add("newChildrenIndexes", indexes);

            return payload;
        }
    }
}
