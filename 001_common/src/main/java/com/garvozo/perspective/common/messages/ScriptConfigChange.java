/*
 * Message that replaces the script configuration of the component at the given path, under
 * "alter-component-scripts".
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.perspective.common.config.ScriptConfig;

public class ScriptConfigChange {
    public static final String PROTOCOL = "alter-component-scripts";

    public String componentPath;
    public ScriptConfig scriptConfig;

    public ScriptConfigChange(String componentPath, ScriptConfig scriptConfig) {
        this.componentPath = componentPath;
        this.scriptConfig = scriptConfig;
    }
}
