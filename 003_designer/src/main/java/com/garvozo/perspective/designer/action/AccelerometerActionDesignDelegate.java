/*
 * Provides the designer editor for an accelerometer action, letting the user pick Continuous,
 * Batch or Off mode and edit the matching settings stored as JSON. activate reads the stored mode
 * and builds the panel for it into a holder. It then listens for radio changes, swapping panels
 * and reporting a config change. getConfig asks whichever panel is held to write "mode", a
 * "config" object of sample rate and duration, and, for the two active modes, a free-form
 * "context" object from a JSON editor. Sample rate and duration spinners raise stored values to
 * their minimums.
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

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class AccelerometerActionDesignDelegate extends ActionDesignDelegate {

    /**
     * Lower bounds for the spinners; stored values below them are raised to them when a panel is
     * built.
     */
    private static final int MIN_SAMPLE_RATE = 10;
    /**
     * Batch duration also steps by this amount, so its spinner moves 200, 400, 600.
     */
    private static final int MIN_DURATION = 200;

    AccelerometerActionDesignDelegate() {
        super(
            "native/accelerometer",
            ActionConfig.ActionScope.C,
            "perspective.Action.Accelerometer.Name",
            "perspective.Action.Accelerometer.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        return new AccelerometerActionEditor(context);
    }

    /**
     * SAMPLE_RATE and DURATION name fields inside the nested "config" object, while MODE sits at
     * the top level of the action config.
     */
    private interface ConfigKey extends NativeActionConfigKey {
        String SAMPLE_RATE = "sampleRate";
        String DURATION = "duration";
        String MODE = "mode";
    }

    private static class AccelerometerActionEditor extends ActionConfigPanel {

        /**
         * Radio buttons to select the accelerometer mode.
         */
        private final JRadioButtonChoice<Mode> mode = new JRadioButtonChoice<>(
            Arrays.asList(Mode.values()),
            Mode.Continuous,
            0,
            16,
            0
        ) {
            // The tooltip key is the prefix plus the enum name, e.g. Batch gives
            // "perspective.Action.Accelerometer.ModeBatch".
            @Override
            protected String getTooltip(Mode choice) {
                return BundleUtil.i18n("perspective.Action.Accelerometer.Mode" + choice);
            }
        };

        /**
         * Holds the single panel for the current mode; getConfig reads from it, so activate must
         * have filled it before getConfig is called.
         */
        private final HolderPanel<ModePanel> holder = new HolderPanel<>();

        AccelerometerActionEditor(ActionEditContext context) {
            super(context, new MigLayout("ins 0"));

            add(HeaderLabel.forKey("perspective.Action.Accelerometer.Header.Mode"), "wrap r");
            add(mode, "wrap 8px");

            add(holder, "push, grow");
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // A missing mode defaults to Continuous; a stored name matching no Mode constant makes
            // valueOf throw IllegalArgumentException.
            Mode currentMode = Mode.valueOf(JsonUtilities.readString(config, ConfigKey.MODE, Mode.Continuous.name()));

            // The panel and selection are set before the listener is attached, so this initial
            // selection does not trigger notifyConfigChanged.
            setPanelForMode(currentMode, config);
            mode.setSelectedChoice(currentMode);

            // Each switch rebuilds the new panel from the config passed to activate, not from
            // values typed into the previous panel, then reports the change.
            Listen.toProperty(mode, "selectedChoice", (newMode) -> {
                setPanelForMode((Mode) newMode, config);
                context.notifyConfigChanged();
            });
        }

        private void setPanelForMode(Mode mode, JsonObject config) {

            ModePanel modePanel;
            switch (mode) {
                // Any unmatched mode falls through to the Off panel.
                default:
                case Off: {
                    modePanel = new OffPanel();
                    break;
                }
                case Continuous: {
                    modePanel = new ContinuousPanel(config);
                    break;
                }
                case Batch: {
                    modePanel = new BatchPanel(config);
                    break;
                }
            }

            holder.setComponent(modePanel);
        }

        @Override
        public JsonObject getConfig() {
            // A fresh object each time, so the held panel's apply decides every key that is
            // written.
            JsonObject config = new JsonObject();
            holder.getComponent().apply(config);
            return config;
        }

        private enum Mode {
            Continuous, Batch, Off
        }

        /**
         * Base for the mode panels; a new one is built on every mode switch and owns the widgets
         * whose values apply reads.
         */
        private abstract class ModePanel extends JPanel {
            ModePanel() {
                super(new MigLayout("ins 0"));
            }

            protected void commit() { }

            /**
             * Writes this mode's keys into the given top-level config object.
             */
            abstract void apply(JsonObject config);
        }

        private class OffPanel extends ModePanel {
            private OffPanel() { }

            @Override
            void apply(JsonObject config) {
                // Called from getConfig with an empty object, so this lookup finds nothing and Off
                // yields {"mode":"Off","config":{"duration":-1,"sampleRate":0}} with no context on
                // that path.
                JsonObject subConfig = JsonUtilities.readObject(config, "config").orElse(new JsonObject());
                subConfig.addProperty(ConfigKey.DURATION, -1);
                subConfig.addProperty(ConfigKey.SAMPLE_RATE, 0);

                config.addProperty(ConfigKey.MODE, Mode.Off.name());
                config.add("config", subConfig);
            }
        }

        private class ContinuousPanel extends ModePanel {
            JSpinner sampleRate;
            JsonEditor editor;

            ContinuousPanel(JsonObject config) {
                // Missing "config" or "context" objects become empty ones, so a blank action still
                // gets spinners at their minimums and an empty context editor.
                JsonObject subConfig = JsonUtilities.readObject(config, "config").orElse(new JsonObject());
                this.sampleRate = createSampleRate(subConfig);

                JsonObject subContext = JsonUtilities.readObject(config, "context").orElse(new JsonObject());
                this.editor = new JsonEditor(new DocumentModel(subContext) {
                    // Edits in the context JSON editor are reported through this wrapper around
                    // notifyConfigChanged, after the model's own change handling.
                    final Runnable notifyLater = EDTUtil.memoize(context::notifyConfigChanged);
                    @Override
                    protected void onNodeChanged(PropertyChangeEvent event) {
                        super.onNodeChanged(event);
                        notifyLater.run();
                    }
                }, false);

                var container = new JPanel(new MigLayout("ins 0"));
                container.add(HeaderLabel.forKey("perspective.Action.Accelerometer.Header.Settings"), "wrap r");
                container.add(new JLabel(BundleUtil.i18n("perspective.Action.Accelerometer.Label.SampleRate")));
                container.add(sampleRate, "wrap r");
                add(container, "wrap r");

                add(HeaderLabel.forKey("perspective.Action.Accelerometer.Header.Context"), "wrap r");
                add(editor, "push, grow, span 2");

                listen(sampleRate);
            }

            @Override
            void apply(JsonObject config) {
                JsonObject subConfig = new JsonObject();
                subConfig.addProperty(ConfigKey.SAMPLE_RATE, (Integer) sampleRate.getValue());
                // Continuous mode always writes duration 0; only Batch lets the user set it.
                subConfig.addProperty(ConfigKey.DURATION, 0);

                config.addProperty(ConfigKey.MODE, Mode.Continuous.name());
                config.add("config", subConfig);
                config.add("context", editor.getJsonElement());
            }
        }

        private class BatchPanel extends ModePanel {
            JSpinner sampleRate;
            JSpinner duration;
            JsonEditor editor;

            BatchPanel(JsonObject config) {
                JsonObject subConfig = JsonUtilities.readObject(config, "config").orElse(new JsonObject());
                this.sampleRate = createSampleRate(subConfig);

                // A missing duration defaults to 200; a stored 50 is raised to 200, while 1000 is
                // kept.
                int durationValue = JsonUtilities.readInteger(subConfig, ConfigKey.DURATION, MIN_DURATION);
                this.duration = new JSpinner(new SpinnerNumberModel(
                    Math.max(durationValue, MIN_DURATION), MIN_DURATION, Integer.MAX_VALUE, MIN_DURATION));

                JsonObject subContext = JsonUtilities.readObject(config, "context").orElse(new JsonObject());
                this.editor = new JsonEditor(new DocumentModel(subContext) {
                    final Runnable notifyLater = EDTUtil.memoize(context::notifyConfigChanged);
                    @Override
                    protected void onNodeChanged(PropertyChangeEvent event) {
                        super.onNodeChanged(event);
                        notifyLater.run();
                    }
                }, false);


                var container = new JPanel(new MigLayout("ins 0"));
                container.add(HeaderLabel.forKey("perspective.Action.Accelerometer.Header.Settings"), "wrap r");
                container.add(new JLabel(BundleUtil.i18n("perspective.Action.Accelerometer.Label.SampleRate")));
                container.add(sampleRate, "wrap r");
                container.add(new JLabel(BundleUtil.i18n("perspective.Action.Accelerometer.Label.Duration")));
                container.add(duration, "wrap r");
                add(container, "wrap r");

                add(HeaderLabel.forKey("perspective.Action.Accelerometer.Header.Context"), "wrap r");
                add(editor, "push, grow, span 2");

                listen(sampleRate, duration);
            }

            @Override
            void apply(JsonObject config) {
                JsonObject subConfig = new JsonObject();
                // Spinner values are Integers because both number models are built from int
                // arguments.
                subConfig.addProperty(ConfigKey.SAMPLE_RATE, (Integer) sampleRate.getValue());
                subConfig.addProperty(ConfigKey.DURATION, (Integer) duration.getValue());

                config.addProperty(ConfigKey.MODE, Mode.Batch.name());
                config.add("config", subConfig);
                config.add("context", editor.getJsonElement());
            }
        }

        /**
         * Shared by Continuous and Batch: missing or low rates become 10, e.g. a stored 5 shows as
         * 10, and the spinner steps by 100 up to Integer.MAX_VALUE.
         */
        static JSpinner createSampleRate(JsonObject subConfig) {
            int sampleRateValue = JsonUtilities.readInteger(subConfig, ConfigKey.SAMPLE_RATE, MIN_SAMPLE_RATE);
            return new JSpinner(new SpinnerNumberModel(
                Math.max(sampleRateValue, MIN_SAMPLE_RATE), MIN_SAMPLE_RATE, Integer.MAX_VALUE, 100));
        }

    }
}
