/*
 * Holds one submitted item: a required type string and optional data and context JSON objects, all
 * fixed at construction.
 */
package com.garvozo.perspective.gateway.event;

import com.garvozo.ignition.common.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MobileDataItem {

    public final String type;
    @Nullable
    public final JsonObject data;
    @Nullable
    public final JsonObject context;

    public MobileDataItem(@Nonnull String type, @Nullable JsonObject data, @Nullable JsonObject context) {
        this.type = type;
        this.data = data;
        this.context = context;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder(128);
        builder.append("{ type: ");
        builder.append(type);
        // Absent JSON renders as the literal null, so the output reads like { type: x, data: null,
        // context: null } rather than failing on a missing part.
        builder.append(", data: ").append(data == null ? "null" : data.toString());
        builder.append(", context: ").append(context == null ? "null" : context.toString());
        builder.append(" }");

        return builder.toString();
    }
}
