/*
 * Per-property settings (binding, persistence, parameter direction, change script and access) are
 * stored as nullable fields where null stands for the default. The getters turn null into the
 * effective value, and the setters store the default as null. Only non-default choices therefore
 * show up in the fields and, through StandardGsonAdapter, in the JSON. RuntimeGsonAdapter reuses
 * that output and strips the change script.
 */
package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.perspective.common.property.PropertyAccess;

import java.lang.reflect.Type;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PropertyConfig {

    @Nullable
    public BindingConfig binding;

    @Nullable
    public Boolean persistent;

    @Nullable
    public ParamType paramDirection;

    @Nullable
    public PropertyChangeScriptConfig onChange;

    @Nullable
    public PropertyAccess access;

    public boolean isPersistent() {
        // Unset persistence is derived: the property is persistent unless it has an enabled
        // binding.
        if (persistent == null) {
            return !hasEnabledBinding();
        }
        return persistent;
    }

    public void setPersistent(boolean b) {
        // True is stored as null, so the result then follows the binding rule above; for example,
        // with an enabled binding, isPersistent returns false after setPersistent(true).
        if (b) {
            persistent = null;
        } else {
            persistent = false;
        }
    }

    public PropertyAccess getAccess() {
        if (access == null) {
            return PropertyAccess.PUBLIC;
        }
        return access;
    }

    public void setAccess(PropertyAccess access) {
        // PUBLIC is stored as null to match getAccess; assigning PUBLIC directly to the field
        // would make equals treat it as different from an unset one.
        if (access == PropertyAccess.PUBLIC) {
            this.access = null;
        } else {
            this.access = access;
        }
    }

    public boolean hasEnabledPropertyChangeScript() {
        return onChange != null && onChange.isEnabled();
    }

    public boolean hasPropertyChangeScript() {
        return onChange != null;
    }

    public boolean hasEnabledBinding() {
        // Same null-safe pattern; a disabled binding leaves the property persistent by default.
        return binding != null && binding.isEnabled();
    }

    public static class StandardGsonAdapter implements JsonSerializer<PropertyConfig> {
        @Override
        public JsonElement serialize(PropertyConfig src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject obj = new JsonObject();
            if (src.binding != null) obj.add("binding", context.serialize(src.binding));
            if (src.persistent != null) obj.addProperty("persistent", src.persistent);
            if (src.paramDirection != null) obj.add("paramDirection", context.serialize(src.paramDirection));
            if (src.onChange != null) obj.add("onChange", context.serialize(src.onChange));
            // Access is written by enum name and persistence as a raw boolean; the other fields go
            // through the context.
            if (src.access != null) obj.addProperty("access", src.access.name());

            return obj;
        }
    }

    /**
     * Does not include {@link #onChange} scripts.
     */
    public static class RuntimeGsonAdapter extends StandardGsonAdapter {
        @Override
        public JsonElement serialize(PropertyConfig src, Type typeOfSrc, JsonSerializationContext context) {
            // Relies on the parent always returning a JsonObject, which it does.
            JsonObject obj = super.serialize(src, typeOfSrc, context).getAsJsonObject();
            obj.remove("onChange");
            return obj;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PropertyConfig that = (PropertyConfig) o;
        return new EqualsBuilder()
                .append(binding, that.binding)
                .append(persistent, that.persistent)
                .append(paramDirection, that.paramDirection)
                .append(onChange, that.onChange)
                .append(access, that.access)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(binding, persistent, paramDirection, onChange, access);
    }
    
}
