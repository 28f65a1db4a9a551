/*
 * Edits an "alter-logging" action in the designer: a remote-logging checkbox and a log-level
 * combo, each under a header. activate loads both values from the stored JSON, with false and INFO
 * as defaults, and then listens to both controls. getConfig writes their current state back under
 * the same ConfigKey names.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ClientLogLevelType;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class AlterLoggingActionDesignDelegate extends ActionDesignDelegate {

    AlterLoggingActionDesignDelegate() {
        super(
            "alter-logging",
            ActionConfig.ActionScope.C,
            "perspective.Action.AlterLogging.Name",
            "perspective.Action.AlterLogging.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new AlterLoggingActionEditor(context);
    }

    private static class AlterLoggingActionEditor extends ActionConfigPanel {

        JCheckBox remoteLogging = new JCheckBox(BundleUtil.i18n("perspective.Action.AlterLogging.RemoteLoggingEnabled"));
        /**
         * Offers every ClientLogLevelType constant.
         */
        JComboBox<ClientLogLevelType> logLevel = new JComboBox<>(ClientLogLevelType.values());

        AlterLoggingActionEditor(ActionEditContext context) {
            // Two columns with a 16px gap; no insets, so the panel sits flush in its host.
            super(
                context,
                new MigLayout(
                    "ins 0",
                    "[]16px[]"
                )
            );

            add(HeaderLabel.forKey("perspective.Action.AlterLogging.Header.Behavior"), "wrap");
            // Leaves an 8px gap before the second header.
            add(remoteLogging, "wrap 8px");

            add(HeaderLabel.forKey("perspective.Action.AlterLogging.Header.SetLogLevel"), "wrap");
            add(logLevel);
        }

        @Override
        public void activate(@Nullable JsonObject config) {

            remoteLogging.setSelected(JsonUtilities.readBoolean(config, ConfigKey.REMOTE_LOGGING_ENABLED, false));
            String logLevelString = JsonUtilities.readString(config, ConfigKey.LOG_LEVEL, ClientLogLevelType.INFO.toString());

            // A blank stored level skips the selection, so the combo keeps whatever item it
            // already shows.
            if (StringUtils.isNotBlank(logLevelString)) {
                logLevel.setSelectedItem(ClientLogLevelType.coerce(logLevelString));
            }

            // The listeners are attached only after the loaded values have been set.
            listen(remoteLogging);
            listen(logLevel);
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            config.addProperty(ConfigKey.REMOTE_LOGGING_ENABLED, remoteLogging.isSelected());
            // getSelectedItem can return null when nothing is selected. The logLevel key is then
            // omitted, and the next activate falls back to INFO.
            ClientLogLevelType selectedLogLevel = ((ClientLogLevelType) logLevel.getSelectedItem());
            if (selectedLogLevel != null) {
                config.addProperty(ConfigKey.LOG_LEVEL, selectedLogLevel.toString());
            }
            return config;
        }
    }

    interface ConfigKey {

        String REMOTE_LOGGING_ENABLED = "remoteLoggingEnabled";

        String LOG_LEVEL = "logLevel";
    }
}
