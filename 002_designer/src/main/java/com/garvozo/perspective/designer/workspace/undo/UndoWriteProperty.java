/*
 * Undoes and redoes a property write applied to one or more components. Redo replays the stored
 * WritePropertyChange through the design adapter. Undo walks the per-component previous values and
 * writes each recorded value back as JSON at the same scope and path. For components whose
 * previous value is null, it removes the property again instead. The parent path plus either a
 * name or a list index tell undo how to address that removal. UndoRemoveProperty reuses
 * PreviousValue to record its own per-component values.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.messages.property.RemovePropertyChange;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.util.ArrayList;
import java.util.List;

public class UndoWriteProperty implements UndoAction {
    public static final String KEY = "undo-write-property";
    public static final UndoActionFactory<WriteInfo> FACTORY =
            new UndoActionFactory<>(WriteInfo.class) {
                @Override
                UndoAction createUndoAction(UndoActionReceiver receiver, WriteInfo info) {
                    return new UndoWriteProperty(receiver.getEditor().getAdapter(), info);
                }
            };

    private final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

    private final DesignAdapter adapter;
    private final String description;
    private final WritePropertyChange change;
    private final List<PreviousValue> undo;
    private final String pathToParent;
    private final int index;
    private final String name;


    public UndoWriteProperty(DesignAdapter adapter, WriteInfo info) {
        this.adapter = adapter;
        this.change = info.change;
        this.undo = info.undo;
        this.pathToParent = info.pathToParent;
        this.index = info.index;
        this.name = info.name;

        // Without an explicit description, the label names the written path, for example Write to
        // "props.text".
        if (info.description == null) {
            description = String.format("Write to \"%s\"", info.change.propertyPath);
        } else {
            description = info.description;
        }
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean undo() {
        List<String> componentIndicesForRemoval = new ArrayList<>();
        for (PreviousValue previousValue : undo) {
            // A null previous value is handled as absence: those components are collected and
            // cleared together after all the writes, in one removal call instead of one per
            // component.
            if (previousValue.value == null) {
                componentIndicesForRemoval.add(previousValue.componentIndexPath);
            } else {
                adapter.writeProperty(new WritePropertyChange(
                    previousValue.componentIndexPath,
                    change.scope,
                    change.propertyPath,
                    gson.toJson(previousValue.value)), false);
            }
        }

        if (!componentIndicesForRemoval.isEmpty()) {
            // A null name selects removal by index. For example, with pathToParent props.items and
            // index 3 for components A and B, entry 3 is removed from both in a single call.
            if (name == null) { // property was a list item
                adapter.removeProperty(new RemovePropertyChange(
                    componentIndicesForRemoval,
                    change.scope,
                    pathToParent,
                    index), false);
            } else { // property is a unique name
                adapter.removeProperty(new RemovePropertyChange(
                    componentIndicesForRemoval,
                    change.scope,
                    pathToParent,
                    name), false);
            }
        }
        return true;
    }

    @Override
    public boolean execute() {
        adapter.writeProperty(change, false);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return true;
    }

    public static class PreviousValue {
        String componentIndexPath;
        JsonElement value;
    }

    /**
     * index is a primitive, so it holds 0 unless it is set, and it only matters when name is null.
     */
    public static class WriteInfo {
        WritePropertyChange change;
        List<PreviousValue> undo;
        String pathToParent;
        int index;
        String name;
        String description;
    }
}
