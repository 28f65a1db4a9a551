/*
 * Describes one pipe's appearance and endpoints as nullable boxed fields, so each setting can be
 * left unset rather than defaulted. equals compares all ten fields. StandardGsonAdapter writes
 * only the fields that are non-null, so an unset value is left out of the JSON instead of being
 * written as null.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PipeConfig {
    public String name;
    public String appearance;
    public Boolean flanges;
    public String lineVariant;
    public String start;
    public String end;
    public String fill;
    public String stroke;
    public Float width;
    public ConnectedPointConfig origin;

    /**
     * No-argument constructor leaves every field null.
     */
    public PipeConfig() {
    }

    public PipeConfig(
        String name,
        String appearance,
        Boolean flanges,
        String lineVariant,
        String start,
        String end,
        String fill,
        String stroke,
        Float width,
        ConnectedPointConfig origin) {
        this.name = name;
        this.appearance = appearance;
        this.flanges = flanges;
        this.lineVariant = lineVariant;
        this.start = start;
        this.end = end;
        this.fill = fill;
        this.stroke = stroke;
        this.width = width;
        this.origin = origin;
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false; an instance of a PipeConfig
        // subclass can compare equal.
        if (obj instanceof PipeConfig) {
            PipeConfig that = (PipeConfig) obj;
            return new EqualsBuilder()
                .append(name, that.name)
                .append(appearance, that.appearance)
                .append(flanges, that.flanges)
                .append(lineVariant, that.lineVariant)
                .append(start, that.start)
                .append(end, that.end)
                .append(fill, that.fill)
                .append(stroke, that.stroke)
                .append(width, that.width)
                .append(origin, that.origin)
                .build();
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes only seven of the ten fields, leaving out lineVariant, start and end; equal
        // objects still get equal hashes, but pipes that differ only in those three collide.
        return Objects.hash(appearance, fill, flanges, name,
            origin, stroke, width);
    }

    /**
     * Serialization only; this adapter defines no deserializer.
     */
    public static class StandardGsonAdapter implements JsonSerializer<PipeConfig> {
        @Override
        public JsonElement serialize(PipeConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            // Each null check keeps the key out of the output entirely, so a pipe with every field
            // null serializes as an empty object.
            if (src.name != null) obj.add("name", context.serialize(src.name));
            if (src.appearance != null) obj.add("appearance", context.serialize(src.appearance));
            if (src.flanges != null) obj.add("flanges", context.serialize(src.flanges));
            if (src.lineVariant != null) obj.add("lineVariant", context.serialize(src.lineVariant));
            if (src.start != null) obj.add("start", context.serialize(src.start));
            if (src.end != null) obj.add("end", context.serialize(src.end));
            if (src.fill != null) obj.add("fill", context.serialize(src.fill));
            if (src.stroke != null) obj.add("stroke", context.serialize(src.stroke));
            if (src.width != null) obj.add("width", context.serialize(src.width));
            // origin is serialized through the context, so any adapter registered for
            // ConnectedPointConfig is applied to it.
            if (src.origin != null) obj.add("origin", context.serialize(src.origin));

            return obj;
        }
    }
}
