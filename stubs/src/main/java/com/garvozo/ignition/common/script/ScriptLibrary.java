// Stand-in for the host platform's com.garvozo.ignition.common.script.ScriptLibrary (not in the repository).
package com.garvozo.ignition.common.script;

import com.garvozo.ignition.common.project.resource.ResourceType;

/** The project's single, older-style script library resource. */
public class ScriptLibrary {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "script-app");
}
