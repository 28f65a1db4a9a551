/*
 * Renders one style-class rule as CSS and converts it to and from its JSON form. toCss builds the
 * selector (adding the pseudo state when set), fills the body from the animation when there is one
 * and from the declarations otherwise, and wraps the result in an @media block only when a media
 * feature is set. The Gson adapter writes only the parts that are set and reads them back. Any
 * runtime failure while reading is rethrown as a JsonParseException, and a read variant always
 * ends up with either declarations or an animation.
 */
package com.garvozo.perspective.common.config.styles;

import com.garvozo.ignition.common.gson.JsonDeserializationContext;
import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * One rule of a style class: the base rule (no pseudo selector and no media query), an element
 * state (pseudo set) or a media query (media set). It holds either plain style declarations or
 * an animation.
 */
public class StyleVariantConfig {

    /**
     * Used by toCss only when animation is null; a null style then gives an empty body, as in ".c
     * {  }".
     */
    public StyleDeclarations style;
    public AnimationConfig animation;
    /**
     * Null means the rule targets the plain class selector.
     */
    public PseudoSelector pseudo;
    /**
     * Only takes effect when its feature is set; a media object with a null feature leaves the
     * rule unwrapped.
     */
    public MediaQueryConfig media;

    public boolean isAnimated() {
        return animation != null;
    }

    /**
     * The CSS of this variant for the given class selector. An animated variant names its
     * keyframes after keyframesName.
     */
    public String toCss(String selector, String keyframesName) {
        // For example, the selector ".btn" with a pseudo whose getCss() is "hover" becomes
        // ".btn:hover".
        String fullSelector = pseudo != null ? selector + ":" + pseudo.getCss() : selector;
        String rule;
        if (isAnimated()) {
            // An animated variant ignores style even when it is set; the keyframes block follows
            // the rule on a new line.
            rule = fullSelector + " { " + animation.toCss(keyframesName) + " }\n" + animation.keyframesToCss(keyframesName);
        } else {
            rule = fullSelector + " { " + (style == null ? "" : style.toCss()) + " }";
        }
        // Both checks are needed: a media config without a feature yields the bare rule instead of
        // an empty "@media" prefix.
        if (media != null && media.feature != null) {
            return "@media " + media.toCss() + " { " + rule + " }";
        }
        return rule;
    }

    /**
     * {"style": {React keys}, "animation": {...}, "pseudo": "hover", "media": {"feature":
     * "minWidth", "value": "300px"}}; unset parts are left out.
     */
    public static class GsonAdapter implements JsonSerializer<StyleVariantConfig>, JsonDeserializer<StyleVariantConfig> {

        @Override
        public JsonElement serialize(StyleVariantConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            if (src.style != null) {
                // includeOthers is true, so members with no known attribute, such as "classes",
                // survive a save and reload.
                json.add("style", src.style.asJsonObject(KeyStyle.REACT, true));
            }
            if (src.animation != null) {
                json.add("animation", context.serialize(src.animation, AnimationConfig.class));
            }
            if (src.pseudo != null) {
                // name() is the form that valueOf expects on reading, so the pseudo round-trips.
                json.addProperty("pseudo", src.pseudo.name());
            }
            if (src.media != null) {
                JsonObject media = new JsonObject();
                media.addProperty("feature", src.media.feature == null ? null : src.media.feature.name());
                media.addProperty("value", src.media.value);
                json.add("media", media);
            }
            return json;
        }

        @Override
        public StyleVariantConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            StyleVariantConfig variant = new StyleVariantConfig();
            try {
                // A style member that is present but not an object is silently skipped rather than
                // refused.
                if (object.has("style") && object.get("style").isJsonObject()) {
                    variant.style = new StyleDeclarations(object.getAsJsonObject("style"), KeyStyle.REACT);
                }
                if (object.has("animation") && object.get("animation").isJsonObject()) {
                    variant.animation = context.deserialize(object.get("animation"), AnimationConfig.class);
                }
                if (object.has("pseudo") && !object.get("pseudo").isJsonNull()) {
                    // The text must match a constant name exactly, which is the form serialize
                    // writes.
                    variant.pseudo = PseudoSelector.valueOf(object.get("pseudo").getAsString());
                }
                if (object.has("media") && object.get("media").isJsonObject()) {
                    JsonObject media = object.getAsJsonObject("media");
                    // A missing or null value is read as the empty string; the feature itself must
                    // be present and name a constant.
                    variant.media = new MediaQueryConfig(
                        MediaFeature.valueOf(media.get("feature").getAsString()),
                        media.has("value") && !media.get("value").isJsonNull() ? media.get("value").getAsString() : "");
                }
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid style variant: " + e.getMessage(), e);
            }
            // A variant holding only a pseudo or a media query still gets an empty declaration
            // block, so later code can add to style without a null check.
            if (variant.style == null && variant.animation == null) {
                variant.style = new StyleDeclarations();
            }
            return variant;
        }
    }
}
