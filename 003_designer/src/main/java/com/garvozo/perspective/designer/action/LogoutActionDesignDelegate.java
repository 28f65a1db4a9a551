/*
 * Defines the designer entry for the logout action, which has no settings. Its panel shows three
 * localized info lines stacked in one column, activate ignores any stored config, and getConfig
 * returns an empty object.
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

public class LogoutActionDesignDelegate extends ActionDesignDelegate {
    public LogoutActionDesignDelegate() {
        super(
            "logout",
            ActionConfig.ActionScope.C,
            "perspective.Action.Logout.Name",
            "perspective.Action.Logout.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new LogoutActionEditor(context);
    }

    private static class LogoutActionEditor extends ActionConfigPanel {
        /**
         * The three labels carry only explanatory text. There are no input widgets, so nothing
         * here calls context.notifyConfigChanged.
         */
        LogoutActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0", "[]16px[]"));

            JLabel infoField = new JLabel(BundleUtil.i18n("perspective.Action.Logout.Info"));
            JLabel infoField2 = new JLabel(BundleUtil.i18n("perspective.Action.Logout.Info2"));
            JLabel infoField3 = new JLabel(BundleUtil.i18n("perspective.Action.Logout.Info3"));
            // "wrap 0px" puts each label on its own row with no vertical gap.
            add(infoField, "wrap 0px");
            add(infoField2, "wrap 0px");
            add(infoField3, "wrap 0px");
        }

        @Override
        public void activate(@Nullable JsonObject config) {}

        @Override
        public JsonObject getConfig() {
            // A new empty object on every call, so the logout action stores no settings.
            return new JsonObject();
        }
    }
}
