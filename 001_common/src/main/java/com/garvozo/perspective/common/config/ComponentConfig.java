/*
 * Models one component of a view as a JSON-backed record whose props, custom, meta and position
 * sections are raw JsonObjects, alongside events, property configs, scripts and a recursive list
 * of child components. StandardGsonAdapter reads a component by filling in an empty default for
 * each absent section, then running migrateVersion1 to move a legacy meta.rotate into position.
 * When writing, it leaves out a zero version and any empty section. Property sections pass through
 * the serializeProperties hook and scripts through serializeScripts, which RuntimeGsonAdapter
 * overrides to strip properties configured as private and to drop scripts.
 */
package com.garvozo.perspective.common.config;

import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.property.PropertyAccess;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * The ComponentConfig is the Gson representation of a component in a Perspective view.
 * <p>
 * Properties like props, custom, etc. are stored as JsonObjects, to permit custom JSON structures without a
 * lot of type pre-registration; to work with these, some Gson knowledge is required.
 **/
public class ComponentConfig {
    /**
     * Zero when the source JSON had no "version"; the serializer writes it back only when it is
     * greater than zero, so an absent version stays absent after a round trip.
     */
    public long version;
    public String type;
    public JsonObject props = new JsonObject();
    public JsonObject custom = new JsonObject();
    public JsonObject meta = new JsonObject();
    public JsonObject position = new JsonObject();
    public EventConfig events;
    public PropertyConfigCollection propConfig;
    public ScriptConfig scripts;
    public List<ComponentConfig> children;

    /**
     * Captures the full generic type ArrayList<ComponentConfig>, which a plain class literal
     * cannot express, so the deserialization context can return a list of components for
     * "children".
     */
    public static final Type COMPONENT_LIST_TYPE_TOKEN = new TypeToken<ArrayList<ComponentConfig>>() {
    }.getType();

    /**
     * Leaves the four property sections as empty objects and every other reference null.
     */
    public ComponentConfig() {

    }

    public ComponentConfig(long version, String type, JsonObject props, JsonObject custom, JsonObject meta, JsonObject position,
                           EventConfig events, PropertyConfigCollection propConfig, ScriptConfig scripts,
                           List<ComponentConfig> children) {
        this.version = version;
        this.type = type;
        this.props = props;
        this.custom = custom;
        this.meta = meta;
        this.position = position;
        this.events = events;
        this.propConfig = propConfig;
        this.scripts = scripts;
        this.children = children;
    }

    public static class StandardGsonAdapter implements JsonSerializer<ComponentConfig>, JsonDeserializer<ComponentConfig> {
        /**
         * Migrates the given config values from an older layout to the current one.
         *
         * @return A new instance of {@link ComponentConfig} built from the migrated values.
         */
        private ComponentConfig migrateVersion1(long version, String type, JsonObject props, JsonObject custom, JsonObject meta, JsonObject position,
                                                EventConfig events, PropertyConfigCollection propConfig, ScriptConfig scripts,
                                                List<ComponentConfig> children) {

            // Check for the presence of a "rotate" property in the meta. If found, move it to the position, since
            // that is the new home for the rotate transform.
            JsonElement metaRotationConfig = meta.get("rotate");
            // Runs on every read, whatever the stored version. For example, meta
            // {"name":"a","rotate":{...}} becomes meta {"name":"a"} and position gains "rotate";
            // an existing position.rotate is replaced. The meta and position objects passed in are
            // changed in place.
            if (metaRotationConfig != null) {
                position.add("rotate", metaRotationConfig);
                meta.remove("rotate");
            }

            // Finally, create the ComponentConfig instance which is of the latest version.
            return new ComponentConfig(version, type, props, custom, meta, position, events, propConfig, scripts, children);
        }

        @Override
        public ComponentConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();

            // Every section other than type is optional; a missing one becomes an empty object or
            // a freshly constructed config rather than null.
            long version = obj.get("version") != null ? obj.get("version").getAsLong() : 0;
            String type = obj.get("type").getAsString();

            JsonObject props = obj.get("props") != null ? obj.get("props").getAsJsonObject() : new JsonObject();
            JsonObject custom = obj.get("custom") != null ? obj.get("custom").getAsJsonObject() : new JsonObject();
            JsonObject meta = obj.get("meta") != null ? obj.get("meta").getAsJsonObject() : new JsonObject();
            JsonObject position = obj.get("position") != null ? obj.get("position").getAsJsonObject() : new JsonObject();
            EventConfig events = obj.get("events") != null ? context.deserialize(obj.get("events"), EventConfig.class) : new EventConfig();
            PropertyConfigCollection propConfig = obj.get("propConfig") != null
                ? context.deserialize(obj.get("propConfig"), PropertyConfigCollection.class) : new PropertyConfigCollection();
            ScriptConfig scripts = obj.get("scripts") != null ? context.deserialize(obj.get("scripts"), ScriptConfig.class) : new ScriptConfig();
            List<ComponentConfig> children = obj.get("children") != null ? context.deserialize(obj.get("children"), COMPONENT_LIST_TYPE_TOKEN) : new ArrayList<>();

            // Migration is the last step, after all sections are read, so it sees the defaults
            // supplied for an absent meta or position.
            return migrateVersion1(version, type, props, custom, meta, position, events, propConfig, scripts, children);
        }

