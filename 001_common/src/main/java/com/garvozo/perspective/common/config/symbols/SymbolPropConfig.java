/*
 * Keeps the project's symbol states by name and converts them to and from the JSON stored in the
 * symbol-props resource. The adapter is bound by @JsonAdapter, so any Gson that handles this type
 * uses it. Writing walks each state and then each of its themes. Reading rebuilds one
 * SymbolStateConfig per entry, accepts a missing themes or appliedSymbols member, and returns an
 * empty config for null input, non-object input, or input without symbolStates.
 */
package com.garvozo.perspective.common.config.symbols;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.gson.annotations.JsonAdapter;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.awt.Color;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The project's symbol state settings: each state by name with its themes and applied symbols.
 * Saved as a singleton project resource; the designer stores only what differs from the built-in
 * defaults, so states, themes and colors may be missing.
 */
@JsonAdapter(SymbolPropConfig.GsonAdapter.class)
public class SymbolPropConfig {

    /**
     * The module id and resource type name that together identify the resource.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "symbol-props");

    /**
     * The built-in states, which every project has. Partially closed is left out: it is drawn from
     * the open and closed states and has no settings of its own.
     */
    public static final List<String> DEFAULT_STATES = Stream.of(SymbolStates.values())
        .filter(state -> state != SymbolStates.PARTIALLY_CLOSED && state != SymbolStates.CUSTOM)
        .map(SymbolStates::getName)
        .collect(Collectors.toUnmodifiableList());

    /**
     * Insertion order is kept, so states are written in the order they were added or read.
     */
    private final Map<String, SymbolStateConfig> symbolStates = new LinkedHashMap<>();

    public SymbolPropConfig() {
    }

    /**
     * The live map, keyed by state name.
     */
    public Map<String, SymbolStateConfig> getSymbolStates() {
        // Edits made through this map change what serialize writes. This class fires no change
        // event for them.
        return symbolStates;
    }

    public SymbolStateConfig getSymbolState(String name) {
        return symbolStates.get(name);
    }

    public void addSymbolState(String name, SymbolStateConfig config) {
        // Replaces any state already stored under the name. The key is not checked against
        // config.getName().
        symbolStates.put(name, config);
    }

    public void removeSymbolState(String name) {
        // Removing a name that is not present does nothing.
        symbolStates.remove(name);
    }

    /**
     * {"symbolStates": {state: {"appliedSymbols": [...], "themes": {theme: {"primary": "rrggbb",
     * ..., "enableAnimation": b, "enableFlashing": b}}}}}; colors are hex without '#', as
     * {@link SymbolThemeConfig#fromJson} reads them, and unset colors are left out.
     */
    public static class GsonAdapter implements JsonSerializer<SymbolPropConfig>, JsonDeserializer<SymbolPropConfig> {

        @Override
        public JsonElement serialize(SymbolPropConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject states = new JsonObject();
            src.symbolStates.forEach((stateName, state) -> {
                JsonObject stateJson = new JsonObject();
                JsonArray applied = new JsonArray();
                // Symbol names are written as JSON strings, in the set's order.
                state.getAppliedSymbols().forEach(applied::add);
                stateJson.add("appliedSymbols", applied);

                JsonObject themes = new JsonObject();
                // The theme name becomes the key, and the theme body holds only its colors and
                // flags.
                state.getThemes().forEach((themeName, theme) -> themes.add(themeName, themeToJson(theme)));
                stateJson.add("themes", themes);

                states.add(stateName, stateJson);
            });
            JsonObject json = new JsonObject();
            json.add("symbolStates", states);
            return json;
        }

        private static JsonObject themeToJson(SymbolThemeConfig theme) {
            JsonObject json = new JsonObject();
            addColor(json, "primary", theme.primary);
            addColor(json, "secondary", theme.secondary);
            addColor(json, "tertiary", theme.tertiary);
            addColor(json, "stroke", theme.stroke);
            // Boolean.TRUE.equals turns a null flag into false, so both flags are always written,
            // unlike colors, which are left out when null.
            json.addProperty("enableAnimation", Boolean.TRUE.equals(theme.enableAnimation));
            json.addProperty("enableFlashing", Boolean.TRUE.equals(theme.enableFlashing));
            return json;
        }

        private static void addColor(JsonObject json, String key, Color color) {
            if (color != null) {
                json.addProperty(key, TypeUtilities.colorToHex(color));
            }
        }

        @Override
        public SymbolPropConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            SymbolPropConfig config = new SymbolPropConfig();
            // A missing or malformed resource gives an empty config instead of an exception, so
            // callers need no separate null check.
            if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("symbolStates")) {
                return config;
            }
            // These checks do not cover a symbolStates member that is not an object; that fails
            // here with Gson's cast error.
            JsonObject states = json.getAsJsonObject().getAsJsonObject("symbolStates");
            states.entrySet().forEach(stateEntry -> {
                // Each state's value must be an object; anything else throws from getAsJsonObject.
                JsonObject stateJson = stateEntry.getValue().getAsJsonObject();

                Map<String, SymbolThemeConfig> themes = new LinkedHashMap<>();
                if (stateJson.has("themes")) {
                    // The theme name is passed to fromJson along with the body.
                    stateJson.getAsJsonObject("themes").entrySet().forEach(themeEntry ->
                        themes.put(themeEntry.getKey(), SymbolThemeConfig.fromJson(themeEntry.getKey(), themeEntry.getValue())));
                }

                Set<String> applied = new LinkedHashSet<>();
                if (stateJson.has("appliedSymbols")) {
                    // Each element is read with getAsString, and duplicate names collapse into a
                    // single entry in the set.
                    stateJson.getAsJsonArray("appliedSymbols").forEach(e -> applied.add(e.getAsString()));
                }

                // The entry key serves as both the map key and the state's name, so the two agree
                // after reading.
                config.addSymbolState(stateEntry.getKey(), new SymbolStateConfig(stateEntry.getKey(), themes, applied));
            });
            return config;
        }
    }
}
