/*
 * Undoes and redoes a script-configuration change by handing the stored before or after
 * ScriptConfigChange to the editor adapter's alterScriptConfig. In each direction it first calls
 * suppressNext on the receiver with this class's own KEY. The description is a fixed label.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

public class UndoScriptConfigChange implements UndoAction {
    public static final String KEY = "undo-alter-scripts";
    public static final UndoActionFactory<UndoScriptConfigInfo> FACTORY =
        new UndoActionFactory<>(UndoScriptConfigInfo.class) {
            @Override
            UndoAction createUndoAction(UndoActionReceiver receiver, UndoScriptConfigInfo info) {
                return new UndoScriptConfigChange(receiver, info);
            }
        };

    private final UndoActionReceiver receiver;
    private final DesignAdapter adapter;
    private final UndoScriptConfigInfo info;


    public UndoScriptConfigChange(UndoActionReceiver receiver, UndoScriptConfigInfo info) {
        this.receiver = receiver;
        this.adapter = receiver.getEditor().getAdapter();
        this.info = info;
    }

    @Override
    public String getDescription() {
        return "Change Script Config";
    }

    @Override
    public boolean undo() {
        // suppressNext is called before alterScriptConfig in both undo and execute. Keep this
        // order, so the suppression for KEY is already registered when the script change is
        // applied.
        receiver.suppressNext(KEY);
        adapter.alterScriptConfig(info.undo);
        return true;
    }

    @Override
    public boolean execute() {
        receiver.suppressNext(KEY);
        adapter.alterScriptConfig(info.redo);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    public static class UndoScriptConfigInfo {
        public ScriptConfigChange undo;
        public ScriptConfigChange redo;
    }
}
