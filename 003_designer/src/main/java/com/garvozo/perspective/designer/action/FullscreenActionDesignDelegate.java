/*
 * Provides the designer editor for the fullscreen action. It shows a note, then one radio group
 * for what to do (enter, exit, toggle) and one for which element (view or page). activate selects
 * the stored values and only then attaches the change listeners. getConfig writes both selections
 * back as their exact enum constant names under "action" and "type".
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

public class FullscreenActionDesignDelegate extends ActionDesignDelegate {

    FullscreenActionDesignDelegate() {
        super(
            "fullscreen",
            ActionConfig.ActionScope.C,
            "perspective.Action.Fullscreen.Name",
            "perspective.Action.Fullscreen.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new FullscreenActionConfigPanel(context);
    }

    /**
     * The constant names are stored verbatim under the "type" key, so "View" and "Page" are the
     * only values activate accepts.
     */
    private enum FullscreenElement {
        View,
        Page
    }

    /**
     * Stored verbatim under the "action" key. "Enter" is the default when the key is missing.
     */
    private enum FullscreenAction {
        Enter,
        Exit,
        Toggle
    }

    private static class FullscreenActionConfigPanel extends ActionConfigPanel {
        private final JRadioButtonChoice<FullscreenAction> actionChoice = JRadioButtonChoice.forEnum(FullscreenAction.class, 0);
        private final JRadioButtonChoice<FullscreenElement> elementChoice = JRadioButtonChoice.forEnum(FullscreenElement.class, 0);

        FullscreenActionConfigPanel(ActionEditContext context) {
            // "hidemode 3" makes hidden components take no space in the layout.
            super(context, new MigLayout("ins 0, hidemode 3"));

            InlineTipLabel tipLabel = new InlineTipLabel(BundleUtil.i18n("perspective.Action.Fullscreen.Note"));
            // Gives the note a preferred width of 450 px, so its text is laid out against that
            // width rather than stretching the panel.
            tipLabel.setPreferredSize(new Dimension(450, 0));
            add(tipLabel, "wrap u");

            add(HeaderLabel.forKey("perspective.Action.Fullscreen.Header.Action"), "wrap r");
            add(actionChoice, "wrap");

            add(HeaderLabel.forKey("perspective.Action.Fullscreen.Header.Element"), "wrap r");
            add(elementChoice, "wrap");
        }

        /**
         * Uses the raw JRadioButtonChoice type so one helper serves both enum groups. Any
         * selection change marks the action config as changed.
         */
        private void initListener(JRadioButtonChoice choice) {
            Listen.toProperty(choice, "selectedChoice", newValue -> context.notifyConfigChanged());
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // The element selection is read from "type" and the action from "action", with "Page"
            // and "Enter" as the defaults when a key is missing.
            String type = JsonUtilities.readString(config, "action", "Enter");
            String elementType = JsonUtilities.readString(config, "type", "Page");

            // valueOf is case-sensitive, so the stored text must match a constant exactly, for
            // example "Exit" and not "exit".
            actionChoice.setSelectedChoice(FullscreenAction.valueOf(type));
            elementChoice.setSelectedChoice(FullscreenElement.valueOf(elementType));

            // Listeners are attached after the initial selections are set.
            initListener(actionChoice);
            initListener(elementChoice);
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            // name() gives the exact constant text that activate's valueOf expects, so a saved
            // config loads back unchanged.
            config.addProperty("action", actionChoice.getSelectedChoice().name());
            config.addProperty("type", elementChoice.getSelectedChoice().name());

            return config;
        }
    }
}
