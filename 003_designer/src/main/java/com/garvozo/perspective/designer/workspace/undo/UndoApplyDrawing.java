/*
 * Undo action that switches a drawing between two recorded states by passing one of two
 * ApplyDrawingChange messages to the design adapter. Undo applies the stored undo change, execute
 * reapplies the execute change, and both always report success. Instances come from FACTORY, which
 * the receiver calls after deserializing the JSON info.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.common.messages.property.ApplyDrawingChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

public class UndoApplyDrawing implements UndoManager.UndoAction {
    private final DesignAdapter adapter;
    private final UndoApplyDrawingInfo info;
    private final String description;

    public static final String KEY = "undo-apply-drawing";
    /**
     * Built with UndoApplyDrawingInfo.class, the type the incoming JSON is parsed into before
     * createUndoAction is called.
     */
    public static final UndoActionFactory<UndoApplyDrawingInfo> FACTORY = new UndoActionFactory<UndoApplyDrawingInfo>(UndoApplyDrawingInfo.class) {
        @Override
        UndoManager.UndoAction createUndoAction(UndoActionReceiver receiver, UndoApplyDrawingInfo info) {
            return new UndoApplyDrawing(receiver.getEditor().getAdapter(), info);
        }
    };

    public UndoApplyDrawing(DesignAdapter adapter, UndoApplyDrawingInfo info) {
        this.adapter = adapter;
        this.info = info;
        // Reads info.execute at construction, so the info must already hold its execute change
        // when the action is created.
        this.description = String.format("Apply Drawing to \"%s\"", info.execute.componentIndexPath);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean undo() {
        adapter.applyDrawing(info.undo, false);
        return true;
    }

    @Override
    public boolean execute() {
        adapter.applyDrawing(info.execute, false);
        return true;
    }

    public boolean isGroupSequenceIndependent() {
        return true;
    }

    public static class UndoApplyDrawingInfo {
        ApplyDrawingChange execute;
        ApplyDrawingChange undo;
    }
}
