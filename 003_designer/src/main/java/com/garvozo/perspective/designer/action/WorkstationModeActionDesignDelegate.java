/*
 * Registers the "workstation/mode" action type under scope C, whose only setting is a mode picked
 * from radio buttons for the ModeAction constants. The stored value is the constant's name under
 * the "mode" key. Activation reads it back, defaulting to Windowed, and getConfig writes the
 * current choice.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import java.awt.Dimension;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class WorkstationModeActionDesignDelegate extends ActionDesignDelegate {

    WorkstationModeActionDesignDelegate() {
        super("workstation/mode",
            ActionConfig.ActionScope.C,
            "perspective.Action.Workstation.Mode.Name",
            "perspective.Action.Workstation.Mode.Desc");
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new WorkstationModeActionConfigPanel(context);
    }

    private interface ConfigKey extends NativeActionConfigKey {
        String MODE = "mode";
    }

    private enum ModeAction {
        Windowed,
        Kiosk,
        Toggle
    }

    private static class WorkstationModeActionConfigPanel extends ActionConfigPanel {

        private final JRadioButtonChoice<ModeAction> actionChoice;

        WorkstationModeActionConfigPanel(ActionEditContext context) {
            super(context, new MigLayout("ins 0, hidemode 3"));

            actionChoice = JRadioButtonChoice.forEnum(ModeAction.class, 0);

            InlineTipLabel tipLabel = new InlineTipLabel(
                BundleUtil.i18n("perspective.Action.Workstation.Mode.Note"));
            // Fixes the note's preferred width at 450 pixels.
            tipLabel.setPreferredSize(new Dimension(450, 0));

            // wrap u and wrap r end the rows with MigLayout's unrelated and related gaps. This
            // sets the note further from the header than the header is from the choices.
            add(tipLabel, "wrap u");

            add(HeaderLabel.forKey("perspective.Action.Workstation.Mode.Header.Mode"), "wrap r");
            add(actionChoice, "wrap");
        }

        /**
         * Reports every change of the selectedChoice property to the context. The new value itself
         * is ignored, since getConfig reads the choice again.
         */
        private void initListener(JRadioButtonChoice choice) {
            Listen.toProperty(choice, "selectedChoice", newValue -> context.notifyConfigChanged());
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // The stored text must match a constant name exactly, since valueOf is case sensitive.
            // For example, "Kiosk" selects Kiosk, and a missing key yields Windowed.
            String type = JsonUtilities.readString(config, ConfigKey.MODE, ModeAction.Windowed.name());
            actionChoice.setSelectedChoice(ModeAction.valueOf(type));
            // The listener is attached after the stored choice is applied, so that selection is
            // not reported as an edit.
            initListener(actionChoice);
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            config.addProperty(ConfigKey.MODE, actionChoice.getSelectedChoice().name());
            return config;
        }

    }
}
