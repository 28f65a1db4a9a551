/*
 * Holds one binding's settings: a type, an optional config object, an optional array of transform
 * objects and three on/off flags. Each flag is stored as null when it has its default value, so
 * the serializer can omit it, and a binding left at its defaults is written as its type plus any
 * config and transforms. StandardGsonAdapter writes the full form, while RuntimeGsonAdapter
 * overrides its two hooks to leave config and transforms out.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class BindingConfig {
    public String type;
    public JsonObject config;
    /**
     * Through setEnabled this holds only null (enabled, the default) or false.
     */
    private Boolean enabled = null;
    /**
     * Through setOverlayOptOut this holds only true or null (not opted out, the default).
     */
    private Boolean overlayOptOut = null;
    public JsonObject[] transforms;
    /**
     * Public, so unlike the two private flags it can be assigned any value directly; the accessor
     * treats every value except false as enabled.
     */
    public Boolean previewEnabled = null;

    public BindingConfig() {
    }

    /**
     * Makes an independent copy: config and each transform object are deep-copied, so edits to the
     * JSON of one instance do not show in the other, while the Boolean flags are immutable and can
     * be shared.
     */
    public BindingConfig(BindingConfig copy) {
        type = copy.type;
        config = copy.config == null ? null : copy.config.deepCopy();
        enabled = copy.enabled;
        overlayOptOut = copy.overlayOptOut;
        if (copy.transforms != null) {
            int txCount = copy.transforms.length;
            transforms = new JsonObject[txCount];

            for (int i = 0; i < txCount; i++) {
                transforms[i] = copy.transforms[i].deepCopy();
            }
        }
        previewEnabled = copy.previewEnabled;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BindingConfig{");
        sb.append("type='").append(type).append('\'');
        sb.append(", config=").append(config);
        sb.append('}');
        return sb.toString();
    }

    /**
     * @return false when the binding has been explicitly disabled by the user.
     */
    public boolean isEnabled() {
        // Null and true both count as enabled, so only an explicit false disables the binding.
        return !Boolean.FALSE.equals(enabled);
    }

    public void setEnabled(boolean b) {
        // For example, setEnabled(true) stores null, so no "enabled" key is written, while
        // setEnabled(false) stores false, which is written as "enabled": false.
        enabled = b ? null : false;
    }

    /**
     * @return true when custom bindings should not apply to this binding.
     */
    public boolean isOverlayOptOut() {
        return Boolean.TRUE.equals(overlayOptOut);
    }

    public void setOverlayOptOut(boolean b) {
        overlayOptOut = b ? true : null;
    }

    /**
     * @return false when the binding has been explicitly disabled by the user from running in preview mode.
     */
    public boolean isPreviewEnabled() {
        return !Boolean.FALSE.equals(previewEnabled);
    }

    public void setPreviewEnabled(boolean b) {
        previewEnabled = b ? null : false;
    }

    public static class StandardGsonAdapter implements JsonSerializer<BindingConfig> {

        @Override
        public JsonElement serialize(BindingConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            obj.addProperty("type", src.type);
            // Flags at their defaults are null and skipped, which keeps the output minimal.
            if (src.enabled != null) {
                obj.addProperty("enabled", src.enabled);
            }
            if (src.overlayOptOut != null) {
                obj.addProperty("overlayOptOut", src.overlayOptOut);
            }
            if (src.previewEnabled != null) {
                obj.addProperty("previewEnabled", src.previewEnabled);
            }
            serializeConfig(src, obj);
            serializeTransforms(src, context, obj);

            return obj;
        }

        protected void serializeTransforms(BindingConfig src, JsonSerializationContext context, JsonObject obj) {
            // A null or zero-length array produces no "transforms" key.
            if (src.transforms != null && src.transforms.length > 0) {
                obj.add("transforms", context.serialize(src.transforms));
            }
        }

        protected void serializeConfig(BindingConfig src, JsonObject obj) {
            if (src.config != null) {
                obj.add("config", src.config);
            }
        }
    }

    /**
     * Both hooks are overridden with empty bodies, so the runtime output holds only the type and
     * any non-default flags.
     */
    public static class RuntimeGsonAdapter extends StandardGsonAdapter {

        @Override
        protected void serializeTransforms(BindingConfig src, JsonSerializationContext context, JsonObject obj) {
        }

        @Override
        protected void serializeConfig(BindingConfig src, JsonObject obj) {
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BindingConfig that = (BindingConfig) o;

        // EqualsBuilder compares the transforms arrays element by element rather than by
        // reference, which matches the Arrays.hashCode used in hashCode.
        return new EqualsBuilder()
            .append(type, that.type)
            .append(config, that.config)
            .append(enabled, that.enabled)
            .append(overlayOptOut, that.overlayOptOut)
            .append(transforms, that.transforms)
            .append(previewEnabled, that.previewEnabled)
            .isEquals();
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(type, config, enabled, overlayOptOut, previewEnabled);
        result = 31 * result + Arrays.hashCode(transforms);
        return result;
    }
}
