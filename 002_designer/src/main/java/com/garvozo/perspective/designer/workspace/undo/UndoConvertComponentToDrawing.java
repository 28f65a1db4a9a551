/*
 * Wraps a component-to-drawing conversion as an undoable action that drives the view editor's
 * JavaScript bridge. execute asks the bridge to convert the component at info.path, and undo puts
 * info.component back at that path through replaceComponent. Both methods share the mutable info
 * field: before each conversion, execute hands resetInfo to the receiver under KEY, so undo works
 * from whatever info was last delivered there.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

public class UndoConvertComponentToDrawing implements UndoAction {

    public static final String KEY = "undo-convert-component-to-drawing";

    /**
     * Builds this action from a receiver and a typed ComponentDrawingInfo; the class literal
     * passed to the superclass ties the factory to that info type.
     */
    public static final UndoActionFactory<ComponentDrawingInfo> FACTORY = new UndoActionFactory<>(ComponentDrawingInfo.class) {
        @Override
        UndoAction createUndoAction(UndoActionReceiver receiver, ComponentDrawingInfo info) {
            return new UndoConvertComponentToDrawing(receiver, info);
        }
    };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private ComponentDrawingInfo info;

    public UndoConvertComponentToDrawing(UndoActionReceiver receiver, ComponentDrawingInfo info){
        this.receiver = receiver;
        // The editor is captured once here, so undo and execute always reach the bridge of the
        // same editor.
        this.editor = receiver.getEditor();
        this.info = info;
    }

    private void resetInfo(ComponentDrawingInfo info) {
        this.info = info;
    }

    @Override
    public String getDescription() {
        return BundleUtil.i18n("perspective.ConvertToDrawing.Menu.Name");
    }

    @Override
    public boolean undo() {
        JavaJsBridge bridge = editor.getBridge();
        bridge.replaceComponent(info.path, info.component, false, false);
        return true;
    }

    @Override
    public boolean execute() {
        // Registration comes before the conversion call, so resetInfo is already in place when the
        // bridge runs.
        receiver.interceptNext(KEY, ComponentDrawingInfo.class, this::resetInfo);
        JavaJsBridge bridge = editor.getBridge();
        bridge.convertComponentToDrawing(info.path);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    public class ComponentDrawingInfo {
        ComponentConfig component;
        String path;
    }
}
