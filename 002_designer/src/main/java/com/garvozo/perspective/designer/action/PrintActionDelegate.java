/*
 * Designer side of the "request-print" action: a delegate with scope C and i18n name and
 * description keys, plus an editor panel. The panel offers a radio choice of Page, View or
 * Component and a document title field. activate fills both from a JSON config, and getConfig
 * writes them back under "target" and "documentTitle".
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import java.util.Arrays;

import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jetbrains.annotations.Nullable;

public class PrintActionDelegate extends ActionDesignDelegate {

    /**
     * Constant names are the exact strings stored under "target", so renaming one changes how
     * saved configs are read.
     */
    enum Target {
        Page,
        View,
        Component
    }

    protected PrintActionDelegate() {
        super("request-print", ActionConfig.ActionScope.C,
            "perspective.Action.RequestPrint.Name", "perspective.Action.RequestPrint.Desc");
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new PrintActionEditor(context);
    }

    private static class PrintActionEditor extends ActionConfigPanel {

        /**
         * Starts with Component selected, the same default activate uses.
         */
        private final JRadioButtonChoice<Target> target = new JRadioButtonChoice<>(
            Arrays.asList(Target.values()),
            Target.Component, 0, 16, 0);

        private final JTextField documentTitle = new JTextField(15);

        PrintActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0"));

            add(HeaderLabel.forKey("perspective.Action.RequestPrint.Header.SelectTarget"), "wrap r");
            add(target, "wrap 8px");

            add(HeaderLabel.forKey("perspective.Action.RequestPrint.Header.DocumentTitle"), "wrap r");
            add(documentTitle);

        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // A missing target falls back to Component; valueOf needs a stored value that exactly
            // matches a constant name.
            Target currentTarget = Target.valueOf(
                JsonUtilities.readString(config, "target", Target.Component.name())
            );
            target.setSelectedChoice(currentTarget);
            // The title is empty when the key is absent.
            documentTitle.setText(JsonUtilities.readString(config, "documentTitle", ""));
        }

        @Override
        public JsonObject getConfig() {
            JsonObject object = new JsonObject();
            // Both keys are always written, and the title may be an empty string.
            object.addProperty("target", target.getSelectedChoice().name());
            object.addProperty("documentTitle", documentTitle.getText());
            return object;
        }
    }
}
