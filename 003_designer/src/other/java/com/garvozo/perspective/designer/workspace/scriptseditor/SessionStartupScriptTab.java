/*
 * Script editor tab for the session startup script; it passes its own key to StartupScriptTab and
 * supplies SystemEventsConfig's startup function descriptor.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.workspace.StartupScriptTab;
import com.garvozo.perspective.common.config.SystemEventsConfig;

public class SessionStartupScriptTab extends StartupScriptTab {
    public SessionStartupScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath) {
        super(workspace, resourcePath, "perspective.SessionEvents.Startup");
    }

    /**
     * Returns a static constant, so every tab of this kind reports the same descriptor.
     */
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return SystemEventsConfig.STARTUP_DESCRIPTOR;
    }
}
