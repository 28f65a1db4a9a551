/*
 * Wraps a paste-and-replace as an undoable action that swaps one component config for another at a
 * single path through the editor's bridge. execute installs info.redo and undo installs info.undo.
 * The two calls use the same path and the same first flag and differ only in the last flag. Before
 * replacing, execute gives resetInfo to the receiver under KEY, so the info that undo later reads
 * can be the one most recently handed back.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

public class UndoReplace implements UndoAction {
    /**
     * Resolved once when the class loads and shared by every instance.
     */
    private static final String DESCRIPTION = BundleUtil.i18n("perspective.PasteAndReplace.Menu.Description");

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private UndoReplaceInfo info;

    public static final String KEY = "undo-replace";

    public static final UndoActionFactory<UndoReplaceInfo> FACTORY = new UndoActionFactory<>(UndoReplaceInfo.class) {
        @Override
        UndoAction createUndoAction(UndoActionReceiver receiver, UndoReplaceInfo info) {
            return new UndoReplace(receiver, info);
        }
    };

    public UndoReplace(UndoActionReceiver receiver, UndoReplaceInfo info) {
        this.receiver = receiver;
        this.editor = receiver.getEditor();
        this.info = info;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    private void resetInfo(UndoReplaceInfo info) {
        this.info = info;
    }

    @Override
    public boolean undo() {
        editor.getBridge().replaceComponent(info.path, info.undo, true, false);
        return true;
    }

    @Override
    public boolean execute() {
        receiver.interceptNext(KEY, UndoReplaceInfo.class, this::resetInfo);
        editor.getBridge().replaceComponent(info.path, info.redo, true, true);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }

    /**
     * Unlike the two conversion info types, this class is static, so it needs no enclosing
     * UndoReplace instance.
     */
    public static class UndoReplaceInfo {
        ComponentConfig redo;
        ComponentConfig undo;
        String path;
    }
}
