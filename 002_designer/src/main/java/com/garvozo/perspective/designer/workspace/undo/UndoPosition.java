/*
 * Undoes and redoes a position change by writing one of two stored JSON payloads through the view
 * editor's design adapter, tagged with PropertyType.position. FACTORY builds an instance from an
 * UndoPositionInfo and takes the adapter from the receiver's editor, so the action stays bound to
 * that editor. Unlike several sibling actions, it reports true for sequence independence.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.property.WritePropertiesChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

public class UndoPosition implements UndoAction {
    public static final String KEY = "undo-position";
    public static final UndoActionFactory<UndoPositionInfo> FACTORY =
        new UndoActionFactory<>(UndoPositionInfo.class) {
            @Override
            UndoAction createUndoAction(UndoActionReceiver receiver, UndoPositionInfo info) {
                return new UndoPosition(receiver.getEditor().getAdapter(), info);
            }
        };

    private final DesignAdapter adapter;
    private final String description;
    private final JsonElement redo;
    private final JsonElement undo;


    public UndoPosition(DesignAdapter adapter, UndoPositionInfo info) {
        this.adapter = adapter;
        this.description = info.description;
        this.undo = info.undo;
        this.redo = info.redo;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean undo() {
        // Writes the pre-change JSON exactly as recorded; nothing here is recomputed from the
        // current layout.
        adapter.writeProperties(new WritePropertiesChange(undo, PropertyType.position));
        return true;
    }

    @Override
    public boolean execute() {
        adapter.writeProperties(new WritePropertiesChange(redo, PropertyType.position));
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return true;
    }

    /**
     * Carries the description and the before and after payloads. It has no constructor, so its
     * fields are set outside this class, and a payload that is never set stays null.
     */
    public static class UndoPositionInfo {
        String description;
        JsonElement redo;
        JsonElement undo;
    }
}
