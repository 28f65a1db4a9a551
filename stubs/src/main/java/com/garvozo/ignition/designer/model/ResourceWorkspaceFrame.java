// Stand-in for the host platform's com.garvozo.ignition.designer.model.ResourceWorkspaceFrame (not in the repository).
package com.garvozo.ignition.designer.model;

public interface ResourceWorkspaceFrame {
}
