/*
 * Maps tag data types to the component ids that can accept a dropped tag, and maps component ids
 * to the bindings to create on them. Two Guava ArrayListMultimaps hold this state, so keys repeat
 * freely and insertion order is kept. A config comes from createDefault, from the builder, or from
 * JSON through GsonAdapter. On a drop, findComponentsFor picks candidate components from a tag's
 * browse info, and getBindings then yields the DropBindingConfig entries whose createBinding
 * builds the actual bindings. The getters return live multimap views rather than copies.
 */
package com.garvozo.perspective.common.config.tagdrop;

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
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TagDropConfig {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "tag-drop-settings");
    /**
     * Lists ten data types: boolean, four integer widths, two float widths, string, date-time and
     * dataset.
     */
    public static final List<DataType> DEFAULT_DATATYPES = List.of(
        DataType.Boolean,
        DataType.Int1, DataType.Int2, DataType.Int4, DataType.Int8,
        DataType.Float4, DataType.Float8,
        DataType.String,
        DataType.DateTime,
        DataType.DataSet
    );

    /**
     * One data type may list many component ids, and one id may appear under many data types; for
     * example, ia.display.label is listed under every numeric type and under String.
     */
    private Multimap<DataType, String> dataTypes = ArrayListMultimap.create();
    /**
     * A component id may carry several bindings; duplicate entries are kept as separate list
     * items.
     */
    private Multimap<String, DropBindingConfig> bindings = ArrayListMultimap.create();

    /**
     * Returns a new list, so callers may change it without touching the config. Folders, UDTs and
     * any other non-atomic nodes, as well as atomic tags with no data type, yield an empty list.
     */
    public Collection<String> findComponentsFor(NodeBrowseInfo info) {
        List<String> ids = new ArrayList<>();
        if (info.getObjectType() == TagObjectType.AtomicTag) {
            DataType dataType = info.getDataType();
            if (dataType != null) {
                ids.addAll(dataTypes.get(dataType));
            }
        }

        return ids;
    }

    /**
     * Guava returns an empty, writable view for an unknown id, never null; adding to it changes
     * this config.
     */
    public Collection<DropBindingConfig> getBindings(String componentId) {
        return bindings.get(componentId);
    }

    public Collection<String> getComponentsForDatatype(DataType dataType) {
        return dataTypes.get(dataType);
    }

    /**
     * Only data types with at least one component are present, because Guava multimaps drop keys
     * whose value list becomes empty.
     */
    public Collection<DataType> getDataTypes() {
        return dataTypes.keySet();
    }

    /**
     * Ids come from the binding map, not the data type map, so an id can be listed here even
     * though no data type offers it.
     */
    public Collection<String> getAvailableBindingComponentIds() {
        return bindings.keySet();
    }

    private void addComponent(DataType dataType, String componentId) {
        dataTypes.put(dataType, componentId);
    }

    /**
     * Binds the tag's "value" property one way; the three-argument overload below is the same with
     * the direction chosen.
     */
    private void addBinding(String componentId, String propPath) {
        bindings.put(componentId, new DropBindingConfig("value", propPath, false));
    }

    private void addBinding(String componentId, String propPath, boolean bidirectional) {
        bindings.put(componentId, new DropBindingConfig("value", propPath, bidirectional));
    }

    private void addBinding(String componentId, String tagProperty, String propPath, boolean bidirectional) {
        bindings.put(componentId, new DropBindingConfig(tagProperty, propPath, bidirectional));
    }

    public static TagDropConfigBuilder newBuilder() {
        return new TagDropConfigBuilder();
    }

    /**
     * Order matters only within each multimap key: components for a data type come back in the
     * order they are added here.
     */
    public static TagDropConfig createDefault() {
        TagDropConfig config = new TagDropConfig();

        // Booleans
        config.addComponent(DataType.Boolean, "ia.input.checkbox");
        config.addComponent(DataType.Boolean, "ia.input.toggle-switch");

        // Numerics
        Stream.of(
                DataType.Int1, DataType.Int2, DataType.Int4, DataType.Int8,
                DataType.Float4, DataType.Float8
        ).forEach(dataType -> {
            // Each of the six numeric types gets these eight ids. The integer types then also get
            // the one-shot button, so Int4 ends with nine ids and Float4 with eight.
            config.addComponent(dataType, "ia.display.cylindrical-tank");
            config.addComponent(dataType, "ia.chart.gauge");
            config.addComponent(dataType, "ia.display.label");
            config.addComponent(dataType, "ia.display.led-display");
            config.addComponent(dataType, "ia.display.progress");
            config.addComponent(dataType, "ia.chart.simple-gauge");
            config.addComponent(dataType, "ia.input.slider");
            config.addComponent(dataType, "ia.display.thermometer");
        });

        // Integers
        Stream.of(
                DataType.Int1, DataType.Int2, DataType.Int4, DataType.Int8
        ).forEach(dataType -> config.addComponent(dataType, "ia.input.oneshotbutton"));

        // Strings
        config.addComponent(DataType.String, "ia.display.label");
        config.addComponent(DataType.String, "ia.display.markdown");

        // Dataset tags offer only the table, which binds props.data one way below.
        config.addComponent(DataType.DataSet, "ia.display.table");

        // Read only display components
        Stream.of(
                "ia.display.cylindrical-tank",
                "ia.chart.gauge",
                "ia.display.led-display",
                "ia.display.progress",
                "ia.chart.simple-gauge",
                "ia.display.thermometer"
        ).forEach(id -> config.addBinding(id, "props.value"));

        // Writable components for numerics
        Stream.of(
                "ia.input.slider",
                "ia.input.oneshotbutton",
                "ia.input.numeric-entry-field"
        ).forEach(id -> config.addBinding(id, "props.value", true));

        // Boolean Components
        Stream.of(
                "ia.input.checkbox",
                "ia.input.toggle-switch"
        ).forEach(id -> config.addBinding(id, "props.selected", true));

        // String Components
        Stream.of(
                "ia.input.password-field",
                "ia.input.text-area",
                "ia.input.text-field"
        ).forEach(id -> config.addBinding(id, "props.text", true));

        // Label and markdown are read-only targets for strings, so they bind one way to props.text
        // and props.source. Label also covers numerics with this same binding. Writable inputs
        // such as the slider, checkbox and text fields use bidirectional bindings.
        config.addBinding("ia.display.label", "props.text");
        config.addBinding("ia.display.markdown", "props.source");

        // The scanner input, numeric entry field, password field, text area and text field have
        // bindings but sit under no data type here, so findComponentsFor never returns them with
        // this default config.
        config.addBinding("ia.input.barcodescannerinput", "props.data", true);

        config.addBinding("ia.display.table", "props.data");
        return config;
    }

    /**
     * JSON form: {"dataTypes": {TYPE_NAME: [componentId, ...]}, "bindings": {componentId:
     * [bindingObject, ...]}}. Both top-level keys are optional on read.
     */
    public static class GsonAdapter implements JsonSerializer<TagDropConfig>, JsonDeserializer<TagDropConfig> {

        @Override
        public TagDropConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Fails if the element is not a JSON object. A missing section just leaves that
            // multimap empty.
            JsonObject obj = json.getAsJsonObject();

            TagDropConfig config = new TagDropConfig();

            if (obj.has("dataTypes")) {
                JsonObject dataTypes = obj.get("dataTypes").getAsJsonObject();

                dataTypes.keySet()
                        .stream()
                        .map(DataType::valueOf)
                        .forEach(type -> {
                            // The key is looked up again through type.name(), so each JSON key
                            // must equal a DataType constant name exactly, as valueOf requires.
                            JsonArray componentIds = dataTypes.get(type.name()).getAsJsonArray();
                            componentIds.forEach(idElement -> {
                                config.dataTypes.put(type, idElement.getAsString());
                            });
                        });
            }

            // Array order is kept, because values are appended in iteration order.
            if (obj.has("bindings")) {
                JsonObject bindings = obj.get("bindings").getAsJsonObject();
                bindings.keySet().forEach(componentId -> {
                    JsonArray bindingConfigs = bindings.get(componentId).getAsJsonArray();
                    bindingConfigs.forEach(bindingConfig -> {
                        // Each binding object is read field by field by the surrounding Gson
                        // context into a DropBindingConfig, including coalesce.
                        DropBindingConfig binding = context.deserialize(bindingConfig, DropBindingConfig.class);

                        config.bindings.put(componentId, binding);
                    });
                });
            }

            return config;
        }

        @Override
        public JsonElement serialize(TagDropConfig src, Type typeOfSrc, JsonSerializationContext context) {
            // Data types are written in sorted order, so the output is stable no matter which
            // order they were added in.
            JsonObject dataTypes = new JsonObject();

            // An empty multimap produces "dataTypes": {} rather than omitting the key, and the
            // same holds for bindings.
            List<DataType> types = src.dataTypes.keySet()
                    .stream()
                    .sorted()
                    .collect(Collectors.toList());

            for (DataType type : types) {
                JsonArray componentIds = new JsonArray();
                src.dataTypes.get(type)
                        .forEach(componentIds::add);
                dataTypes.add(type.name(), componentIds);
            }

            JsonObject bindings = new JsonObject();
            // keys() repeats a component id once per binding. Each repeat rebuilds the complete
            // array for that id and replaces the earlier one under the same name, so the output
            // holds one array per id.
            for (String componentId : src.bindings.keys()) {
                JsonArray bindingConfigs = new JsonArray();
                src.bindings.get(componentId)
                        .forEach(bindingConfig -> bindingConfigs.add(context.serialize(bindingConfig)));
                bindings.add(componentId, bindingConfigs);
            }

            JsonObject obj = new JsonObject();

            obj.add("dataTypes", dataTypes);
            obj.add("bindings", bindings);

            return obj;
        }
    }

    /**
     * Wraps a single TagDropConfig instance. Every add method mutates that instance and returns
     * it, and build hands back the same object without copying.
     */
    public static class TagDropConfigBuilder {
        private TagDropConfig builderConfig;

        private TagDropConfigBuilder() {
            builderConfig = new TagDropConfig();
        }

        /**
         * The returned config is the one being built, not the builder.
         */
        public TagDropConfig addComponent(DataType dataType, String componentId) {
            builderConfig.addComponent(dataType, componentId);

            return builderConfig;
        }

        public TagDropConfig addBinding(String componentId, String tagProperty, String propPath, boolean bidirectional) {
            builderConfig.addBinding(componentId, tagProperty, propPath, bidirectional);

            return builderConfig;
        }

        /**
         * The only path that sets coalesce. It writes the multimap directly because TagDropConfig
         * has no add helper that takes coalesce.
         */
        public TagDropConfig addBinding(String componentId, String tagProperty, String propPath, boolean bidirectional,
                                        boolean coalesce) {
            builderConfig.bindings.put(componentId, new DropBindingConfig(tagProperty, propPath, bidirectional, coalesce));

            return builderConfig;
        }

        /**
         * Calls made on the builder after build still change the config that build returned.
         */
        public TagDropConfig build() {
            return builderConfig;
        }
    }
}
