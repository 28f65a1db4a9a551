/*
 * Undoes and redoes a reordering of a container's children. Each direction sends the previous or
 * the new index list for the container path to the editor's JavaJsBridge, not to the design
 * adapter used by the property-level actions. Both lists come unchanged from ReorderChildrenInfo,
 * so each direction restores a recorded ordering instead of computing a permutation. The editor is
 * captured from the receiver at construction.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.messages.ChildrenIndexesChange;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

import java.util.List;

public class UndoReorderChildren implements UndoAction {
    public static final String KEY = "undo-reorder-children";
    public static final UndoActionFactory<ReorderChildrenInfo> FACTORY =
        new UndoActionFactory<>(ReorderChildrenInfo.class) {
            @Override
            UndoAction createUndoAction(UndoActionReceiver receiver, ReorderChildrenInfo info) {
                return new UndoReorderChildren(receiver, info);
            }
        };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private final String path;
    private final List<Integer> previousChildrenIndexes;
    private final List<Integer> newChildrenIndexes;


    public UndoReorderChildren(UndoActionReceiver receiver, ReorderChildrenInfo info) {
        this.receiver = receiver;
        this.editor = receiver.getEditor();
        this.path = info.path;
        this.previousChildrenIndexes = info.previousChildrenIndexes;
        this.newChildrenIndexes = info.newChildrenIndexes;
    }

    @Override
    public String getDescription() {
        return "Reorder Children";
    }

    @Override
    public boolean undo() {
        // The list is passed without any check against the children currently under path.
        editor.getBridge().setChildrenIndexes(new ChildrenIndexesChange(path, previousChildrenIndexes));
        return true;
    }

    @Override
    public boolean execute() {
        editor.getBridge().setChildrenIndexes(new ChildrenIndexesChange(path, newChildrenIndexes));
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /**
     * Holds the container path plus the child ordering before and after the move; these fields are
     * set outside this class.
     */
    public static class ReorderChildrenInfo {
        String path;
        List<Integer> previousChildrenIndexes;
        List<Integer> newChildrenIndexes;
    }
}
