/*
 * Edits an "auth-challenge" action in the designer: identity provider, force-auth choice, timeout
 * in minutes, JSON payload and framing option. activate turns the stored JSON into an
 * AuthChallengeActionConfig through a Gson instance with custom adapters and fills each control,
 * using defaults for absent values. getConfig reads the controls back, builds a new config with
 * its builder and serializes it to a JsonObject. A change to any control calls
 * context.notifyConfigChanged. The listeners are attached in the constructor, except the
 * payload's, which lives in the document model that activate installs.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.gui.HeightAdjuster;
import com.garvozo.ignition.designer.gui.IdentityProviderDropdown;
import com.garvozo.perspective.common.auth.FramingOption;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.common.config.action.AuthChallengeActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class AuthChallengeActionDesignDelegate extends ActionDesignDelegate {

    /**
     * Shared by all editors; both adapters must be registered for the config and its framing field
     * to convert in both directions.
     */
    private static final Gson GSON = new GsonBuilder()
        .registerTypeAdapter(AuthChallengeActionConfig.class, new AuthChallengeActionConfig.GsonAdapter())
        .registerTypeAdapter(FramingOption.class, new FramingOption.GsonAdapter()).create();

    AuthChallengeActionDesignDelegate() {
        super(
            "auth-challenge",
            ActionConfig.ActionScope.G,
            "perspective.Action.AuthChallenge.Name",
            "perspective.Action.AuthChallenge.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new AuthChallengeActionEditor(context);
    }

    private static class AuthChallengeActionEditor extends ActionConfigPanel {
        private final IdentityProviderDropdown idpEditor;
        private final JRadioButtonChoice<ForceAuthChoice> forceAuthEditor;
        private final JsonEditor payloadEditor;
        private final JSpinner timeoutEditor;
        private final JRadioButtonChoice<FramingOption> framingEditor;

        private AuthChallengeActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0"));

            add(HeaderLabel.forKey(bundleKey("Idp.Header")), "wrap r");
            idpEditor = new IdentityProviderDropdown(true);
            // Allows an empty selection, shown with the no-selection text. activate selects null
            // when the config has no identity provider.
            idpEditor.setAllowNone(true);
            idpEditor.setNoSelectionText(BundleUtil.i18n(bundleKey("Idp.NoSelectionText")));
            add(idpEditor, "wrap, push, grow");

            // Starts on Project, which stands for no stored force-auth value.
            forceAuthEditor = new JRadioButtonChoice<ForceAuthChoice>(Arrays.asList(ForceAuthChoice.values()),
                ForceAuthChoice.Project,
                0,
                16,
                0) {
                @Override
                protected String getLabel(ForceAuthChoice choice) {
                    // The bundle key is built from the constant name; for example, Enable gives
                    // "perspective.Action.AuthChallenge.ForceAuth.Enable.Name".
                    return BundleUtil.i18n(bundleKey("ForceAuth." + choice + ".Name"));
                }

                @Override
                protected String getTooltip(ForceAuthChoice choice) {
                    return BundleUtil.i18n(bundleKey("ForceAuth." + choice + ".Desc"));
                }
            };
            add(HeaderLabel.forKey(bundleKey("ForceAuth.Header")), "wrap r");
            add(forceAuthEditor, "spanx 2, wrap 8px");

            add(HeaderLabel.forKey(bundleKey("Timeout.Header")), "wrap r");
            // Starts at 15 with a minimum of 0 and a step of 1. activate replaces the value with
            // the stored timeout, or 0 when none is stored.
            timeoutEditor = new JSpinner(new SpinnerNumberModel(15, 0, Integer.MAX_VALUE, 1));
            timeoutEditor.setToolTipText(BundleUtil.i18n(bundleKey("Timeout.Tooltip")));
            JPanel timeoutPanel = new JPanel(new MigLayout("ins 0, gapy 8px"));
            timeoutPanel.add(timeoutEditor, "w 60!");
            // The localized unit text is lowercased to read as a suffix after the spinner.
            timeoutPanel.add(new JLabel(BundleUtil.i18n("timeunits.Minutes").toLowerCase()), "wrap");
            add(timeoutPanel, "wrap");

            add(HeaderLabel.forKey(bundleKey("Payload.Header")), "wrap r");
            // Starts as an empty object; activate replaces its model with the stored payload.
            payloadEditor = new JsonEditor("{}", false);
            JPanel payloadPanel = new JPanel(new MigLayout("ins 0, gapy 8px"));
            payloadPanel.add(payloadEditor, "wrap, push, grow");
            // Centered below the editor; it is given both the editor and its panel.
            payloadPanel.add(new HeightAdjuster(payloadEditor, payloadPanel), "ax 50%, wrap 0");
            add(payloadPanel, "wrap, push, grow");

            add(HeaderLabel.forKey(bundleKey("Framing.Header")), "wrap r");
            framingEditor = new JRadioButtonChoice<FramingOption>(Arrays.asList(FramingOption.values()),
                FramingOption.SELF,
                0,
                16,
                0) {
                @Override
                protected String getLabel(FramingOption choice) {
                    // Built from the option's toString, as in the force-auth keys.
                    return BundleUtil.i18n(bundleKey("Framing." + choice + ".Name"));
                }

                @Override
                protected String getTooltip(FramingOption choice) {
                    return BundleUtil.i18n(bundleKey("Framing." + choice + ".Desc"));
                }
            };
            add(framingEditor, "wrap, push, grow");

            // Selecting a new item in a Swing combo fires a DESELECTED event and then a SELECTED
            // event; filtering on SELECTED notifies once per change.
            idpEditor.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    context.notifyConfigChanged();
                }
            });
            Listen.toProperty(forceAuthEditor, "selectedChoice", c -> context.notifyConfigChanged());
            // Listens on the model, so programmatic setValue calls, such as the one in activate,
            // also notify.
            timeoutEditor.getModel().addChangeListener(e -> context.notifyConfigChanged());
            Listen.toProperty(framingEditor, "selectedChoice", c -> context.notifyConfigChanged());
        }

        private static String bundleKey(String bundleKeySuffix) {
            return "perspective.Action.AuthChallenge." + bundleKeySuffix;
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // A null config is treated as an empty object, so every getter below comes back empty
            // and the defaults apply.
            if (config == null) {
                config = new JsonObject();
            }
            AuthChallengeActionConfig authChallengeActionConfig =
                GSON.fromJson(config, AuthChallengeActionConfig.class);
            String idp = authChallengeActionConfig.getIdp().orElse(null);
            idpEditor.setSelectedItem(idp);
            // Three-way mapping: absent becomes Project, true becomes Enable and false becomes
            // Disable. getConfig reverses it, with Project becoming null.
            ForceAuthChoice forceAuthChoice = authChallengeActionConfig.getForceAuth()
                .map(forceAuth -> forceAuth ? ForceAuthChoice.Enable : ForceAuthChoice.Disable)
                .orElse(ForceAuthChoice.Project);
            forceAuthEditor.setSelectedChoice(forceAuthChoice);
            // A missing timeout shows as 0, which getTimeoutValue reads back as unset. A config
            // with no timeout therefore saves without one.
            int timeout = authChallengeActionConfig.getTimeout().orElse(0);
            timeoutEditor.setValue(timeout);
            JsonElement payload = authChallengeActionConfig.getPayload().orElseGet(JsonObject::new);
            // A new model is installed on each activate. Each node change keeps the default
            // handling through super and then runs the notifier.
            payloadEditor.setModel(new DocumentModel(payload) {
                // Built once per model instance, so every change to this payload goes through the
                // same memoized runnable.
                final Runnable notifyLater =
                    EDTUtil.memoize(context::notifyConfigChanged);

                @Override
                protected void onNodeChanged(PropertyChangeEvent event) {
                    super.onNodeChanged(event);
                    notifyLater.run();
                }
            });
            FramingOption framing = authChallengeActionConfig.getFraming().orElse(FramingOption.SELF);
            framingEditor.setSelectedChoice(framing);
        }

        // A timeout below one minute counts as unset
        private Optional<Integer> getTimeoutValue() {
            // A value that fails integer conversion also counts as unset. For example, 0 gives
            // empty and so a null timeout, while 15 gives Optional.of(15).
            int timeout;
            try {
                timeout = TypeUtilities.toInteger(timeoutEditor.getValue());
            } catch (Exception ignored) {
                return Optional.empty();
            }
            return timeout < 1 ? Optional.empty() : Optional.of(timeout);
        }

        @Override
        public JsonObject getConfig() {
            String idp = idpEditor.getSelectedItem();
            ForceAuthChoice forceAuthChoice = forceAuthEditor.getSelectedChoice();
            Boolean forceAuth;
            // Project maps to null, so the built config carries no force-auth value. That matches
            // activate, where an absent value selects Project.
            switch (forceAuthChoice) {
                case Project:
                    forceAuth = null;
                    break;
                case Enable:
                    forceAuth = true;
                    break;
                case Disable:
                    forceAuth = false;
                    break;
                default:
                    forceAuth = null;
                    break;
            }
            Integer timeout = getTimeoutValue().orElse(null);
            // Saved exactly as the editor holds it, including any value that is not an object.
            JsonElement payload = payloadEditor.getJsonElement();
            FramingOption framing = framingEditor.getSelectedChoice();

            AuthChallengeActionConfig authChallengeActionConfig = AuthChallengeActionConfig.builder()
                .setIdp(idp)
                .setForceAuth(forceAuth)
                .setTimeout(timeout)
                .setPayload(payload)
                .setFraming(framing)
                .build();
            // getAsJsonObject throws IllegalStateException if the adapter produces anything other
            // than a JSON object.
            JsonElement config = GSON.toJsonTree(authChallengeActionConfig, AuthChallengeActionConfig.class);
            return config.getAsJsonObject();
        }
    }

    /**
     * Exists only in this editor to show a three-way choice for a nullable Boolean. Its constant
     * names are part of the bundle keys, so renaming one changes which label and tooltip are
     * looked up.
     */
    private enum ForceAuthChoice {
        Project, Enable, Disable
    }
}
