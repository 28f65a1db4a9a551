/*
 * Defines the designer entry for the debug action, which has no settings. Its panel only shows two
 * localized info lines, activate ignores any stored config, and getConfig returns an empty object.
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

public class DebugActionDesignDelegate extends ActionDesignDelegate {

    /**
     * Public constant holding the type id that the constructor passes to the superclass.
     */
    public static final String TYPE_ID = "debug";

    DebugActionDesignDelegate() {
        super(
            TYPE_ID,
            ActionConfig.ActionScope.C,
            "perspective.Action.Debug.Name",
            "perspective.Action.Debug.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new DebugActionEditor(context);
    }

    private static class DebugActionEditor extends ActionConfigPanel {

        DebugActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0", "[]16px[]"));

            JLabel infoField = new JLabel(BundleUtil.i18n("perspective.Action.Debug.Info"));
            JLabel infoField2 = new JLabel(BundleUtil.i18n("perspective.Action.Debug.Info2"));

            // "wrap 0px" puts each info label on its own row with no gap between them.
            add(infoField, "wrap 0px");
            add(infoField2, "wrap 0px");
        }

        /**
         * There is nothing to load, so the stored config, null or not, is ignored.
         */
        @Override
        public void activate(@Nullable JsonObject config) {}

        @Override
        public JsonObject getConfig() {
            // A new empty object on every call, so the action never stores any settings.
            return new JsonObject();
        }
    }
}
