package com.garvozo.perspective.common.config.styles;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.CamelCase;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A CSS declaration block: known style attributes and their values, in the order they were set.
 * Members that name no known attribute (for example "classes" in a component's style object, or
 * a property the editors do not offer) are kept aside as read, so writing the block back loses
 * nothing.
 */
public class StyleDeclarations extends LinkedHashMap<StyleAttribute, String> {

    private final Map<String, JsonElement> others = new LinkedHashMap<>();

    public StyleDeclarations() {
    }

    public StyleDeclarations(StyleDeclarations copy) {
        super(copy);
        // Members kept aside are deep-copied, so editing them in the copy leaves the original's
        // JSON untouched.
        copy.others.forEach((key, value) -> others.put(key, value.deepCopy()));
    }

    /**
     * Reads a flat style object whose keys are in the given style. Null members are skipped.
     *
     * @throws IllegalArgumentException if a member's value is an object or an array, so the JSON
     *                                  is not a style declaration list.
     */
    public StyleDeclarations(JsonObject json, KeyStyle keyStyle) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            // Null members are dropped here, so a block read and written back has no null members.
            if (value == null || value.isJsonNull()) {
                continue;
            }
            // Only primitives pass: a number or boolean is kept as its string form, e.g. 4 becomes
            // "4".
            if (!value.isJsonPrimitive()) {
                throw new IllegalArgumentException(
                    String.format("Style member \"%s\" must be a string or number", entry.getKey()));
            }
            StyleAttribute attribute = keyStyle.attributeOf(entry.getKey());
            if (attribute != null) {
                put(attribute, value.getAsString());
            } else {
                // Unknown keys are kept as read, under their original key and in read order, so
                // asJsonObject can restore them.
                others.put(entry.getKey(), value.deepCopy());
            }
        }
    }

    /**
     * The block as a JSON object with keys in the given style. With includeOthers, the members
     * that name no known attribute are written back too, under their original keys.
     */
    public JsonObject asJsonObject(KeyStyle keyStyle, boolean includeOthers) {
        JsonObject json = new JsonObject();
        forEach((attribute, value) -> json.addProperty(keyStyle.keyOf(attribute), value));
        if (includeOthers) {
            others.forEach((key, value) -> json.add(key, value.deepCopy()));
        }
        return json;
    }

    /**
     * The declarations as CSS text, e.g. "color: red; margin: 4px;". Members kept aside are
     * included with their names in CSS form.
     */
    public String toCss() {
        StringBuilder sb = new StringBuilder();
        forEach((attribute, value) -> appendDeclaration(sb, attribute.getCss(), value));
        // Kept-aside keys are React style and are turned into CSS names here. Their values are
        // primitives when read through the JSON constructor, so getAsString works on them.
        others.forEach((key, value) -> appendDeclaration(sb, CamelCase.camelCaseToCss(key), value.getAsString()));
        // Trimming drops the space after the last "; ", e.g. "color: red; " becomes "color: red;".
        return sb.toString().trim();
    }

    private static void appendDeclaration(StringBuilder sb, String property, String value) {
        // A null or empty value writes nothing, so no "color: ;" appears.
        if (value != null && !value.isEmpty()) {
            sb.append(property).append(": ").append(value).append("; ");
        }
    }

    @Override
    public boolean equals(Object o) {
        // Against any other map only the entries count. Between two blocks, the members kept aside
        // must match too.
        return super.equals(o)
            && (!(o instanceof StyleDeclarations) || Objects.equals(others, ((StyleDeclarations) o).others));
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), others);
    }
}
