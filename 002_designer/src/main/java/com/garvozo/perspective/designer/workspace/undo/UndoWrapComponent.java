/*
 * Undoes and redoes wrapping a component through the editor's JavaJsBridge. Redo asks the bridge
 * to wrap the component at info.path in the chosen WrapInType. Undo replaces whatever sits at
 * info.path with the component stored in info. Before each redo, resetInfo is registered with the
 * receiver, so newer wrap information can replace the stored info that undo and getDescription
 * read.
 */
package com.garvozo.perspective.designer.workspace.undo;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspaceActions.WrapInType;

public class UndoWrapComponent implements UndoAction {

    public static final String KEY = "wrap-component";

    public static final UndoActionFactory<ComponentWrappedInfo> FACTORY =
            new UndoActionFactory<>(ComponentWrappedInfo.class) {

                @Override
                UndoAction createUndoAction(UndoActionReceiver receiver, ComponentWrappedInfo info) {
                    return new UndoWrapComponent(receiver, info);
                }
            };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;

    /**
     * Not final because resetInfo swaps it after a redo, so undo may act on different info from
     * the info passed to the constructor.
     */
    private ComponentWrappedInfo info;

    public UndoWrapComponent(UndoActionReceiver receiver, ComponentWrappedInfo info) {
        this.receiver = receiver;
        this.editor = receiver.getEditor();
        this.info = info;
    }

    private void resetInfo(ComponentWrappedInfo info) {
        this.info = info;
    }

    @Override
    public String getDescription() {
        // info.type must match a WrapInType constant name exactly, or valueOf throws
        // IllegalArgumentException. Constants without a case of their own get the generic label.
        switch (WrapInType.valueOf(info.type)) {
            case breakpoint:
                return i18n("perspective.WrapIn.Breakpoint.Description");
            case coordinate:
                return i18n("perspective.WrapIn.Coordinate.Description");
            case flex_column:
                return i18n("perspective.WrapIn.FlexColumn.Description");
            case flex_row:
                return i18n("perspective.WrapIn.FlexRow.Description");

            default:
                return i18n("WrapIn.Menu.Description");
        }
    }


    @Override
    public boolean undo() {
        final JavaJsBridge bridge = editor.getBridge();
        bridge.replaceComponent(info.path, info.component, false, false);
        return true;
    }

    @Override
    public boolean execute() {
        // The callback is registered before wrapComponent is called, so it is in place before the
        // bridge wraps the component.
        receiver.interceptNext(KEY, ComponentWrappedInfo.class, this::resetInfo);

        final JavaJsBridge bridge = editor.getBridge();
        bridge.wrapComponent(info.path, WrapInType.valueOf(info.type));
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
