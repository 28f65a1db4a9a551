/*
 * Records a pages-configuration edit as two whole snapshots. Undo and redo each hand one snapshot
 * to PagesConfigPanel.savePagesConfig with the designer context, so each direction replaces the
 * entire configuration instead of patching single fields. The description comes from a localized
 * bundle key, and the action reports false for sequence independence.
 */
package com.garvozo.perspective.designer.workspace.undo;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.designer.UndoManager.UndoAction;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.designer.workspace.pageconfig.PagesConfigPanel;

/**
 * A {@link UndoAction} for pages configuration changes.
 */
public class UndoPagesConfig implements UndoAction {
    private final PagesConfig oldConfig;
    private final PagesConfig newConfig;
    private final DesignerContext context;

    public UndoPagesConfig(DesignerContext context, PagesConfig oldConfig, PagesConfig newConfig) {
        this.context = context;
        this.oldConfig = oldConfig;
        this.newConfig = newConfig;
    }

    @Override
    public String getDescription() {
        return i18n("perspective.res.PageConfig");
    }

    @Override
    public boolean undo() {
        PagesConfigPanel.savePagesConfig(context, oldConfig);
        // The result is true whenever savePagesConfig returns normally, whatever it did with the
        // snapshot.
        return true;
    }

    @Override
    public boolean execute() {
        PagesConfigPanel.savePagesConfig(context, newConfig);
        return true;
    }

    @Override
    public boolean isGroupSequenceIndependent() {
        return false;
    }
}
