/*
 * Records a delete of one or more components as an undoable action. Undo re-adds the saved configs
 * at their recorded child indexes and intercepts the add notice to take the new paths. Redo
 * suppresses the delete notice and deletes those paths, so no second entry is recorded.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class UndoDeleteComponents implements UndoManager.UndoAction {

    public static final String KEY = "delete-components";
    public static final UndoActionFactory<ComponentAddedOrDeletedInfo> FACTORY = new UndoActionFactory<ComponentAddedOrDeletedInfo>(ComponentAddedOrDeletedInfo.class) {
        @Override
        UndoManager.UndoAction createUndoAction(UndoActionReceiver sender, ComponentAddedOrDeletedInfo info) {
            return new UndoDeleteComponents(sender, info);
        }
    };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private final ComponentAddedOrDeletedInfo info;
    /**
     * Arrays.asList is backed by info.components, so this reversal also reverses the array in
     * place. getDescription only reads its length.
     */
    private final List<ComponentConfig> componentConfigList;

    public UndoDeleteComponents(UndoActionReceiver receiver, ComponentAddedOrDeletedInfo info) {
        this.receiver = receiver;
        this.editor = receiver.getEditor();
        this.info = info;

        this.componentConfigList = Arrays.asList(info.components);
        // Reversed once, so the components pair with the child indexes on every undo.
        Collections.reverse(componentConfigList);
    }

    @Override
    public String getDescription() {
        // Counts work as in the add action: two components give "Delete 2 components".
        if (info.components.length > 1) {
            return String.format("Delete %d components", info.components.length);
        }
        return "Delete Component";
    }

    @Override
    public boolean undo() {
        // Only the paths are copied over, keeping the reversed config list and the indexes, so
        // redo deletes the components at the paths reported after they were re-added.
        receiver.interceptNext(UndoAddComponents.KEY, ComponentAddedOrDeletedInfo.class,
            info -> this.info.paths = info.paths);

        JavaJsBridge bridge = editor.getBridge();
        bridge.addComponentsToContainer(info.container, componentConfigList, null, info.childrenIndexes, true);
        return true;
    }

    @Override
    public boolean execute() {
        receiver.suppressNext(KEY);

        JavaJsBridge bridge = editor.getBridge();
        bridge.deleteComponents(info.paths, true);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
