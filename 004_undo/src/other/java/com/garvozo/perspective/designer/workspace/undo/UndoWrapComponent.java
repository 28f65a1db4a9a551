/*
 * Records wrapping a component in a new container, keeping the path, the original component and
 * the container type name. Undo puts the original back with the bridge's replaceComponent and,
 * like UndoReplace, suppresses the next undo-replace message. Execute wraps again and intercepts
 * the next wrap-component message to refresh its info. The type string has to be the exact name of
 * a ViewWorkspaceActions.WrapInType constant.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspaceActions;

public class UndoWrapComponent implements UndoManager.UndoAction {

    public static final String KEY = "wrap-component";

    public static final UndoActionFactory<ComponentWrappedInfo> FACTORY =
        new UndoActionFactory<ComponentWrappedInfo>(ComponentWrappedInfo.class) {
            @Override
            UndoManager.UndoAction createUndoAction(UndoActionReceiver receiver, ComponentWrappedInfo info) {
                return new UndoWrapComponent(receiver, info);
            }
        };

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    /**
     * Not final because resetInfo swaps it when the intercepted wrap-component message arrives
     * after a redo.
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
        // valueOf throws IllegalArgumentException when info.type is not an exact constant name;
        // for example flex_row selects the FlexRow text, while a constant without its own case
        // falls to default.
        switch (ViewWorkspaceActions.WrapInType.valueOf(info.type)) {
            case breakpoint:
                return BundleUtil.i18n("perspective.WrapIn.Breakpoint.Description");
            case coordinate:
                return BundleUtil.i18n("perspective.WrapIn.Coordinate.Description");
            case flex_column:
                return BundleUtil.i18n("perspective.WrapIn.FlexColumn.Description");
            case flex_row:
                return BundleUtil.i18n("perspective.WrapIn.FlexRow.Description");
            default:
                return BundleUtil.i18n("WrapIn.Menu.Description");
        }
    }

    @Override
    public boolean undo() {
        // replace the single component that was wrapped (the child), with the original
        receiver.suppressNext(UndoReplace.KEY);
        JavaJsBridge bridge = editor.getBridge();
        bridge.replaceComponent(info.path, info.component);
        return true;
    }

    @Override
    public boolean execute() {
        // wrap the component at the stored path again, in a new container of the stored type
        receiver.interceptNext(KEY, ComponentWrappedInfo.class, this::resetInfo);
        JavaJsBridge bridge = editor.getBridge();
        // The type name is parsed again on each redo, so the same name rule as in getDescription
        // applies here.
        bridge.wrapComponent(info.path, ViewWorkspaceActions.WrapInType.valueOf(info.type));
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
