/*
 * Holds a named script with an enabled flag, defaulting to disabled, and defines equality and
 * hashing over all three fields.
 */
package com.garvozo.perspective.common.config;

import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class ExtensionFunctionConfig {
    public String name;
    public String script;
    public boolean enabled = false;

    /**
     * Package-private no-argument constructor leaving name and script null and enabled false.
     */
    @SuppressWarnings("unused")
    ExtensionFunctionConfig() {}

    public ExtensionFunctionConfig(String name, String script, boolean enabled) {
        this.name = name;
        this.script = script;
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is used, so a subclass instance with matching fields compares equal; null
        // fields compare equal to null.
        if (obj instanceof ExtensionFunctionConfig) {
            ExtensionFunctionConfig that = (ExtensionFunctionConfig) obj;
            return new EqualsBuilder()
                    .append(this.name, that.name)
                    .append(this.script, that.script)
                    .append(this.enabled, that.enabled)
                    .build();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.name, this.script, this.enabled);
    }
}