        @Override
        public JsonElement serialize(ComponentConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            // Only "type" is always written; every other key appears only when it carries
            // information.
            object.addProperty("type", src.type);
            if (src.version > 0) {
                object.addProperty("version", src.version);
            }

            // Each non-empty property section is passed through serializeProperties along with its
            // PropertyType, so a subclass can alter what is written; the standard hook returns the
            // object unchanged.
            if (src.props != null && src.props.size() > 0) {
                object.add("props", serializeProperties(src, PropertyType.props, src.props));
            }

            if (src.meta.size() > 0) {
                object.add("meta", serializeProperties(src, PropertyType.meta, src.meta));
            }

            if (src.position.size() > 0) {
                object.add("position", serializeProperties(src, PropertyType.position, src.position));
            }

            if (src.custom.size() > 0) {
                object.add("custom", serializeProperties(src, PropertyType.custom, src.custom));
            }

            // propConfig and events are written through the context only when they hold at least
            // one entry.
            if (src.propConfig != null && !src.propConfig.configs.isEmpty()) {
                object.add("propConfig", context.serialize(src.propConfig));
            }

            if (src.events != null && !src.events.eventGroups.isEmpty()) {
                object.add("events", context.serialize(src.events));
            }

            // Delegated to a hook so that the runtime adapter can leave scripts out.
            serializeScripts(src, context, object);

            if (src.children != null && !src.children.isEmpty()) {
                // Children are written through the context, which applies the serializer
                // registered for the element type to each child.
                object.add("children", context.serialize(src.children));
            }
            return object;
        }

        protected void serializeScripts(ComponentConfig src, JsonSerializationContext context, JsonObject object) {
            if (src.scripts != null && !src.scripts.isEmpty()) {
                object.add("scripts", context.serialize(src.scripts));
            }
        }

        /**
         * Returns the section itself rather than a copy, so the written JSON holds the component's
         * own object.
         */
        protected JsonObject serializeProperties(ComponentConfig component, PropertyType scope, JsonObject props) {
            return props;
        }
    }

    /**
     * Gson adapter that hides private properties and omits the {@link ScriptConfig}.
     */
    public static class RuntimeGsonAdapter extends StandardGsonAdapter {

        /**
         * Returns props with private paths removed. From the property configs it keeps the entries
         * whose key scope equals the requested section and whose access is PRIVATE, parses each
         * key path into a JsonPath, and builds a filtered copy of props that drops those paths.
         * For example, if the meta config for "name" is PRIVATE, the written meta section omits
         * "name", while props and custom are unaffected.
         */
        static JsonObject hidePrivateProps(PropertyConfigCollection propConfig, PropertyType scope, JsonObject props) {
            if (propConfig != null) {
                Set<JsonPath> privatePropertyPaths = propConfig.filterByKey(key -> key.scope == scope)
                    .filter(entry -> entry.getValue().getAccess() == PropertyAccess.PRIVATE)
                    .map(entry -> entry.getKey().path)
                    .map(JsonPath::parse)
                    .collect(Collectors.toSet());

                // A copy is made only when at least one path is private; otherwise the original
                // object is returned untouched, as it also is when propConfig is null.
                if (!privatePropertyPaths.isEmpty()) {
                    return JsonUtilities.createFilteredCopy(props, path -> !privatePropertyPaths.contains(path));
                }
            }

            return props;
        }

        @Override
        protected JsonObject serializeProperties(ComponentConfig component, PropertyType scope, JsonObject props) {
            return hidePrivateProps(component.propConfig, scope, props);
        }

        /**
         * Empty, so runtime JSON never contains "scripts".
         */
        @Override
        protected void serializeScripts(ComponentConfig src, JsonSerializationContext context, JsonObject object) {
            /* no op */
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ComponentConfig  {");
        sb.append("\n      version=").append(version);
        // Shows the meta name, or the text "null" when meta or its name is missing.
        sb.append(",\n      name='").append(meta != null ? (meta.get("name") != null ? meta.get("name").getAsString() : "null") : "null").append('\'');
        sb.append(",\n      type='").append(type).append('\'');
        sb.append("\n     counts for properties:");
        sb.append("\n       props=").append(props != null ? props.entrySet().size() : 0);
        sb.append(",\n       custom=").append(custom != null ? custom.entrySet().size() : 0);
        sb.append(",\n       meta=").append(meta != null ? meta.entrySet().size() : 0);
        sb.append(",\n       position=").append(position != null ? position.entrySet().size() : 0);
        // Lists the child names from getName rather than nested dumps.
        sb.append(",\n       children=").append(children != null ? children.stream().map(ComponentConfig::getName).collect(Collectors.toList()) : "no children");

        sb.append("\n  }");
        return sb.toString();
    }

    /**
     * Returns the four-letter string "null", not a null reference, when meta or its "name" entry
     * is absent.
     */
    public String getName() {
        return (meta != null && meta.has("name")) ? meta.get("name").getAsString() : "null";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ComponentConfig that = (ComponentConfig) o;

        // All ten fields take part in equality, the same ten that are hashed below.
        return new EqualsBuilder()
            .append(version, that.version)
            .append(type, that.type)
            .append(props, that.props)
            .append(custom, that.custom)
            .append(meta, that.meta)
            .append(position, that.position)
            .append(events, that.events)
            .append(propConfig, that.propConfig)
            .append(scripts, that.scripts)
            .append(children, that.children)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(version, type, props, custom, meta, position, events, propConfig, scripts, children);
    }
}
