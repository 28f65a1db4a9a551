/*
 * Holds the editable enabled flag and script for one named extension function and fires a state
 * change when either changes; the name is fixed. A null saved config starts it disabled with a
 * null script.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;

import javax.annotation.Nullable;

class MutableExtensionFunctionConfig extends AbstractChangeable {
    private final String name;
    private boolean enabled;
    private String script;
    private boolean changed = false;

    public MutableExtensionFunctionConfig(String name, @Nullable ExtensionFunctionConfig config) {
        this.name = name;
        this.script = config == null ? null : config.script;
        this.enabled = config != null && config.enabled;
    }

    public ExtensionFunctionConfig getConfig() {
        return new ExtensionFunctionConfig(name, script, enabled);
    }

    public void setChanged(boolean changed) {
        if (this.changed != changed) {
            this.changed = changed;
            fireStateChanged();
        }
    }

    /**
     * A function counts as configured when it is enabled or its script differs from the default
     * implementation. For example, disabled with the default script gives false, and disabled with
     * an edited script gives true. The comparison is null-safe.
     */
    public boolean isConfigured(ExtensionFunctionDescriptor descriptor) {
        return enabled || !Objects.equal(script, descriptor.getDefaultImplementation());
    }

    public boolean isChanged() {
        return changed;
    }


    public String getName() {
        return name;
    }


    public boolean isEnabled() {return enabled;}

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;

            fireStateChanged();
        }
    }


    public String getScript() {
        return script;
    }

    /**
     * Only a script that differs marks the config changed and fires an event.
     */
    public void setScript(String script) {
        if (!Objects.equal(this.script, script)) {
            this.script = script;
            changed = true;
            fireStateChanged();
        }
    }
}
