/*
 * Stores event handlers as a map from group name to a multimap from event name to ActionConfig
 * entries, and converts that shape to and from JSON. Deserialization walks each group object and
 * each event, accepting either one action or an array of them. Serialization writes the reverse,
 * collapsing single-action events to a bare object and skipping empty groups. The string constants
 * name four groups, though neither conversion restricts group names to them.
 */
package com.garvozo.perspective.common.config;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class EventConfig {

    public static final String DOM_EVENTS = "dom";
    public static final String COMPONENT_EVENTS = "component";
    public static final String MODEL_EVENTS = "model";
    public static final String SYSTEM_EVENTS = "system";

    /**
     * Mutable and public; the constructor starts it as an empty HashMap, so group order in output
     * follows HashMap iteration.
     */
    public Map<String, Multimap<String, ActionConfig>> eventGroups;

    public EventConfig() {
        eventGroups = new HashMap<>();
    }

    @Override
    public boolean equals(Object o) {
        // getClass is compared, so an instance of a subclass never equals a plain EventConfig.
        if (this == o) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }
        EventConfig that = (EventConfig) o;
        return new EqualsBuilder().append(eventGroups, that.eventGroups).isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(eventGroups);
    }

    public static class GsonAdapter implements JsonDeserializer<EventConfig>, JsonSerializer<EventConfig> {

        @Override
        public EventConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            EventConfig config = new EventConfig();
            // A null or non-object element yields an empty config rather than an error.
            if ((json != null) && json.isJsonObject()) {
                JsonObject eventGroups = json.getAsJsonObject();

                // per event type groupings
                eventGroups.entrySet().forEach(group -> {
                    String groupName = group.getKey();
                    // Each group value is read with getAsJsonObject, so group values are expected
                    // to be JSON objects.
                    JsonObject events = group.getValue().getAsJsonObject();

                    // events grouping for event type
                    Multimap<String, ActionConfig> eventGroupActions = ArrayListMultimap.create();
                    events.entrySet().forEach(event -> {
                        String eventName = event.getKey();
                        JsonElement actions = event.getValue();

                        // Array entries are added under the same event name in array order;
                        // ArrayListMultimap keeps that order and allows duplicates.
                        if (actions.isJsonArray()) {
                            actions.getAsJsonArray().forEach(e -> eventGroupActions.put(eventName, context.deserialize(e, ActionConfig.class)));
                        } else {
                            ActionConfig actionConfig = context.deserialize(actions, ActionConfig.class);
                            eventGroupActions.put(eventName, actionConfig);
                        }
                    });

                    config.eventGroups.put(groupName, eventGroupActions);
                });
            }

            return config;
        }

        @Override
        public JsonElement serialize(EventConfig config, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject ret = new JsonObject();
            config.eventGroups.forEach((groupName, eventMap) -> {
                // A group whose multimap is empty, such as one read from {}, is left out, so it
                // does not survive a round trip.
                if (!eventMap.isEmpty()) {
                    JsonObject groupObject = new JsonObject();
                    eventMap.keySet().forEach(eventName -> {
                        Collection<ActionConfig> actions = eventMap.get(eventName);
                        // A key from keySet always has at least one action; one action is written
                        // bare, so an input of onClick: [a] comes back as onClick: a.
                        if (actions.size() == 1) {
                            groupObject.add(eventName, context.serialize(actions.iterator().next()));
                        } else {
                            JsonArray array = new JsonArray();
                            actions.forEach(action -> array.add(context.serialize(action)));
                            groupObject.add(eventName, array);
                        }
                    });
                    ret.add(groupName, groupObject);
                }
            });
            return ret;
        }
    }
}
