/*
 * Pairs two description strings, one for undoing and one for executing an action, in final fields
 * with no null checks.
 */
package com.garvozo.perspective.designer.workspace.events;

public final class DrawingUndoDescriptionEvent {
    public final String undoDescription;
    public final String executeDescription;

    public DrawingUndoDescriptionEvent(String undoDescription, String executeDescription) {
        this.undoDescription = undoDescription;
        this.executeDescription = executeDescription;
    }
}
