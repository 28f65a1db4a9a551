package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager;

/**
 * Used to generate a UndoAction from the data received from Native Bridge Client Edits
 */
abstract class UndoActionFactory<T> {
    /**
     * Class that the incoming JSON is deserialized into before the undo action is built.
     */
    private final Class<T> type;

    UndoActionFactory(Class<T> type) {
        this.type = type;
    }

    Class<T> getInfoType() {
        return type;
    }

    /**
     * Builds the action from decoded info; the sender is passed so the action can suppress or
     * intercept its own echo messages.
     */
    abstract UndoManager.UndoAction createUndoAction(UndoActionReceiver sender, T info);


}
