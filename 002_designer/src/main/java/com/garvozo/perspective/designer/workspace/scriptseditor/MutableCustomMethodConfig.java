/*
 * Holds editable copies of a custom method's name, parameter list and script, and fires a state
 * change to listeners when any of them changes. Each setter uses a null-safe equality check, so an
 * equal value fires nothing and leaves the changed flag alone, while a real change sets the flag
 * and fires. getConfig builds a new CustomMethodConfig from the current values on each call.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.google.common.base.Objects;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.perspective.common.config.CustomMethodConfig;

import java.util.List;

class MutableCustomMethodConfig extends AbstractChangeable {
    private String name;
    private List<String> params;
    private String script;
    private boolean changed = false;

    public MutableCustomMethodConfig(CustomMethodConfig config) {
        this.name = config.name;
        this.params = config.params;
        this.script = config.script;
    }

    public CustomMethodConfig getConfig() {
        return new CustomMethodConfig(name, params, script);
    }

    /**
     * Fires only when the flag actually flips, so setting it to its current value sends no event.
     */
    public void setChanged(boolean changed) {
        if (this.changed != changed) {
            this.changed = changed;
            fireStateChanged();
        }
    }

    public boolean isChanged() {
        return changed;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        if (!Objects.equal(this.name, name)) {
            this.name = name;
            changed = true;
            fireStateChanged();
        }
    }


    public List<String> getParams() {
        return params;
    }

    public void setParams(List<String> params) {
        if (!Objects.equal(this.params, params)) {
            this.params = params;
            changed = true;
            fireStateChanged();
        }
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        if (!Objects.equal(this.script, script)) {
            this.script = script;
            changed = true;
            fireStateChanged();
        }
    }
}
