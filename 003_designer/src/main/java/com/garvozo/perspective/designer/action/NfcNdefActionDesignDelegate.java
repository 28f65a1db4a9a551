/*
 * Edits an action config with two parts. A nested "config" object holds the enable and
 * continuousRead flags, shown as a three-way Single/Continuous/Off radio choice. A free-form
 * "context" JSON object is edited in a shared JsonEditor. activate derives the mode from the
 * flags, swaps the holder's panel to match and installs a new document model for the context;
 * getConfig rebuilds both parts from the current choice and editor. Mode changes and context edits
 * both report through context.notifyConfigChanged.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;

import java.beans.PropertyChangeEvent;
import java.util.Arrays;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class NfcNdefActionDesignDelegate extends ActionDesignDelegate {

    public NfcNdefActionDesignDelegate() {
        super(
            "native/ndef",
            ActionConfig.ActionScope.C,
            "perspective.Action.NfcNdef.Name",
            "perspective.Action.NfcNdef.Desc");
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new BarcodeActionEditor(context);
    }

    /**
     * Keys of the nested "config" object; getConfig writes both as booleans.
     */
    private static interface ConfigKey extends NativeActionConfigKey {
        public static final String ENABLE = "enable";
        public static final String CONTINUOUS_READ = "continuousRead";
    }

    private static class BarcodeActionEditor extends ActionConfigPanel {

        private final JRadioButtonChoice<Mode> mode = new JRadioButtonChoice<>(
            Arrays.asList(Mode.values()),
            Mode.Continuous,
            0,
            16,
            0) {
            @Override
            protected String getTooltip(Mode choice) {
                return BundleUtil.i18n("perspective.Action.NfcNdef.Mode" + choice);
            }
        };

        /**
         * One editor lives for the panel's whole life: activate replaces only its model, and each
         * NfcContextPanel re-adds this same component.
         */
        private final JsonEditor editor = new JsonEditor(new DocumentModel(new JsonObject()), false);
        private final HolderPanel<JPanel> holder = new HolderPanel<>();

        BarcodeActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0", "[]16px[]"));

            add(HeaderLabel.forKey("perspective.Action.NfcNdef.Header.Mode"), "wrap r");
            add(mode, "wrap 8px");
            add(holder, "push, grow");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // Missing keys default to enabled and not continuous, which resolves to Single.
            JsonObject subConfig = JsonUtilities.readObject(config, "config").orElse(new JsonObject());
            boolean isEnabled = JsonUtilities.readBoolean(subConfig, ConfigKey.ENABLE, true);
            boolean isContinuous = JsonUtilities.readBoolean(subConfig, ConfigKey.CONTINUOUS_READ, false);
            Mode currentMode = Mode.fromSetting(isEnabled, isContinuous);

            // The panel is set and the choice selected before the listener is registered, so
            // loading does not report a change.
            setPanelForMode(currentMode);
            mode.setSelectedChoice(currentMode);
            Listen.toProperty(mode, "selectedChoice", newMode -> {
                setPanelForMode((Mode) newMode);

                context.notifyConfigChanged();
            });

            JsonObject subContext = JsonUtilities.readObject(config, "context").orElse(new JsonObject());
            // A fresh model on each activate wraps the "context" object, and a missing one starts
            // as an empty object.
            editor.setModel(new DocumentModel(subContext) {
                final Runnable notifyLater = EDTUtil.memoize(context::notifyConfigChanged);

                @Override
                protected void onNodeChanged(PropertyChangeEvent event) {
                    // super runs first so the model has handled the change before notifyLater
                    // runs; notifyLater wraps context::notifyConfigChanged through EDTUtil.memoize
                    // instead of notifying directly.
                    super.onNodeChanged(event);
                    notifyLater.run();
                }
            });
        }

        private void setPanelForMode(Mode mode) {
            // Off gets an empty panel, hiding the JSON editor. Any other mode adds the shared
            // editor to a new NfcContextPanel, which takes it from its previous parent, as Swing
            // does on add.
            JPanel component = (mode == Mode.Off) ? new NfcNoContextPanel() : new NfcContextPanel();
            holder.setComponent(component);
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            JsonObject subConfig = new JsonObject();

            Mode currentMode = mode.getSelectedChoice();
            subConfig.addProperty(ConfigKey.ENABLE, currentMode.enabled);
            subConfig.addProperty(ConfigKey.CONTINUOUS_READ, currentMode.continuous);
            config.add("config", subConfig);

            // The context is written in every mode, including Off, so its content is kept while
            // the editor is hidden.
            config.add("context", editor.getJsonElement());

            return config;
        }

        private enum Mode {
            Single(true, false),
            Continuous(true, true),
            Off(false, false);

            final boolean enabled;
            final boolean continuous;

            Mode(boolean enabled, boolean continuous) {
                this.enabled = enabled;
                this.continuous = continuous;
            }

            /**
             * Returns the first constant whose flags match. The one unmatched pair, enabled false
             * with continuous true, falls back to Single, so it loads as Single and is saved back
             * as enable true, continuousRead false.
             */
            static Mode fromSetting(boolean enabled, boolean continuous) {
                return Arrays.stream(values())
                    .filter(it -> it.enabled == enabled && it.continuous == continuous)
                    .findFirst()
                    .orElse(Single);
            }
        }

        private class NfcContextPanel extends JPanel {
            NfcContextPanel() {
                super(new MigLayout("ins 0"));

                add(HeaderLabel.forKey("perspective.Action.NfcNdef.Header.Context"), "wrap r");
                add(editor, "push, grow");
            }
        }

        /**
         * Has no children; it fills the holder while Off is selected, so the editor is not shown.
         */
        private class NfcNoContextPanel extends JPanel {
            NfcNoContextPanel() {
                super(new MigLayout("ins 0"));
            }

        }
    }
}
