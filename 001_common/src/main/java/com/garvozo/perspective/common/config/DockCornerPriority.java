/*
 * Enumerates two corner priority settings and carries a Gson adapter that writes each constant
 * through toString and reads dashed or camel case text back.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.GsonSerializationAdapter;
import com.garvozo.ignition.common.gson.JsonPrimitive;

/**
 * Serialized in css form (e.g. "left-right"); camel case names are also accepted when reading.
 */
public enum DockCornerPriority implements CamelCase {
    leftRight,
    topBottom;

    @Override
    public String toString() {
        return CamelCase.camelCaseToCss(this.name());
    }

    public static GsonSerializationAdapter<DockCornerPriority> ADAPTER = GsonSerializationAdapter.makeAdapter(src -> new JsonPrimitive(src.toString()), json -> {
        String str = json.getAsString();
        // Only dashed input is converted; text like "topBottom" goes straight to valueOf, and any
        // unmatched name throws IllegalArgumentException.
        if (str.contains("-")) {
            str = CamelCase.cssToCamelCase(str);
        }
        return DockCornerPriority.valueOf(str);
    });
}
