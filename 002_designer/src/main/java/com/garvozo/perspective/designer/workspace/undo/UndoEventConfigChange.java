/*
 * Records a change to component event configuration as an undoable action. It holds two prepared
 * changes: undo applies the old one and redo the new one through the design adapter.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

public class UndoEventConfigChange implements UndoManager.UndoAction {

    public static final String KEY = "undo-alter-events";
    public static final UndoActionFactory<UndoEventConfigInfo> FACTORY = new UndoActionFactory<UndoEventConfigInfo>(UndoEventConfigInfo.class) {
        @Override
        UndoManager.UndoAction createUndoAction(UndoActionReceiver sender, UndoEventConfigInfo info) {
            return new UndoEventConfigChange(sender, info);
        }
    };

    private final UndoActionReceiver receiver;
    private final DesignAdapter adapter;
    private final UndoEventConfigInfo info;

    public UndoEventConfigChange(UndoActionReceiver receiver, UndoEventConfigInfo info) {
        this.receiver = receiver;
        this.adapter = receiver.getEditor().getAdapter();
        this.info = info;
    }

    public String getDescription() {
        return "Change Action Config";
    }

    public boolean undo() {
        // Suppresses the next notice with this key, so the event-config change made here does not
        // add a fresh undo entry if it comes back as a notice.
        receiver.suppressNext(KEY);
        adapter.alterEventConfig(info.undo);
        return true;
    }

    public boolean execute() {
        receiver.suppressNext(KEY);
        adapter.alterEventConfig(info.redo);
        return true;
    }

    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /**
     * receive fills both fields by name when it parses the notice JSON with Gson.
     */
    public static class UndoEventConfigInfo {
        public EventConfigChange undo;
        public EventConfigChange redo;
    }
}
