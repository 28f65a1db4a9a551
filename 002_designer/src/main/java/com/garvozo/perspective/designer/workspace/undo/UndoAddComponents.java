/*
 * Records an add of one or more components as an undoable action. Undo suppresses the delete
 * notice that follows and deletes the added paths through the bridge. Redo intercepts the next add
 * notice and adds the same configs back into the container, then takes the fresh info from that
 * notice.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

import java.util.Arrays;

public class UndoAddComponents implements UndoManager.UndoAction {

    public static final String KEY = "add-components";
    public static final UndoActionFactory<ComponentAddedOrDeletedInfo> FACTORY = new UndoActionFactory<ComponentAddedOrDeletedInfo>(ComponentAddedOrDeletedInfo.class) {
        @Override
        UndoManager.UndoAction createUndoAction(UndoActionReceiver sender, ComponentAddedOrDeletedInfo info) {
            return new UndoAddComponents(sender, info);
        }
    };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private ComponentAddedOrDeletedInfo info;

    public UndoAddComponents(UndoActionReceiver receiver, ComponentAddedOrDeletedInfo info) {
        this.receiver = receiver;
        this.editor = receiver.getEditor();
        this.info = info;
    }

    private void resetInfo(ComponentAddedOrDeletedInfo info) {
        this.info = info;
    }

    @Override
    public String getDescription() {
        // Three components give "Add 3 components", while one or zero give "Add Component".
        if (info.components.length > 1) {
            return String.format("Add %d components", info.components.length);
        }
        return "Add Component";
    }

    @Override
    public boolean undo() {
        receiver.suppressNext(UndoDeleteComponents.KEY);

        JavaJsBridge bridge = editor.getBridge();
        bridge.deleteComponents(info.paths, true);
        return true;
    }

    @Override
    public boolean execute() {
        // The intercept is set before the add so the resulting notice is caught. resetInfo
        // replaces the whole info, so a later undo deletes the paths from that notice.
        receiver.interceptNext(KEY, ComponentAddedOrDeletedInfo.class, this::resetInfo);

        JavaJsBridge bridge = editor.getBridge();
        bridge.addComponentsToContainer(info.container, Arrays.asList(info.components), null, null, true);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
