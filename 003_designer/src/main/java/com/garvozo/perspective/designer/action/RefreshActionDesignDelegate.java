/*
 * Registers the "refresh" action type under scope C with localized name and description keys, and
 * supplies an editor that holds no settings. The editor only shows two localized info labels.
 * Activating it ignores any stored configuration, and saving always yields a new empty JSON
 * object, so the action carries no parameters.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class RefreshActionDesignDelegate extends ActionDesignDelegate {

    public RefreshActionDesignDelegate() {
        super("refresh",
            ActionConfig.ActionScope.C,
            "perspective.Action.Refresh.Name",
            "perspective.Action.Refresh.Desc");
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new RefreshActionEditor(context);
    }


    private static class RefreshActionEditor extends ActionConfigPanel {
        RefreshActionEditor(ActionEditContext context) {
            // Zero insets and a 16px column gap are set, but each label wraps onto its own row, so
            // the gap only matters if a second column is added.
            super(context, new MigLayout("ins 0", "[]16px[]"));

            JLabel infoField = new JLabel(BundleUtil.i18n("perspective.Action.Refresh.Info"));
            JLabel secondInfoField = new JLabel(BundleUtil.i18n("perspective.Action.Refresh.Info2"));
            // wrap 0px ends the row with no vertical gap, so the two messages sit tightly stacked.
            add(infoField, "wrap 0px");
            add(secondInfoField, "wrap 0px");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // No-op
        }

        @Override
        public JsonObject getConfig() {
            return new JsonObject();
        }
    }
}
