/*
 * Carries one batch of component-tree changes, tagged with a numeric change id, and converts it to
 * and from JSON through the nested Gson adapter. On reading, the adapter accepts the "update"
 * member either as an array of changes or as a single change object, and it always turns that
 * member into a list. On writing, it emits changeId and the list, so a message read from a single
 * object comes back out with a one-element array.
 */
package com.garvozo.perspective.gateway.messages.designer;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

/**
 * Incrementally updates view component structure on the client
 * For delete commands, the update field may be null.
 * For resync commands, the addressPath field may be null
 */
public class StructureChangeCommandMsg {
    public static final String PROTOCOL = "view-structure-change";
    public static final String DONE = "view-structure-change-applied";
    public static final String RESYNC = "view-structure-resync";

    public long changeId;
    /**
     * Always a list after deserialization, even when the JSON held a single change object.
     */
    public List<ComponentChange> update;

    public static class GsonAdapter
            implements JsonSerializer<StructureChangeCommandMsg>, JsonDeserializer<StructureChangeCommandMsg> {

        @Override
        public StructureChangeCommandMsg deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            StructureChangeCommandMsg msg = new StructureChangeCommandMsg();
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement update = jsonObject.get("update");

            if (update.isJsonArray()) {
                msg.update = context.deserialize(update.getAsJsonArray(), new TypeToken<List<ComponentChange>>(){}.getType());
            }
            else {
                // A lone object is wrapped with Collections.singletonList, which is fixed-size, so
                // code that later tries to add to or remove from this list throws
                // UnsupportedOperationException.
                msg.update = Collections.singletonList(context.deserialize(update, ComponentChange.class));
            }
            msg.changeId = jsonObject.get("changeId").getAsLong();

            return msg;
        }

        @Override
        public JsonElement serialize(StructureChangeCommandMsg src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("changeId", src.changeId);
            jsonObject.add("update", context.serialize(src.update));

            return jsonObject;
        }
    }
}
