package com.garvozo.perspective.common.config;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Represents an action attached to an event, which can be enabled/disabled, prevented from propagating, and prevented from executing
 * its default behavior.
 */
public class ActionConfig {
    /**
     * A reserved ID for "inline" scripts. These are scripts attached to an event.
     */
    public static final String SCRIPT_ACTION_ID = "script";

    /**
     * Single-letter names keep the serialized "scope" value short; it is written with name(), so
     * renaming a constant changes the JSON.
     */
    public enum ActionScope {
        /**
         * Action should be run by the gateway.
         */
        G,
        /**
         * Action should be run by the client.
         */
        C
    }

    public final ActionScope scope;

    /**
     * Identifies the type of the action - at runtime, this is used to identify the specific action handler that will
     * handle the action and its associated config.
     */
    public final String type;

    /**
     * The actual configuration of the action - a serializable {@link JsonObject}.
     */
    public final JsonObject config;

    /**
     * Set to null as to not inflate the size of the serialized json if the value is true (the default).
     */
    @Nullable
    public final Boolean enabled;

    /**
     * Set to null as to not inflate the size of the serialized json if the value is false (the default).
     */
    @Nullable
    public final Boolean stopPropagation;

    /**
     * Set to null as to not inflate the size of the serialized json if the value is false (the default).
     */
    @Nullable
    public final Boolean preventDefault;


    /**
     * The permission policy applied to this action; when null, the default policy is used.
     */
    @Nullable
    public final PermissionsConfig permissions;

    public ActionConfig(ActionScope scope,
                        String type,
                        boolean enabled,
                        boolean stopPropagation,
                        boolean preventDefault,
                        JsonObject config,
                        PermissionsConfig permissions) {
        this.scope = scope;
        this.type = type;
        // Stored as tri-state: only the non-default value is kept, so enabled=true becomes null
        // and stopPropagation=false becomes null. equals compares these stored forms, which is
        // consistent because the constructor always normalizes.
        this.enabled = enabled ? null : false;
        this.stopPropagation = stopPropagation ? true : null;
        this.preventDefault = preventDefault ? true : null;
        this.config = config;
        this.permissions = permissions;
    }

    public boolean isEnabled() {
        // Null means the default of enabled; only an explicit false disables.
        return !Boolean.FALSE.equals(enabled);
    }

    public boolean isPropagationStopped() {
        return Boolean.TRUE.equals(stopPropagation);
    }

    public boolean isDefaultPrevented() {
        return Boolean.TRUE.equals(preventDefault);
    }

    /**
     * The permission policy that should be applied to this action; it will determine whether or not 'action' is
     * allowed to run on the client when the event is triggered.
     *
     * @return the permissions policy; it is guaranteed to be non-null.
     */
    @Nonnull
    public PermissionsConfig getPermissions() {
        // Callers never see null; a missing policy falls back to PermissionsConfig.DEFAULT.
        return (permissions != null) ? permissions : PermissionsConfig.DEFAULT;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ActionConfig that = (ActionConfig) o;
        return scope == that.scope &&
            Objects.equals(type, that.type) &&
            Objects.equals(config, that.config) &&
            Objects.equals(enabled, that.enabled) &&
            Objects.equals(stopPropagation, that.stopPropagation) &&
            Objects.equals(preventDefault, that.preventDefault) &&
            Objects.equals(permissions, that.permissions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(scope, type, config, enabled, stopPropagation, preventDefault, permissions);
    }

    public static class StandardGsonAdapter implements JsonSerializer<ActionConfig> {
        @Override
        public JsonElement serialize(ActionConfig actionConfig, Type type, JsonSerializationContext serializationContext) {
            // Only non-default flags are written, keeping serialized actions small; readers must
            // treat a missing flag as its default.
            JsonObject obj = new JsonObject();
            obj.addProperty("type", actionConfig.type);
            obj.addProperty("scope", actionConfig.scope.name());
            serializeConfig(actionConfig, obj);
            if (!actionConfig.isEnabled()) {
                obj.addProperty("enabled", false);
            }
            if (actionConfig.isDefaultPrevented()) {
                obj.addProperty("preventDefault", true);
            }
            if (actionConfig.isPropagationStopped()) {
                obj.addProperty("stopPropagation", true);
            }

            // A policy equal to DEFAULT is omitted just like a null one, so both read back
            // identically.
            if (actionConfig.permissions != null && !PermissionsConfig.DEFAULT.equals(actionConfig.permissions)) {
                obj.add("permissions", serializationContext.serialize(actionConfig.permissions));
            }

            return obj;
        }

        /**
         * Hook so subclasses can decide whether the action's config is sent.
         */
        protected void serializeConfig(ActionConfig actionConfig, JsonObject obj) {
            if (actionConfig.config != null) {
                obj.add("config", actionConfig.config);
            }
        }

    }

    /**
     * Gateway-scoped actions drop their config, since only the client needs the config of actions
     * it runs itself.
     */
    public static class RuntimeGsonAdapter extends StandardGsonAdapter {

        @Override
        protected void serializeConfig(ActionConfig actionConfig, JsonObject obj) {
            // only client-scoped actions carry their config at runtime
            if (actionConfig.scope == ActionScope.C) {
                super.serializeConfig(actionConfig, obj);
            }
        }
    }
}
