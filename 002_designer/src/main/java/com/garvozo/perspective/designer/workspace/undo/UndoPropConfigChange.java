/*
 * Undoes and redoes a property-configuration change, such as a binding, change script, persistence
 * flag or parameter direction. Each direction passes the stored before or after
 * PropertyConfigChange to the editor adapter's alterPropertyConfig, with false as the second
 * argument. The undo label comes only from the redo change, by checking its fields in a fixed
 * priority order. The adapter is taken from the receiver's editor once, at construction, and is
 * reused for every undo and redo.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

public class UndoPropConfigChange implements UndoAction {
    public static final String KEY = "undo-alter-propconfig";
    public static final UndoActionFactory<UndoPropConfigInfo> FACTORY =
        new UndoActionFactory<>(UndoPropConfigInfo.class) {
            @Override
            UndoAction createUndoAction(UndoActionReceiver receiver, UndoPropConfigInfo info) {
                return new UndoPropConfigChange(receiver, info);
            }
        };

    private final UndoActionReceiver receiver;
    private final DesignAdapter adapter;
    private final UndoPropConfigInfo info;

    public UndoPropConfigChange(UndoActionReceiver receiver, UndoPropConfigInfo info) {
        this.receiver = receiver;
        this.adapter = receiver.getEditor().getAdapter();
        this.info = info;
    }

    @Override
    public String getDescription() {
        return describe(info.redo);
    }

    @Override
    public boolean undo() {
        adapter.alterPropertyConfig(info.undo, false);
        return true;
    }

    @Override
    public boolean execute() {
        adapter.alterPropertyConfig(info.redo, false);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /**
     * Returns the first case that matches, in this order: removed binding, changed binding,
     * removed script, changed script, persistence, then parameter direction. For example, a change
     * with removedBinding true and a non-null changedScript on key "text" gives Remove Binding on
     * "text", because the later checks are never reached. A change with none of these set falls
     * back to a generic label that omits the property key.
     */
    private String describe(PropertyConfigChange change) {
        if (change.removedBinding) {
            return String.format("Remove Binding on \"%s\"", change.propertyKey);
        } else if (change.changedBinding != null) {
            return String.format("Set Binding on \"%s\"", change.propertyKey);
        } else if (change.removedScript) {
            return String.format("Remove OnChange Script on \"%s\"", change.propertyKey);
        } else if (change.changedScript != null) {
            return String.format("Set OnChange Script on \"%s\"", change.propertyKey);
        } else if (change.persistent != null) {
            return String.format("Change Property Persistence on \"%s\"", change.propertyKey);
        } else if (change.parameterDirection != null) {
            return String.format("Change ParameterDirection on \"%s\"", change.propertyKey);
        } else {
            return "Alter Property Config";
        }
    }

    public static class UndoPropConfigInfo {
        public PropertyConfigChange undo;
        public PropertyConfigChange redo;
    }
}
