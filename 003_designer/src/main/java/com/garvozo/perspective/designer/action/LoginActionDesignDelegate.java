/*
 * Provides the designer editor for the login action. A three-way radio choice decides whether
 * authentication is forced, and it is stored as an optional boolean "forceAuth". Enable maps to
 * true and Disable to false. Project means the key is left out, and activate treats a missing key
 * or a null config as Project. An info label explains the action below the choice.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import java.util.Arrays;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class LoginActionDesignDelegate extends ActionDesignDelegate {
    public LoginActionDesignDelegate() {
        super(
            "login",
            ActionConfig.ActionScope.C,
            "perspective.Action.Login.Name",
            "perspective.Action.Login.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new LoginActionEditor(context);
    }

    /**
     * Project is the default selection and the only choice that writes no property.
     */
    private enum ForceAuthChoice {
        Project,
        Enable,
        Disable
    }

    private static class LoginActionEditor extends ActionConfigPanel {
        /**
         * Labels and tooltips come from bundle keys built from the constant name, such as
         * "perspective.Action.Login.ForceAuth.Enable.Name" and ".Desc".
         */
        private final JRadioButtonChoice<ForceAuthChoice> forceAuth = new JRadioButtonChoice<ForceAuthChoice>(
            Arrays.asList(ForceAuthChoice.values()),
            ForceAuthChoice.Project, 0, 16, 0
        ) {
            @Override
            protected String getLabel(ForceAuthChoice choice) {
                return BundleUtil.i18n("perspective.Action.Login.ForceAuth." + choice + ".Name");
            }

            @Override
            protected String getTooltip(ForceAuthChoice choice) {
                return BundleUtil.i18n("perspective.Action.Login.ForceAuth." + choice + ".Desc");
            }
        };

        LoginActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0", "[]16px[]"));

            HeaderLabel forceAuthHeader = HeaderLabel.forKey("perspective.Action.Login.ForceAuth");
            JLabel infoField = new JLabel(BundleUtil.i18n("perspective.Action.Login.Info"));
            add(forceAuthHeader, "wrap");
            add(forceAuth, "spanx 2, wrap 8px");
            add(infoField, "wrap 0px");

            // This listener is registered once in the constructor rather than in activate, so
            // selections made by activate also go through it.
            Listen.toProperty(forceAuth, "selectedChoice",
                c -> context.notifyConfigChanged()
            );
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            ForceAuthChoice choice;

            // A present "forceAuth" maps true to Enable and false to Disable. A null config or a
            // missing key maps to Project.
            if (config != null && config.has("forceAuth")) {
                boolean forceAuth = config.get("forceAuth").getAsBoolean();

                if (forceAuth)
                    choice = ForceAuthChoice.Enable;
                else
                    choice = ForceAuthChoice.Disable;
            } else
                choice = ForceAuthChoice.Project;

            forceAuth.setSelectedChoice(choice);
        }

        @Override
        public JsonObject getConfig() {
            JsonObject jsonObject = new JsonObject();

            // Enable writes "forceAuth": true and Disable writes false. Project falls through both
            // cases, so the returned object is empty.
            switch (forceAuth.getSelectedChoice()) {
                case Enable:
                    jsonObject.addProperty("forceAuth", true);
                    break;
                case Disable:
                    jsonObject.addProperty("forceAuth", false);
                    // no Default case; omit property = use project
            }

            return jsonObject;
        }
    }
}
