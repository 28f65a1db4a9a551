// Stand-in for the host platform's com.garvozo.ignition.designer.UndoManager (not in the repository).
package com.garvozo.ignition.designer;

public interface UndoManager {
    public interface UndoAction {
    }
}
