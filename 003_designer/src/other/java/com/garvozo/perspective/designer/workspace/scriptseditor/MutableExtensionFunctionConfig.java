/*
 * Wraps one named extension function's enabled flag and script as editable state that fires change
 * events. getConfig turns that state back into an ExtensionFunctionConfig, building a new one on
 * each call.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.config.ExtensionFunctionConfig;

import org.jspecify.annotations.Nullable;

class MutableExtensionFunctionConfig extends AbstractChangeable {
    private final String name;
    private boolean enabled;
    private String script;
    private boolean changed = false;

    public MutableExtensionFunctionConfig(String name, @Nullable ExtensionFunctionConfig config) {
        this.name = name;
        // A null config starts with no script and with the function disabled.
        script = config == null ? null : config.script;
        enabled = config != null && config.enabled;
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

    public boolean isConfigured(ExtensionFunctionDescriptor descriptor) {
        // Returns true when the function is enabled or its script differs from the descriptor's
        // default. A disabled function that still holds the default script, or where both scripts
        // are null, counts as not configured.
        return enabled || !Objects.equal(script, descriptor.getDefaultImplementation());
    }

    public boolean isChanged() {
        return changed;
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            fireStateChanged();
        }
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        if (!Objects.equal(this.script, script)) {
            this.script = script;
            // A script edit sets changed directly and fires a single event, rather than going
            // through setChanged.
            changed = true;
            fireStateChanged();
        }
    }
}
