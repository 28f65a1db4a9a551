/*
 * Folds incremental property change events into one JSON snapshot covering the page, the session
 * and every view, so that a batch of changes can be sent together. View events go through three
 * levels of nesting, from view to component to property type, while page and session events go
 * straight to a property-type accumulator. Each PropertyAccumulator holds a JSON object and
 * applies each event's value at the event's path, creating marked containers on the way.
 * getAndClear turns every level into JSON and empties the maps, so the next batch starts empty.
 */
package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.api.ViewInstanceId;
import com.garvozo.perspective.gateway.property.ContextualPropertyChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Incrementally accumulate incremental change events into a jsonified "obj" of page/session + all views
 */
class PageChangeAccumulator {
    /**
     * View accumulators are keyed by view instance and created lazily on the first event for that
     * view.
     */
    private final Map<ViewInstanceId, ViewAccumulator> views = new HashMap<>();
    /**
     * EnumMap keeps the page and session entries in the declaration order of PropertyType, so the
     * JSON members come out in a stable order.
     */
    private final EnumMap<PropertyType, PropertyAccumulator> page = new EnumMap<>(PropertyType.class);
    private final EnumMap<PropertyType, PropertyAccumulator> session = new EnumMap<>(PropertyType.class);

    public void onViewChange(ContextualPropertyChangeEvent event) {
        views.computeIfAbsent(event.viewId, viewId -> new ViewAccumulator(viewId))
            .onChange(event);
    }

    public void onPageChange(PropertyType propertyType, PropertyTreeChangeEvent event) {
        page.computeIfAbsent(propertyType, type -> new PropertyAccumulator(type))
            .onChange(event);
    }

    public void onSessionChange(PropertyType propertyType, PropertyTreeChangeEvent event) {
        session.computeIfAbsent(propertyType, type -> new PropertyAccumulator(type))
            .onChange(event);
    }

    public boolean isEmpty() {
        return views.isEmpty();
    }

    public void clear() {
        views.clear();
    }

    /**
     * Produces {"views": {viewId: {componentId: {TYPE: json}}}, "page": {TYPE: json}, "session":
     * {TYPE: json}}, with every section present even when it is empty.
     */
    public JsonObject getAndClear() {
        JsonObject root = new JsonObject();

        JsonObject viewsJson = new JsonObject();
        views.forEach((id, accum) -> viewsJson.add(id.id, accum.getAndClear()));
        // Each map is cleared right after it is serialized, so the accumulators whose JSON was
        // handed out receive no further events.
        views.clear();
        root.add("views", viewsJson);

        JsonObject pageJson = new JsonObject();
        // The accumulator's own JSON object goes into the result as is, which works only because
        // the accumulator is dropped on the next line.
        page.forEach((type, accum) -> pageJson.add(type.name(), accum.json));
        page.clear();
        root.add("page", pageJson);

        JsonObject sessionJson = new JsonObject();
        session.forEach((type, accum) -> sessionJson.add(type.name(), accum.json));
        session.clear();
        root.add("session", sessionJson);

        return root;
    }

    private class ViewAccumulator {
        Map<String, ComponentAccumulator> components = new HashMap<>();

        ViewAccumulator(ViewInstanceId ignored) {}

        void onChange(ContextualPropertyChangeEvent event) {
            components.computeIfAbsent(event.componentId, componentId -> new ComponentAccumulator(componentId))
                .onChange(event);
        }

        JsonObject getAndClear() {
            JsonObject view = new JsonObject();
            components.forEach((id, accum) -> view.add(id, accum.getAndClear()));
            components.clear();
            return view;
        }
    }

    private class ComponentAccumulator {
        EnumMap<PropertyType, PropertyAccumulator> propertyTypes = new EnumMap<>(PropertyType.class);

        ComponentAccumulator(String ignored) {}

        void onChange(ContextualPropertyChangeEvent event) {
            propertyTypes.computeIfAbsent(event.propertyType, propertyType -> new PropertyAccumulator(propertyType))
                .onChange(event);
        }

        JsonObject getAndClear() {
            JsonObject component = new JsonObject();
            propertyTypes.forEach((type, accum) -> component.add(type.name(), accum.json));
            propertyTypes.clear();
            return component;
        }
    }

    /**
     * The constructor argument is ignored, so the accumulated JSON does not depend on the property
     * type.
     */
    private class PropertyAccumulator {
        JsonObject json = new JsonObject();

        PropertyAccumulator(PropertyType ignored) {}

