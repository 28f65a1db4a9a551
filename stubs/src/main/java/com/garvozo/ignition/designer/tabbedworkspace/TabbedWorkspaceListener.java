// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

public interface TabbedWorkspaceListener {
}
