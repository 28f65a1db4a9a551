/*
 * A mutable map from property keys to their PropertyConfig, with helpers that take a property as a
 * string, parse it into a key, and create or update its config in place. isSystem answers whether
 * a key falls under any SYSTEM-access entry in the same scope. StandardGsonAdapter reads and
 * writes the map as a JSON object keyed by key strings, and it migrates one old key prefix on
 * read. RuntimeGsonAdapter keeps that reading but leaves out PRIVATE entries when writing.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.property.PropertyAccess;

import java.lang.reflect.Type;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.EqualsBuilder;

@SuppressWarnings("UnusedReturnValue")
public class PropertyConfigCollection {

    public final Map<PropertyKey, PropertyConfig> configs;

    public PropertyConfigCollection() {
        this(new HashMap<>());
    }

    public PropertyConfigCollection(Map<PropertyKey, PropertyConfig> map) {
        // The map is kept as given, not copied, so changes made through this collection and
        // through the caller's map affect each other.
        this.configs = map;
    }


    public Collection<PropertyKey> getProperties() {
        // Returns the live key set, so removing a key from it also removes that key's config.
        return this.configs.keySet();
    }

    public void removeConfig(PropertyKey key) {
        this.configs.remove(key);
    }

    public Optional<PropertyConfig> findConfig(PropertyKey key) {
        return Optional.ofNullable(this.configs.get(key));
    }

    public Stream<Map.Entry<PropertyKey, PropertyConfig>> stream() {
        return configs.entrySet()
            .stream();
    }

    public Stream<Map.Entry<PropertyKey, PropertyConfig>> filterByKey(Predicate<PropertyKey> predicate) {
        return this.configs.entrySet().stream()
            .filter(entry -> predicate.test(entry.getKey()));
    }

    public Stream<Map.Entry<PropertyKey, PropertyConfig>> filterByConfig(Predicate<PropertyConfig> predicate) {
        return this.configs.entrySet().stream()
            .filter(entry -> predicate.test(entry.getValue()));
    }

    public void addBinding(String property, BindingConfig binding) {
        updatePropConfig(property, propertyConfig -> propertyConfig.binding = binding);
    }

    public void setPersistent(String property, boolean persistent) {
        updatePropConfig(property, propertyConfig -> propertyConfig.setPersistent(persistent));
    }

    public boolean isSystem(PropertyKey key) {
        JsonPath path = JsonPath.parse(key.path);
        // Only entries in the key's own scope that resolve to SYSTEM access are considered, and a
        // match is any entry whose path JsonPath reports as related to the queried path.
        return configs.entrySet()
            .stream()
            .filter(e -> e.getKey().scope == key.scope)
            .filter(e -> e.getValue().getAccess() == PropertyAccess.SYSTEM)
            .map(e -> JsonPath.parse(e.getKey().path))
            .anyMatch(path::isRelatedTo);
    }

    public void setSystem(String property) {
        updatePropConfig(property, propertyConfig -> {
            // Marking a property system or private also turns off persistence; see
            // PropertyConfig.setPersistent.
            propertyConfig.setAccess(PropertyAccess.SYSTEM);
            propertyConfig.setPersistent(false);
        });
    }

    public void setPrivate(String property) {
        updatePropConfig(property, propertyConfig -> {
            propertyConfig.setAccess(PropertyAccess.PRIVATE);
            propertyConfig.setPersistent(false);
        });
    }

    private void updatePropConfig(String property, Consumer<PropertyConfig> actor) {
        PropertyKey key = PropertyKey.fromString(property);
        // The default is built on every call but kept only when the key is absent; the put is what
        // stores a newly created config, while an existing one is changed in place.
        PropertyConfig propConfig = this.configs.getOrDefault(key, new PropertyConfig());
        actor.accept(propConfig);
        this.configs.put(key, propConfig);
    }

    public static class StandardGsonAdapter implements JsonDeserializer<PropertyConfigCollection>, JsonSerializer<PropertyConfigCollection> {
        private PropertyKey keyMigrationVersion1(String key) {
            String metaRotationKey = "meta.rotate";
            String positionRotationKey = "position.rotate";

            // Moves the "meta.rotate" subtree to "position.rotate": "meta.rotate" becomes
            // "position.rotate" and "meta.rotate.x" becomes "position.rotate.x". A key such as
            // "meta.rotateX" is left alone, because either the exact key or a following dot is
            // required.
            if (key.contentEquals(metaRotationKey) || key.startsWith(metaRotationKey + ".")) {
                key = positionRotationKey + key.substring(metaRotationKey.length());
            }

            return PropertyKey.fromString(key);
        }

        @Override
        public PropertyConfigCollection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Collectors.toMap throws IllegalStateException on duplicate keys, so a document
            // holding both "meta.rotate" and "position.rotate" fails here once the first key is
            // migrated.
            return new PropertyConfigCollection(
                json.getAsJsonObject().entrySet().stream()
                    .collect(Collectors.toMap(
                        entry -> keyMigrationVersion1(entry.getKey()),
                        entry -> context.<PropertyConfig>deserialize(entry.getValue(), PropertyConfig.class)
                    ))
            );
        }

        @Override
        public JsonElement serialize(PropertyConfigCollection src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            // Keys are written with toString, and reading parses them back with
            // PropertyKey.fromString.
            src.configs.forEach((key, value) -> object.add(key.toString(), context.serialize(value)));
            return object;
        }
    }

    /**
     * Does not include {@link PropertyAccess#PRIVATE} property configs.
     */
    public static class RuntimeGsonAdapter extends StandardGsonAdapter {
        @Override
        public JsonElement serialize(PropertyConfigCollection src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject object = new JsonObject();
            // Configs with no access set report PUBLIC and are kept; deserialization is inherited,
            // so the key migration still applies.
            src.configs.entrySet().stream()
                .filter(entry -> entry.getValue().getAccess() != PropertyAccess.PRIVATE)
                .forEach(entry -> object.add(entry.getKey().toString(), context.serialize(entry.getValue())));
            return object;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyConfigCollection that = (PropertyConfigCollection) o;
        return new EqualsBuilder()
                .append(configs, that.configs)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(configs);
    }
}