        /**
         * A root write replaces the whole scope; any other path is walked one element at a time,
         * and each container is created or checked on the way.
         */
        void onChange(PropertyTreeChangeEvent event) {
            if (event.path.isRoot()) {
                String type = getType(event.json);
                if (!"map".equals(type)) {
                    throw new IllegalArgumentException(
                        String.format("Cannot write \"%s\" to root of property scope.", type));
                }
                // The incoming map object becomes the accumulator's state, so earlier partial
                // changes are discarded.
                json = event.json.getAsJsonObject();
            } else {
                JsonObject container = json;
                JsonPath[] elements = event.path.getPathElements();
                for (int i = 0; i < elements.length; i++) {
                    boolean lastOne = i == elements.length - 1;
                    JsonPath path = elements[i];
                    Object key = path.getKey();

                    // The "$" member is an array whose first element names the container's type; a
                    // container without it was just created by merge or is the initial empty
                    // object.
                    boolean containerIsNew = !container.has("$");
                    String containerType = null;
                    if (!containerIsNew) {
                        containerType = getType(container);
                        if (containerType == null)
                            throw new IllegalArgumentException("Container found with no type");
                    }

                    if (key instanceof String) {
                        // For example, path a/0 with value v on empty state gives
                        // {"$":["map/merge"],"a":{"$":["array/merge"],"$0":v}}.
                        if (containerIsNew) {
                            JsonArray info = new JsonArray();
                            info.add("map/merge");
                            container.add("$", info);
                        } else if (!containerType.startsWith("map")) {
                            throw new IllegalArgumentException(
                                String.format(
                                    "Cannot accumulate change to \"%s\", container at that path is \"%s\"", path,
                                    containerType));
                        }

                        String memberName = (String) key;
                        container = merge(container, lastOne, memberName, event.json);
                    } else if (key instanceof Integer) {
                        int index = (Integer) key;
                        if (containerIsNew) {
                            containerType = "array/merge";
                            JsonArray info = new JsonArray();
                            info.add(containerType);
                            container.add("$", info);
                        }

                        // Merge arrays store elements as "$<index>" members, so an index can be
                        // set without knowing the array's length.
                        if ("array/merge".equals(containerType)) {
                            String mergeIndex = String.format("$%d", index);
                            container = merge(container, lastOne, mergeIndex, event.json);
                        } else if ("array".equals(containerType)) {
                            // A full "array" container, as from a root write, keeps its elements
                            // in "$a", so indexes must already exist and writes replace elements
                            // in place.
                            JsonArray array = container.get("$a").getAsJsonArray();
                            if (index >= array.size()) {
                                throw new IllegalArgumentException(
                                    String.format(
                                        "Cannot accumulate change to \"%s\", array in that position is length=%d",
                                        path, array.size()));
                            }
                            if (lastOne) array.set(index, event.json);
                            else container = array.get(index).getAsJsonObject();
                        } else {
                            throw new IllegalArgumentException(
                                String.format(
                                    "Cannot accumulate change to \"%s\", object in that position is a \"%s\"", path,
                                    containerType));
                        }
                    } else {
                        throw new IllegalArgumentException(
                            String.format("Unknown path encountered at \"%s\"", path));
                    }
                }
            }
        }

        /**
         * Get the type of a data element, such as map or array
         */
        @Nullable
        private String getType(JsonElement element) {
            // Returns null for non-objects, for a missing or non-array "$", and for an empty "$"
            // array or one whose first entry is not a primitive.
            if (element.isJsonObject()) {
                JsonObject obj = element.getAsJsonObject();
                if (obj.has("$") && obj.get("$").isJsonArray()) {
                    JsonArray info = obj.get("$").getAsJsonArray();
                    if (info.size() > 0 && info.get(0).isJsonPrimitive()) {
                        return info.get(0).getAsJsonPrimitive().getAsString();
                    }
                }
            }
            return null;
        }

        /**
         * At the last path step the value overwrites the member; before that, the member is
         * created as an empty object if missing and becomes the next container.
         */
        private JsonObject merge(JsonObject container, boolean lastOne, String memberName, JsonElement object) {
            if (lastOne) {
                container.add(memberName, object);
                return container;
            }

            // An existing member that is not an object makes getAsJsonObject fail with an
            // exception from the JSON library instead of a descriptive message.
            if (!container.has(memberName)) {
                container.add(memberName, new JsonObject());
            }
            return container.getAsJsonObject(memberName);
        }
    }
}
