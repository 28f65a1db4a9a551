/*
 * Holds the details of one component, or of the view itself: its path, its type, a JSON object for
 * each property scope, and its property, event and script configs. getScope maps a PropertyType to
 * the matching scope object, returning null for a scope with no field here or a field never set.
 * The fields are public and mutable; ComponentSelection.updateConfigs replaces the three config
 * fields in place.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ScriptConfig;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ComponentDetails {

    public String path;
    public String componentType;
    public JsonObject props;
    public JsonObject meta;
    public JsonObject position;
    public JsonObject custom;
    public JsonObject params;
    public PropertyConfigCollection propConfig;
    public EventConfig eventConfig;
    public ScriptConfig scriptConfig;

    /**
     * These two fields have getters only, so no code shown here assigns them.
     */
    private JsonObject designerState;
    private JsonObject unencodedProps;

    public JsonObject getDesignerState() { return designerState; }

    public JsonObject getUnencodedProps() { return unencodedProps; }

    public @Nullable JsonObject getScope(@NonNull PropertyType scope) {
        switch (scope) {
            case props:
                return props;
            case meta:
                return meta;
            case position:
                return position;
            case custom:
                return custom;
            case params:
                return params;

            default:
                return null;
        }
    }

}
