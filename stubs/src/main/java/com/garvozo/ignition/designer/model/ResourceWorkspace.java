// Stand-in for the host platform's com.garvozo.ignition.designer.model.ResourceWorkspace (not in the repository).
package com.garvozo.ignition.designer.model;

import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.jidesoft.action.CommandBar;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

/** A workspace a module registers with the designer: its editing area, frames, toolbars and edit actions. */
public interface ResourceWorkspace {
    String getKey();

    JComponent getWorkspace();

    default Collection<ResourceWorkspaceFrame> getFrames() {
        return Collections.emptyList();
    }

    /** The workspace's additions to the designer's menu bar; null for none. */
    default MenuBarMerge getMenu() {
        return null;
    }

    default List<CommandBar> getToolbars() {
        return Collections.emptyList();
    }

    default EditActionHandler getEditActionHandler() {
        return null;
    }

    default void onActivation() {
    }

    default void onDeactivation() {
    }

    /**
     * True when the resource can be opened for editing: the project holds it.
     */
    static boolean shouldOpen(ResourcePath path, DesignerContext context) {
        return path != null && context != null && context.getProject() != null
            && context.getProject().getResource(path).isPresent();
    }
}
