package com.garvozo.perspective.common.config.styles;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A named style (style class) of the project: a base rule and an ordered list of element-state and
 * media-query variants. Stored as the resource's "style.json" data; the class name in CSS is the
 * resource's folder path, e.g. "buttons/primary" gives the selector ".psc-buttons\/primary".
 */
public class StyleClassConfig {

    /**
     * Style class resources live under this module id and type name; ROOT_FOLDER is its root path.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.perspective", "style-classes");

    public static final ResourcePath ROOT_FOLDER = RESOURCE_TYPE.rootPath();

    /**
     * A name that can be one segment of a CSS class name.
     */
    public static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_\\-]*$");

    public static final String DATA_KEY = "style.json";

    /**
     * Prepended to every class selector and keyframes name, e.g. ".psc-buttons\/primary".
     */
    private static final String CLASS_PREFIX = "psc-";

    public StyleVariantConfig base;
    /**
     * Final, so the list itself is never replaced. Order matters: later variants come later in the
     * stylesheet and win where they overlap.
     */
    public final List<StyleVariantConfig> variants = new ArrayList<>();

    public StyleClassConfig(StyleVariantConfig base) {
        this.base = base;
    }

    /**
     * The style's name as components refer to it: its folder path, e.g. "buttons/primary".
     */
    public static String getRawName(ProjectResource resource) {
        return resource.getResourcePath().getFolderPath();
    }

    /**
     * The raw name with each '/' escaped for use in a CSS class selector, e.g. "buttons\/primary".
     */
    public static String getEscapedName(ProjectResource resource) {
        // An unescaped '/' would end the class name in a selector, so each one gets a backslash,
        // e.g. "a/b/c" gives "a\/b\/c".
        return getRawName(resource).replace("/", "\\/");
    }

    /**
     * Reads the "style.json" data, or the resource's default data when there is none. Null if the
     * data is empty.
     */
    public static StyleClassConfig fromProjectResource(ProjectResource resource, Gson gson) {
        // The named data key is preferred; resources without it fall back to their default data.
        byte[] data = resource.getDataKeys().contains(DATA_KEY)
            ? resource.getData(DATA_KEY)
            : resource.getData();
        // Missing or empty data gives null rather than an exception, so callers must handle null.
        if (data == null || data.length == 0) {
            return null;
        }
        // Decoded as UTF-8 explicitly, so the result does not depend on the platform default
        // charset.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8);
        // Malformed JSON surfaces as Gson's JsonParseException or a subclass of it.
        return gson.fromJson(reader, StyleClassConfig.class);
    }

    /**
     * The stylesheet text of this style class under the given (escaped) name: the base rule, then
     * the variants in order, so later variants win where they overlap.
     */
    public String toCss(String escapedName) {
        String selector = "." + CLASS_PREFIX + escapedName;
        // Keyframes names are numbered by position. The base gets "-anim0" and variant i gets
        // "-anim" + (i + 1), so no two rules in one style class share a name.
        String keyframesBase = CLASS_PREFIX + escapedName + "-anim";
        StringBuilder sb = new StringBuilder();
        if (base != null) {
            // Index 0 is reserved for the base even when it is null, so variant numbers never
            // shift.
            sb.append(base.toCss(selector, keyframesBase + "0")).append('\n');
        }
        for (int i = 0; i < variants.size(); i++) {
            sb.append(variants.get(i).toCss(selector, keyframesBase + (i + 1))).append('\n');
        }
        return sb.toString();
    }

    /**
     * {"base": {variant}, "variants": [{variant}, ...]}.
     */
    public static class GsonAdapter implements JsonSerializer<StyleClassConfig>, JsonDeserializer<StyleClassConfig> {

        @Override
        public JsonElement serialize(StyleClassConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            // A null base is written as an empty variant, so the JSON always has "base".
            json.add("base", context.serialize(
                src.base == null ? new StyleVariantConfig() : src.base, StyleVariantConfig.class));
            JsonArray variants = new JsonArray();
            src.variants.forEach(v -> variants.add(context.serialize(v, StyleVariantConfig.class)));
            json.add("variants", variants);
            return json;
        }

        @Override
        public StyleClassConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            // A missing or non-object "base" becomes an empty variant, so a freshly read config
            // never has a null base.
            StyleVariantConfig base = object.has("base") && object.get("base").isJsonObject()
                ? context.deserialize(object.get("base"), StyleVariantConfig.class)
                : new StyleVariantConfig();
            StyleClassConfig config = new StyleClassConfig(base);
            // A missing or non-array "variants" leaves the list empty; entries keep their JSON
            // order.
            if (object.has("variants") && object.get("variants").isJsonArray()) {
                object.getAsJsonArray("variants").forEach(v ->
                    config.variants.add(context.deserialize(v, StyleVariantConfig.class)));
            }
            return config;
        }
    }
}
