/*
 * Parses and holds the JSON settings of a tag binding: path text, mode, direction, fallback delay,
 * initial publishing and named reference expressions. fromJson first checks the types of the keys
 * it validates through ConfigCondition, then reads each value with a default. referencesFromJson
 * requires every entry of the references object to be a string. The factory reads the resulting
 * immutable values through package-private final fields.
 */
package com.garvozo.perspective.gateway.binding.tag;

import com.google.common.collect.ImmutableMap;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigCondition;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.TagPathMode;
import com.garvozo.perspective.common.config.constants.TagBindingConstants;

import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

class TagBindingConfig implements TagBindingConstants {

    final String path;
    final TagPathMode mode;
    final boolean isBiDirectional;
    final ImmutableMap<String, String> references;
    final double fallbackDelay;
    final boolean publishInitial;

    private TagBindingConfig(
        @Nonnull String path,
        @Nonnull TagPathMode mode,
        boolean isBiDirectional,
        double fallbackDelay,
        boolean publishInitial,
        @Nonnull Map<String, String> references
    ) {
        this.path = path;
        this.mode = mode;
        this.isBiDirectional = isBiDirectional;
        this.fallbackDelay = fallbackDelay;
        // ImmutableMap.copyOf detaches the stored references from the caller's map.
        this.references = ImmutableMap.copyOf(references);
        this.publishInitial = publishInitial;
    }

    @Nonnull
    private static ImmutableMap<String, String> referencesFromJson(@Nonnull JsonObject jsonObject)
        throws ConfigurationException {

        ConfigCondition configCondition = ConfigCondition.ofObject(jsonObject);
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        for (String key : jsonObject.keySet()) {
            // Checks each entry before it is read, so a non-string reference value raises
            // ConfigurationException.
            configCondition.requireString(key);
            // A null string from the JSON element is stored as the two-character text ''.
            builder.put(key, StringUtils.defaultString(jsonObject.get(key).getAsString(), "''"));
        }

        return builder.build();
    }

    @Nonnull
    static TagBindingConfig fromJson(@Nonnull JsonObject jsonObject) throws ConfigurationException {
        // fallbackDelay and publishInitial are not checked here; they are only read below with
        // their defaults.
        ConfigCondition.ofObject(jsonObject)
            .requireString("tagPath")
            .optionalEnum("mode", TagPathMode.class, true)
            .optionalBoolean("bidirectional")
            .optionalObject("references");

        // Defaults are an empty path, DIRECT mode, false, 2.5, false and no references. The mode
        // is upper-cased before valueOf, so "indirect" selects INDIRECT.
        return new TagBindingConfig(
            JsonUtilities.readString(jsonObject, "tagPath", ""),
            TagPathMode.valueOf(StringUtils.upperCase(JsonUtilities.readString(jsonObject, "mode", TagPathMode.DIRECT.toString()))),
            JsonUtilities.readBoolean(jsonObject, "bidirectional", false),
            JsonUtilities.readNumber(jsonObject, "fallbackDelay", 2.5),
            JsonUtilities.readBoolean(jsonObject, "publishInitial", false),
            referencesFromJson(JsonUtilities.readObject(jsonObject, "references").orElseGet(JsonObject::new))
        );
    }

}
