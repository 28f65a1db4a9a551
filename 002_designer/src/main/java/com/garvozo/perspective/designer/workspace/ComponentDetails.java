/*
 * Plain data holder for one component's state: its path and type, the JSON object of each property
 * scope, and its property, event and script configs. Tree nodes read a scope's object through
 * getScope.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.config.ScriptConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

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
     * These two fields are private and readable only through their getters, and nothing in this
     * class assigns them.
     */
    @SuppressWarnings("unused")
    private JsonObject designerState;

    @SuppressWarnings("unused")
    private JsonObject unencodedProps;

    public JsonObject getDesignerState() {
        return designerState;
    }

    public JsonObject getUnencodedProps() {
        return unencodedProps;
    }

    @Nullable
    public JsonObject getScope(@Nonnull PropertyType scope) {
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
