/*
 * Undoes and redoes the deletion of a property across one or more components. Redo replays the
 * stored RemovePropertyChange through the design adapter. Undo rebuilds the property from the
 * per-component previous values: it inserts the value back at its list index when the removed
 * entry had no name, and otherwise writes it at propertyPath. It then reapplies any saved
 * property-config changes. The Gson instance turns the previous JSON values back into the string
 * form that the change messages carry.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.messages.property.InsertPropertyChange;
import com.garvozo.perspective.common.messages.property.RemovePropertyChange;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.util.List;

public class UndoRemoveProperty implements UndoAction {
    public static final String KEY = "undo-remove-property";
    public static final UndoActionFactory<RemoveInfo> FACTORY =
        new UndoActionFactory<>(RemoveInfo.class) {
            @Override
            UndoAction createUndoAction(UndoActionReceiver receiver, RemoveInfo info) {
                return new UndoRemoveProperty(receiver.getEditor().getAdapter(), info);
            }
        };

    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    private final DesignAdapter adapter;
    private final String description;
    private final RemovePropertyChange change;
    private final List<UndoWriteProperty.PreviousValue> undo;
    private final List<PropertyConfigChange> undoPropConfig;
    private final String propertyPath;

    public UndoRemoveProperty(DesignAdapter adapter, RemoveInfo info) {
        this.adapter = adapter;
        // An unnamed change means a list entry, so the label is built from the parent path and the
        // index; for example, pathToParent props.items with index 2 gives Delete "props.items[2]".
        if (info.change.name == null) {
            description = String.format("Delete \"%s[%s]\"", info.change.pathToParent, info.change.index);
        } else {
            description = String.format("Delete \"%s\"", info.change.name);
        }

        this.change = info.change;
        this.undo = info.undo;
        this.undoPropConfig = info.undoPropConfig;
        this.propertyPath = info.propertyPath;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean undo() {
        for (UndoWriteProperty.PreviousValue previousValue : undo) {
            // Components with no recorded value are skipped, so nothing is inserted or written for
            // them.
            if (previousValue.value != null) {
                String valueAsJson = gson.toJson(previousValue.value);
                if (change.name == null) { // property was a list entry, use pathToParent and index
                    adapter.insertProperty(new InsertPropertyChange(previousValue.componentIndexPath, change.scope,
                        change.pathToParent, change.index, valueAsJson));
                } else { // property was not a list entry, named individually
                    adapter.writeProperty(new WritePropertyChange(previousValue.componentIndexPath, change.scope,
                            propertyPath, valueAsJson), false);
                }
            }
        }
        // Property config is restored only after all values are back in place, in list order; a
        // null or empty list skips this step.
        if (undoPropConfig != null && !undoPropConfig.isEmpty()) {
            for (PropertyConfigChange change : undoPropConfig) {
                adapter.alterPropertyConfig(change, false);
            }
        }
        return true;
    }

    @Override
    public boolean execute() {
        adapter.removeProperty(change, false);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return true;
    }

    /**
     * Holds the removal to replay plus what undo needs. undoPropConfig may be null, and undo
     * treats that the same as an empty list.
     */
    public static class RemoveInfo {
        RemovePropertyChange change;
        List<UndoWriteProperty.PreviousValue> undo;
        List<PropertyConfigChange> undoPropConfig;
        String propertyPath;
    }
}
