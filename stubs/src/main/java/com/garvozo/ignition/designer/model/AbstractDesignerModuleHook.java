// Stand-in for the host platform's com.garvozo.ignition.designer.model.AbstractDesignerModuleHook (not in the repository).
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

/** The base of a module's designer hook; the designer calls these through a module's life. */
public abstract class AbstractDesignerModuleHook {

    public void startup(DesignerContext context, LicenseState activationState) throws Exception {
    }

    public void shutdown() {
    }

    /** The module's additions to the designer's menu bar, merged in after startup; null for none. */
    public com.garvozo.ignition.designer.model.menu.MenuBarMerge getModuleMenu() {
        return null;
    }

    public void notifyProjectSaveStart(SaveContext save) {
    }

    public void notifyProjectSaveDone() {
    }

    /** The bundle key of the category a resource is listed under; null lets the designer decide. */
    public String getResourceCategoryKey(ProjectResourceId id) {
        return null;
    }

    /** The name a resource is shown under; by default its own name. */
    public String getResourceDisplayName(ProjectResourceId id) {
        return id.getResourcePath().getName();
    }
}
