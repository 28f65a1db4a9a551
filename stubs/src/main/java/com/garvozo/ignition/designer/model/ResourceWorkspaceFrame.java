// Stand-in for the host platform's com.garvozo.ignition.designer.model.ResourceWorkspaceFrame (not in the repository).
package com.garvozo.ignition.designer.model;

/** A docking frame that a resource workspace shows alongside its editors. */
public interface ResourceWorkspaceFrame {

    /** Whether the frame shows when the workspace first opens. */
    default boolean isInitiallyVisible() {
        return false;
    }
}
