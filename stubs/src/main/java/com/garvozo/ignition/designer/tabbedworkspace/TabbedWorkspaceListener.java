// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

/** Hears of editors opening, closing and being selected in a tabbed workspace. */
public interface TabbedWorkspaceListener {
    default void editorOpened(ResourceEditor<?> editor) {
    }

    default void editorWillClose(ResourceEditor<?> editor) {
    }

    default void editorClosed(ResourceEditor<?> editor) {
    }

    default void editorSelected(ResourceEditor<?> editor) {
    }
}
