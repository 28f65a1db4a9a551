/*
 * Script editor tab for the session shutdown script; it passes its own key to ShutdownScriptTab
 * and supplies SystemEventsConfig's shutdown function descriptor.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.workspace.ShutdownScriptTab;
import com.garvozo.perspective.common.config.SystemEventsConfig;

public class SessionShutdownScriptTab extends ShutdownScriptTab {
    public SessionShutdownScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath) {
        super(workspace, resourcePath, "perspective.SessionEvents.Shutdown");
    }

    /**
     * Returns a static constant, so every tab of this kind reports the same descriptor.
     */
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return SystemEventsConfig.SHUTDOWN_DESCRIPTOR;
    }
}
