/*
 * Wraps a pipes-to-drawing conversion as an undoable action on the view editor's JavaScript
 * bridge. execute converts the pipes under info.parentPath after giving resetInfo to the receiver
 * under KEY, which lets the stored info be swapped for a new object. undo reverses the conversion
 * in two bridge calls: it deletes the drawing at info.drawingPath, then writes the saved pipes
 * value back into the parent's props. All three paths and values are read through the current info
 * object.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

import org.apache.commons.lang3.ArrayUtils;

public class UndoConvertPipesToDrawing implements UndoAction {

    public static final String KEY = "undo-convert-pipes-to-drawing";

    public static final UndoActionFactory<PipesDrawingInfo> FACTORY = new UndoActionFactory<>(PipesDrawingInfo.class) {
        @Override
        UndoAction createUndoAction(UndoActionReceiver receiver, PipesDrawingInfo info) {
            return new UndoConvertPipesToDrawing(receiver, info);
        }
    };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private PipesDrawingInfo info;

    public UndoConvertPipesToDrawing(UndoActionReceiver receiver, PipesDrawingInfo info){
        this.receiver = receiver;
        this.editor = receiver.getEditor();
        this.info = info;
    }

    private void resetInfo(PipesDrawingInfo info) {
        this.info = info;
    }

    @Override
    public String getDescription() {
        // This is the same bundle key as the component conversion, so both actions show the same
        // label.
        return BundleUtil.i18n("perspective.ConvertToDrawing.Menu.Name");
    }

    @Override
    public boolean undo() {
        // Targets the props property named pipes on the parent, using the string kept in
        // info.pipes as its value.
        WritePropertyChange pipesChange = new WritePropertyChange(info.parentPath,
                PropertyType.props,
                "pipes",
                info.pipes);

        JavaJsBridge bridge = editor.getBridge();
        // ArrayUtils.toArray wraps the single drawing path into the String array that
        // deleteComponents takes.
        bridge.deleteComponents(ArrayUtils.toArray(info.drawingPath), false);
        bridge.writeProperty(pipesChange, false);
        return true;
    }

    @Override
    public boolean execute() {
        // execute passes only parentPath; the drawingPath and pipes that undo needs come from info
        // as set at construction or by resetInfo.
        receiver.interceptNext(KEY, PipesDrawingInfo.class, this::resetInfo);
        JavaJsBridge bridge = editor.getBridge();
        bridge.convertPipesToDrawing(info.parentPath);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    public class PipesDrawingInfo {
        String drawingPath;
        String parentPath;
        String pipes;
    }
}
