/*
 * Holds one animation's timing options and keyframes and turns them into CSS. toCss writes the
 * animation declarations and keyframesToCss writes the matching @keyframes rule; both take the
 * keyframes name, and the caller must pass the same name to both for them to match. GsonAdapter
 * converts the object to and from JSON. Keyframe styles are written with React keys.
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
import java.util.Map;

/**
 * A CSS animation of a style class variant: its timing options and its keyframes.
 */
public class AnimationConfig {

    /**
     * The timing strings go into the CSS exactly as given, without checks.
     */
    public String duration = "1s";
    public String delay = "0s";
    public String iterationCount = "1";
    public String timingFunction = "ease";
    /**
     * May be set to null; toCss then writes normal, and the serializer omits the member.
     */
    public AnimationDirection direction = AnimationDirection.normal;
    public AnimationFillMode fillMode = AnimationFillMode.none;
    public KeyFramesConfig keyframes = new KeyFramesConfig();

    /**
     * The animation-* declarations that run the named keyframes.
     */
    public String toCss(String keyframesName) {
        // With default values and name "n" this gives "animation-name: n; animation-duration: 1s;
        // animation-delay: 0s; animation-iteration-count: 1; animation-timing-function: ease;
        // animation-direction: normal; animation-fill-mode: none;".
        return String.format(
            "animation-name: %s; animation-duration: %s; animation-delay: %s; animation-iteration-count: %s; "
                + "animation-timing-function: %s; animation-direction: %s; animation-fill-mode: %s;",
            keyframesName, duration, delay, iterationCount, timingFunction,
            direction == null ? AnimationDirection.normal.getCss() : direction.getCss(),
            fillMode == null ? AnimationFillMode.none.getCss() : fillMode.getCss());
    }

    /**
     * The @keyframes rule under the given name, one block per stop.
     */
    public String keyframesToCss(String keyframesName) {
        StringBuilder sb = new StringBuilder("@keyframes ").append(keyframesName).append(" {");
        // The keyframes map is sorted, so stops come out in ascending percent, e.g. "@keyframes n
        // { 0% {...} 100% {...} }"; a null style gives an empty block.
        keyframes.forEach((percent, style) ->
            sb.append(' ').append(percent).append("% {").append(style == null ? "" : style.toCss()).append('}'));
        return sb.append(" }").toString();
    }

    /**
     * {"duration": ..., "delay": ..., "iterationCount": ..., "timingFunction": ..., "direction":
     * ..., "fillMode": ..., "keyframes": {"0": {style}, "100": {style}}}; keyframe styles use
     * React keys.
     */
    public static class GsonAdapter implements JsonSerializer<AnimationConfig>, JsonDeserializer<AnimationConfig> {

        @Override
        public JsonElement serialize(AnimationConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("duration", src.duration);
            json.addProperty("delay", src.delay);
            json.addProperty("iterationCount", src.iterationCount);
            json.addProperty("timingFunction", src.timingFunction);
            if (src.direction != null) {
                json.addProperty("direction", src.direction.name());
            }
            if (src.fillMode != null) {
                json.addProperty("fillMode", src.fillMode.name());
            }
            JsonObject keyframes = new JsonObject();
            if (src.keyframes != null) {
                // JSON member names are strings, so each percent is written as its decimal text;
                // the deserializer parses it back with Integer.parseInt.
                src.keyframes.forEach((percent, style) -> keyframes.add(String.valueOf(percent),
                    style == null ? new JsonObject() : style.asJsonObject(KeyStyle.REACT, true)));
            }
            json.add("keyframes", keyframes);
            return json;
        }

        @Override
        public AnimationConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
            JsonObject object = json.getAsJsonObject();
            AnimationConfig animation = new AnimationConfig();
            // A missing or JSON-null member keeps the default already in the new object.
            animation.duration = readString(object, "duration", animation.duration);
            animation.delay = readString(object, "delay", animation.delay);
            animation.iterationCount = readString(object, "iterationCount", animation.iterationCount);
            animation.timingFunction = readString(object, "timingFunction", animation.timingFunction);
            // Unknown enum names, non-numeric keyframe keys and non-object styles all throw
            // runtime exceptions; they are rethrown as JsonParseException so Gson callers handle
            // one type.
            try {
                if (object.has("direction")) {
                    // Expects the constant name, e.g. "alternateReverse" rather than the CSS
                    // "alternate-reverse", as serialize writes it.
                    animation.direction = AnimationDirection.valueOf(object.get("direction").getAsString());
                }
                if (object.has("fillMode")) {
                    animation.fillMode = AnimationFillMode.valueOf(object.get("fillMode").getAsString());
                }
                if (object.has("keyframes")) {
                    for (Map.Entry<String, JsonElement> e : object.getAsJsonObject("keyframes").entrySet()) {
                        // Keys such as "5" and "05" both parse to 5, so the entry read later
                        // replaces the earlier one.
                        animation.keyframes.put(Integer.parseInt(e.getKey()),
                            new StyleDeclarations(e.getValue().getAsJsonObject(), KeyStyle.REACT));
                    }
                }
            } catch (RuntimeException e) {
                throw new JsonParseException("Invalid animation: " + e.getMessage(), e);
            }
            return animation;
        }

        private static String readString(JsonObject object, String key, String fallback) {
            JsonElement e = object.get(key);
            return e == null || e.isJsonNull() ? fallback : e.getAsString();
        }
    }
}
