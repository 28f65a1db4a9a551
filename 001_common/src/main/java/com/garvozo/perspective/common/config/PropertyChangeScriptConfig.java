/*
 * Holds a property-change script and its enabled flag, where a missing flag means enabled; the
 * constants are fixed names exposed to callers and not used within this class.
 */
package com.garvozo.perspective.common.config;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class PropertyChangeScriptConfig {

    public static final String FUNCTION_NAME = "valueChanged";
    public static final String PREVIOUS_ARG = "previousValue";
    public static final String CURRENT_ARG = "currentValue";
    public static final String ORIGIN_ARG = "origin";
    public static final String MISSED_EVENTS_ARG = "missedEvents";

    @Nullable
    public String script;

    @Nullable
    public Boolean enabled;

    public boolean isEnabled() {
        // Only an explicit FALSE disables; null and TRUE both count as enabled.
        return !Boolean.FALSE.equals(enabled);
    }

    public void setEnabled(boolean enabled) {
        // Stores null rather than TRUE so that an enabled config equals one that was never
        // toggled, since equals compares the raw field.
        this.enabled = enabled ? null : Boolean.FALSE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        PropertyChangeScriptConfig that = (PropertyChangeScriptConfig) o;
        return new EqualsBuilder()
                .append(script, that.script)
                .append(enabled, that.enabled)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(script, enabled);
    }

}
