/*
 * Provides the designer editor for the dock action. The mode is chosen by radio buttons, the dock
 * identifier is typed into an interpolated text field, and a view selector supplies view
 * parameters. activate loads the stored "type", "id" and "viewParams" into these widgets and hooks
 * each one to context.notifyConfigChanged. getConfig writes the mode back in lower case and leaves
 * out a blank id or empty parameters. commit asks the selector for its parameters before the
 * config is read.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.ui.InterpolatedField;
import com.garvozo.perspective.designer.ui.ViewAndParamsSelector;

import java.util.Arrays;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class DockActionDesignDelegate extends ActionDesignDelegate {

    DockActionDesignDelegate() {
        super(
            "dock",
            ActionConfig.ActionScope.C,
            "perspective.Action.Dock.Name",
            "perspective.Action.Dock.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new DockActionEditor(context);
    }

    private interface ConfigKey {
        String TYPE = "type";
        String ID = "id";
    }

    /**
     * The constant names double as the radio labels' keys and, lower-cased, as the stored "type"
     * value, for example Toggle is stored as "toggle".
     */
    enum Mode {
        Open,
        Close,
        Toggle
    }

    private static class DockActionEditor extends ActionConfigPanel {
        private final JRadioButtonChoice<Mode> modeChoice = new JRadioButtonChoice<Mode>(
            Arrays.asList(Mode.values()),
            Mode.Open, 0, 16, 0
        ) {
            @Override
            protected String getTooltip(Mode choice) {
                // Tooltip keys are built from the constant name, giving for example
                // "perspective.Action.Popup.ModeClose" for Close.
                return BundleUtil.i18n("perspective.Action.Popup.Mode" + choice);
            }
        };

        private final InterpolatedField idField;

        private final ViewAndParamsSelector view;

        DockActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0", "[]16px[]"));

            idField = new InterpolatedField(context.getEditor());
            view = new ViewAndParamsSelector(context.getEditor(), false);

            add(HeaderLabel.forKey("perspective.Action.Dock.Header.DockAction"), "wrap");
            add(modeChoice, "spanx 2, wrap 8px");
            add(HeaderLabel.forKey("perspective.Action.Dock.Header.Identifier"), "wrap");
            add(idField, "pushx, width 200px:50%:, wrap 8px");
            add(view, "spanx 2, push, grow, wrap 8px");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // A missing "type" reads as "open", which maps to the Open mode.
            String modeString = JsonUtilities.readString(config, ConfigKey.TYPE, "open");
            Mode mode = Mode.Open;
            try {
                // Normalizes case before lookup, so "TOGGLE" becomes "toggle" and then "Toggle",
                // matching Mode.Toggle. An unknown value throws here and leaves mode at Open.
                mode = Mode.valueOf(StringUtils.capitalize(modeString.toLowerCase()));
            } catch (IllegalArgumentException e) {
                // use default value
            }
            modeChoice.setSelectedChoice(mode);

            // An absent id shows as an empty field.
            idField.setText(JsonUtilities.readString(config, ConfigKey.ID, ""));

            // Only the stored "viewParams" object is passed in, or null when there is none; the
            // first argument is always null here.
            view.init(
                null,
                JsonUtilities.readObject(config, "viewParams").orElse(null)
            );
            // Changes in the view selector and the id field also report through
            // context.notifyConfigChanged, like the mode choice.
            view.setOnChangeCallback(context::notifyConfigChanged);

            Listen.toProperty(modeChoice, "selectedChoice",
                c -> context.notifyConfigChanged()
            );

            listen(idField);
        }

        @Override
        public void commit() {
            // result is discarded; the call is made for its side effects on the selector
            view.getParams();
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            // Stored lower case, so activate's capitalizing lookup reads it back to the same
            // constant.
            config.addProperty(ConfigKey.TYPE, modeChoice.getSelectedChoice().name().toLowerCase());

            String id = idField.getText();
            // A blank id is left out entirely, so reloading such a config shows an empty field
            // again.
            if (StringUtils.isNotBlank(id)) {
                config.addProperty(ConfigKey.ID, id);
            }

            JsonObject viewParams = view.getParams();
            // Parameters are written only when the selector returns at least one entry.
            if (!viewParams.isEmpty()) config.add("viewParams", viewParams);

            return config;
        }
    }
}
