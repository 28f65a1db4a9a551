/*
 * Registers the "theme" action type under scope C and supplies an editor whose only setting is a
 * theme name picked in a ThemeSelector. The selector loads its list through the designer hook's
 * RPC. Activation selects the stored name, and getConfig writes the current selection under the
 * "name" key.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.ui.ThemeSelector;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class ThemeActionDesignDelegate extends ActionDesignDelegate {

    ThemeActionDesignDelegate() {
        super("theme",
            ActionConfig.ActionScope.C,
            "perspective.Action.Theme.Name",
            "perspective.Action.Theme.Desc");
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new ThemeActionEditor(context);
    }

    private interface ConfigKey {
        String NAME = "name";
    }

    private static class ThemeActionEditor extends ActionConfigPanel {

        private final ThemeSelector themeSelector;

        ThemeActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0", "[]16px[]"));

            LoggerEx log = LoggerEx.newBuilder().build("ThemeActionDesignDelegate");
            // The selector is given a logger and the RPC handle from the designer hook. It starts
            // loading theme names with a callback that does nothing on completion.
            themeSelector = new ThemeSelector(log, DesignerHook.get(context.getDesignerContext()).getRpc());
            themeSelector.updateThemes(() -> {
            });

            add(HeaderLabel.forKey("perspective.Action.Theme.Header.SelectTheme"), "wrap");
            // pushx with width 200px:50%: gives the selector a 200px minimum and a preferred width
            // of half the panel.
            add(themeSelector, "pushx, width 200px:50%:");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // A config without a name yields an empty string as the starting theme.
            String theme = JsonUtilities.readString(config, ConfigKey.NAME, "");
            themeSelector.setStartingTheme(theme);
            // Listening starts only after the starting theme is set, so applying it is not
            // reported as a config change.
            listen(themeSelector);
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            config.addProperty(ConfigKey.NAME, themeSelector.getSelectedTheme());
            return config;
        }
    }
}
