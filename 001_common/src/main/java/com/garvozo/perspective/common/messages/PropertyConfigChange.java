/*
 * Describes changes to one property of one component: a new or removed binding, a new or removed
 * change script, and optional parameter direction, persistence and access settings. Callers start
 * from the constructor and chain the setters, each of which changes this object and returns it.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ParamType;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.property.PropertyAccess;

public class PropertyConfigChange {
    public static final String PROTOCOL = "alter-component-propconfig";

    public String componentPath;
    public PropertyKey propertyKey;

    public BindingConfig changedBinding;
    public boolean removedBinding;

    public PropertyChangeScriptConfig changedScript;
    public boolean removedScript;

    /**
     * Boxed or reference types, so null means "not changed" as opposed to a chosen value;
     * setPersistent boxes its argument.
     */
    public ParamType parameterDirection = null;
    public Boolean persistent = null;
    public PropertyAccess access = null;

    // Flag used to indicate that this property currently has no binding or change script, so will not affect the runtime.
    public boolean irrelevant;

    public PropertyConfigChange(String componentPath, PropertyKey property) {
        this.componentPath = componentPath;
        this.propertyKey = property;
    }

    /**
     * Repoints the change at a different component, for example after a move, while keeping the
     * other settings.
     */
    public PropertyConfigChange alterComponentPath(String path) {
        this.componentPath = path;

        return this;
    }

    public PropertyConfigChange alterPropertyChangeScript(PropertyChangeScriptConfig script) {
        this.changedScript = script;
        return this;
    }

    public PropertyConfigChange removedPropertyChangeScript() {
        this.removedScript = true;
        return this;
    }

    public PropertyConfigChange alterBinding(BindingConfig binding) {
        this.changedBinding = binding;
        return this;
    }

    /**
     * The removal flags are separate from the changed fields, so a caller can set both; the code
     * here does not reconcile them.
     */
    public PropertyConfigChange setRemovedBinding() {
        this.removedBinding = true;

        return this;
    }

    public PropertyConfigChange setParameterDirection(ParamType direction) {
        this.parameterDirection = direction;
        return this;
    }

    public PropertyConfigChange setPersistent(boolean persistent) {
        this.persistent = persistent;
        return this;
    }

    public PropertyConfigChange setAccess(PropertyAccess access) {
        this.access = access;

        return this;
    }
}
