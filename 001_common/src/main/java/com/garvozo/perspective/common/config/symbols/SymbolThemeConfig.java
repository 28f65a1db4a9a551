/*
 * Holds one named symbol theme: four colors plus animation and flashing flags, any of which may be
 * null when a theme is only partly specified. fromJson reads a theme from a JSON object, merge
 * lays a partial theme over a fuller one field by field, and each setter changes a single field
 * and then calls fireStateChanged inherited from AbstractChangeable. equals, hashCode and toString
 * cover all seven fields, the name included.
 */
package com.garvozo.perspective.common.config.symbols;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.config.symbols.util.SymbolPaletteUtil;

import java.awt.Color;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SymbolThemeConfig extends AbstractChangeable {

    /**
     * Names of every built-in palette in enum declaration order: light, light-warm, light-cool,
     * dark, dark-warm, dark-cool.
     */
    public static final List<String> DEFAULT_THEMES = Arrays.stream(SymbolPaletteUtil.SymbolThemePalette.values())
        .map(SymbolPaletteUtil.SymbolThemePalette::getName)
        .collect(Collectors.toList());

    String name;
    Color primary, secondary, tertiary, stroke;
    /**
     * Boxed so a flag can be absent; merge treats null as not set and falls back to the other
     * theme's value.
     */
    Boolean enableAnimation, enableFlashing;

    public SymbolThemeConfig(
        String name,
        Color primary, Color secondary, Color tertiary, Color stroke,
        Boolean enableAnimation, Boolean enableFlashing
    ) {
        this.name = name;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.stroke = stroke;
        this.enableAnimation = enableAnimation;
        this.enableFlashing = enableFlashing;
    }

    /**
     * Copies the field references; Color and Boolean are immutable, so copy and original diverge
     * only through their setters.
     */
    public SymbolThemeConfig(SymbolThemeConfig toCopy) {
        this(
            toCopy.name, toCopy.primary,
            toCopy.secondary,
            toCopy.tertiary,
            toCopy.stroke,
            toCopy.enableAnimation,
            toCopy.enableFlashing
        );
    }

    /**
     * Each color key is optional and becomes null when missing, while enableAnimation and
     * enableFlashing are read without a presence check, so the object must contain both. Colors
     * are stored without a leading "#", which is prepended before parsing, so "3272d9" is parsed
     * as "#3272d9".
     */
    public static SymbolThemeConfig fromJson(String name, JsonElement json) {
        JsonObject obj = json.getAsJsonObject();
        return new SymbolThemeConfig(
            name,
            maybeGetColor("primary", obj),
            maybeGetColor("secondary", obj),
            maybeGetColor("tertiary", obj),
            maybeGetColor("stroke", obj),
            obj.get("enableAnimation").getAsBoolean(),
            obj.get("enableFlashing").getAsBoolean()
        );
    }

    private static Color maybeGetColor(String propertyName, JsonObject json) {
        if (json.has(propertyName)) {
            return TypeUtilities.getColorFromString("#" + json.get(propertyName).getAsString());
        } else {
            return null;
        }
    }

    /**
     * Merge source onto the destination, such that if a value is not present in source it is taken from destination.
     * @param dest the destination theme config
     * @param src the source theme config
     * @return the merged config
     */
    public static SymbolThemeConfig merge(SymbolThemeConfig dest, SymbolThemeConfig src) {
        // The name always comes from src, even when it is null. Example: dest primary is gray and
        // src primary is null, so the result is gray; a non-null src stroke replaces dest stroke;
        // a field null in both stays null.
        return new SymbolThemeConfig(
            src.name,
            (src.primary != null) ? src.primary : dest.primary,
            (src.secondary != null) ? src.secondary : dest.secondary,
            (src.tertiary != null) ? src.tertiary : dest.tertiary,
            (src.stroke != null) ? src.stroke : dest.stroke,
            (src.enableAnimation != null) ? src.enableAnimation : dest.enableAnimation,
            (src.enableFlashing != null) ? src.enableFlashing : dest.enableFlashing
        );
    }

    public String getName() {
        return name;
    }

    public Color getPrimaryColor() {
        return primary;
    }

    /**
     * Assigns before firing so anything notified by fireStateChanged reads the new color.
     */
    public void setPrimaryColor(Color primary) {
        this.primary = primary;
        fireStateChanged();
    }

    public Color getSecondaryColor() {
        return secondary;
    }

    public void setSecondaryColor(Color secondary) {
        this.secondary = secondary;
        fireStateChanged();
    }

    public Color getTertiaryColor() {
        return tertiary;
    }

    public void setTertiaryColor(Color tertiary) {
        this.tertiary = tertiary;
        fireStateChanged();
    }

    public Color getStrokeColor() {
        return stroke;
    }

    public void setStrokeColor(Color stroke) {
        this.stroke = stroke;
        fireStateChanged();
    }

    /**
     * Unboxes the Boolean field, so a theme whose flag is still null, such as one built by the
     * constructor with a null flag, throws NullPointerException here.
     */
    public boolean isEnableAnimation() {
        return enableAnimation;
    }

    /**
     * The primitive parameter means a setter can never put a flag back to null.
     */
    public void setEnableAnimation(boolean enableAnimation) {
        this.enableAnimation = enableAnimation;
        fireStateChanged();
    }

    public boolean isEnableFlashing() {
        return enableFlashing;
    }

    public void setEnableFlashing(boolean enableFlashing) {
        this.enableFlashing = enableFlashing;
        fireStateChanged();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact runtime classes, so an instance of a subclass never equals a plain
        // SymbolThemeConfig.
        if (o == null || getClass() != o.getClass()) return false;

        SymbolThemeConfig that = (SymbolThemeConfig) o;

        return Objects.equals(this.name, that.name) &&
            Objects.equals(this.primary, that.primary) &&
            Objects.equals(this.secondary, that.secondary) &&
            Objects.equals(this.tertiary, that.tertiary) &&
            Objects.equals(this.stroke, that.stroke) &&
            Objects.equals(this.enableAnimation, that.enableAnimation) &&
            Objects.equals(this.enableFlashing, that.enableFlashing);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, primary, secondary, tertiary, stroke, enableAnimation, enableFlashing);
    }

    @Override
    public String toString() {
        // Prints the name followed by the six values in field order, e.g.
        // "dark=[java.awt.Color[r=...], ..., true, false]"; null fields print as "null".
        return String.format("%s=[%s, %s, %s, %s, %s, %s]", name, primary, secondary, tertiary, stroke, enableAnimation, enableFlashing);
    }
}
