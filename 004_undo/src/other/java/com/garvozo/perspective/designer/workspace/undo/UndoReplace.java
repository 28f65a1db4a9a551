/*
 * Records a paste-and-replace so the component at a stored path can be switched between its
 * earlier config and its replacement config. Both directions go through the editor's bridge. Undo
 * suppresses the next undo-replace message, while execute intercepts it and refreshes the stored
 * info in place instead of letting a new action be created.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;

public class UndoReplace implements UndoManager.UndoAction {

    private final UndoActionReceiver receiver;
    private final ViewResourceEditor editor;
    private UndoReplaceInfo info;

    public static final String KEY = "undo-replace";

    /**
     * Filled by Gson from the message: path locates the component, undo holds the config to
     * restore and redo the config to put back.
     */
    public static class UndoReplaceInfo {
        ComponentConfig redo;
        ComponentConfig undo;
        String path;
    }

    public static final UndoActionFactory<UndoReplaceInfo> FACTORY =
        new UndoActionFactory<UndoReplaceInfo>(UndoReplaceInfo.class) {
            @Override
            UndoManager.UndoAction createUndoAction(UndoActionReceiver receiver, UndoReplaceInfo info) {
                return new UndoReplace(receiver, info);
            }
        };

    private static final String DESCRIPTION = BundleUtil.i18n("perspective.PasteAndReplace.Menu.Description");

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
        // An undo-replace message arriving after this replacement is dropped rather than recorded
        // as a new undo action on top of this one.
        receiver.suppressNext(KEY);
        editor.getBridge().replaceComponent(info.path, info.undo, true);
        return true;
    }

    @Override
    public boolean execute() {
        // The next undo-replace message updates this action through resetInfo instead of adding an
        // action, so a later undo works from the freshest path and configs.
        receiver.interceptNext(KEY, UndoReplaceInfo.class, this::resetInfo);
        editor.getBridge().replaceComponent(info.path, info.redo, true);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
