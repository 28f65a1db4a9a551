// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ProjectScriptManager (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.script.ScriptManager;

/**
 * The script manager of one project, which also runs the project's legacy app scripts library.
 */
public class ProjectScriptManager extends ScriptManager {

    private volatile Object legacyAppLibrary;

    public ProjectScriptManager() {
    }

    /** A manager with the same script modules as the given one, and no project library yet. */
    public ProjectScriptManager(ScriptManager other) {
        super(other);
    }

    public void installLegacyAppLibrary(Resource legacyAppScripts) {
        this.legacyAppLibrary = legacyAppScripts;
    }

    public void installLegacyAppLibrary(ProjectResource legacyAppScripts) {
        this.legacyAppLibrary = legacyAppScripts;
    }
}
