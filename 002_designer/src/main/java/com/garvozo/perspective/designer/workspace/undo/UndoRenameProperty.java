/*
 * Undoes and redoes a property rename by sending RenamePropertyChange messages through the
 * editor's design adapter. The constructor derives the inverse change once, so undo and redo send
 * fixed message objects instead of building them at call time.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.messages.property.RenamePropertyChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

public class UndoRenameProperty implements UndoAction {
    public static final String KEY = "undo-rename-property";
    public static final UndoActionFactory<RenamePropertyChange> FACTORY =
        new UndoActionFactory<>(RenamePropertyChange.class) {
            @Override
            UndoAction createUndoAction(UndoActionReceiver receiver, RenamePropertyChange info) {
                return new UndoRenameProperty(receiver.getEditor().getAdapter(), info);
            }
        };

    private final DesignAdapter adapter;
    private final String description;
    private final RenamePropertyChange change;
    private final RenamePropertyChange undo;

    public UndoRenameProperty(DesignAdapter adapter, RenamePropertyChange change) {
        this.adapter = adapter;
        // The label uses the names in the redo direction, for example Rename "a" to "b", and the
        // same text describes the undo.
        this.description = String.format("Rename \"%s\" to \"%s\"", change.oldName, change.newName);
        this.change = change;
        // The inverse keeps the same component paths, scope and parent path and swaps the two
        // names. Renaming "a" to "b" therefore yields an undo that renames "b" back to "a".
        this.undo = new RenamePropertyChange(
            change.componentIndexPaths,
            change.scope,
            change.pathToParent,
            change.newName,
            change.oldName
        );
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean undo() {
        adapter.renameProperty(undo, false);
        return true;
    }

    @Override
    public boolean execute() {
        adapter.renameProperty(change, false);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return true;
    }
}
