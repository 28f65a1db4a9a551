/*
 * Edits the settings of a format transform, choosing between a numeric format and a date/time
 * format. ConfigPanel holds a radio choice of format type and a holder that shows one
 * FormatTypePanel at a time: DateModePanel for DATETIME and NumericModePanel for every other type.
 * Each subpanel is built from a config object and reports its own format value, locale and time
 * zone, and getConfig assembles these into the saved "formatType", "formatValue", "locale" and
 * "timezone" keys. When the type changes, the current config is read back out, stripped of its
 * format value and fed to a fresh subpanel, so the locale and time zone carry over. Edits to the
 * controls call notifyConfigChanged on the edit context.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.common.config.binding.DatetimeLength;
import com.garvozo.perspective.common.config.binding.FormatTransformNumericMode;
import com.garvozo.perspective.common.config.binding.FormatTransformType;
import com.garvozo.perspective.common.config.constants.FormatTransformConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

import java.awt.EventQueue;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.jspecify.annotations.Nullable;

public class FormatTransformDesignDelegate extends BindingDesignDelegate {

    /**
     * Registers the type id "format" with the resource bundle keys for its name and description.
     */
    protected FormatTransformDesignDelegate() {
        super("format", "perspective.Transforms.Format.Name", "perspective.Transforms.Format.Desc");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext editContext) {
        return new ConfigPanel(editContext);
    }

    private static class ConfigPanel extends BindingConfigPanel implements FormatTransformConstants {
        /**
         * Offers every FormatTransformType constant, with NUMERIC preselected until initialize
         * sets the saved type.
         */
        JRadioButtonChoice<FormatTransformType> type = new JRadioButtonChoice<>(
            Arrays.asList(FormatTransformType.class.getEnumConstants()),
            FormatTransformType.NUMERIC, 0, 16, 0
        );
        /**
         * Holds the single active subpanel. getConfig and onTypeChoiceChanged both read it, so
         * initialize must fill it before either of them runs.
         */
        HolderPanel<FormatTypePanel> holder = new HolderPanel<>();

        /**
         * Constant names double as saved values: they are lower-cased on save (Percent becomes
         * "percent") and turned back with WordUtils.capitalizeFully on load.
         */
        enum NumericMode { Pattern, Integer, Number, Percent, Currency }
        enum DateMode {
            Pattern,
            Date,
            Time,
            DateTime;

            /**
             * DateTime is the only mode that answers true to both useDate and useTime, and Pattern
             * answers false to both.
             */
            boolean useDate() {
                return this == Date || this == DateTime;
            }

            boolean useTime() {
                return this == Time || this == DateTime;
            }
        }

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 6"), editContext);

            add(HeaderLabel.forKey("perspective.Transforms.Format.Type"), "wrap r");
            add(type, "wrap u");
            add(holder, "push, grow");
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // The type is saved lower-case and upper-cased for valueOf, so "datetime" gives
            // DATETIME. A missing key or null config gives NUMERIC, and a string matching no
            // constant makes valueOf throw IllegalArgumentException.
            String typeStr = JsonUtilities.readString(config, "formatType", FormatTransformType.NUMERIC.name().toLowerCase());
            FormatTransformType type = FormatTransformType.valueOf(typeStr.toUpperCase());

            this.type.setSelectedChoice(type);

            // DATETIME gets the date panel, every other type the numeric panel
            if (type == FormatTransformType.DATETIME) {
                holder.setComponent(new DateModePanel(config));
            } else {
                holder.setComponent(new NumericModePanel(config));
            }

            // Attached only after the initial choice is set, so loading the saved type is not
            // handled as a user change.
            Listen.toProperty(this.type, "selectedChoice", o -> onTypeChoiceChanged((FormatTransformType) o));
        }

        private void onTypeChoiceChanged(FormatTransformType type) {
            // Read from the old subpanel, which is still in the holder, so its locale and timezone
            // are passed on to the new one.
            JsonObject config = getConfig();
            config.remove("formatValue"); // shared between types, clear out any value that might be set

            // With no format value, a new NumericModePanel starts in Number mode and a new
            // DateModePanel starts in DateTime mode with both lengths at medium.
            if (type == FormatTransformType.DATETIME) {
                holder.setComponent(new DateModePanel(config));
            } else {
                holder.setComponent(new NumericModePanel(config));
            }

            editContext.notifyConfigChanged();
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();
            FormatTypePanel typePanel = holder.getComponent();

            config.addProperty("formatType", type.getSelectedChoice().name().toLowerCase());
            config.add("formatValue", typePanel.getFormatValue());

            // An auto choice, or no selection at all, writes no "locale" key.
            LocaleChoice locale = typePanel.getLocaleChoice();
            if (locale != null && !locale.isAuto()) {
                // Saved as a language tag, which is how it is read back. Example: en_US is saved
                // as "en-US".
                config.addProperty("locale", locale.locale.toLanguageTag());
            }

            // Only DateModePanel can add a "timezone" key; NumericModePanel always returns empty.
            typePanel.getTimezoneChoice().ifPresent(timezone -> config.addProperty("timezone", timezone));

            return config;
        }

        /**
         * The contract between ConfigPanel and its subpanels: each subpanel builds itself from a
         * config and hands back its share of the saved settings.
         */
        private abstract class FormatTypePanel extends JPanel {
            FormatTypePanel() {
                super(new MigLayout("ins 0, gapx 16px"));
            }
            abstract JsonElement getFormatValue();

            abstract LocaleChoice getLocaleChoice();
            abstract Optional<String> getTimezoneChoice();
        }

        private class NumericModePanel extends FormatTypePanel {
            JComboBox<NumericMode> mode = new JComboBox<>(NumericMode.values());
            JComboBox<LocaleChoice> localeChoice;
            JTextField pattern;

            NumericModePanel(JsonObject config) {
                localeChoice = createLocaleComboBox(config);
                pattern = new JTextField(15);

                // With no saved format value the panel starts in Number mode.
                String modeStr = JsonUtilities.readString(config, "formatValue", "number");
                if (FormatTransformNumericMode.isMode(modeStr)) {
                    // A named mode maps to its constant by capitalization, so "currency" gives
                    // Currency, and the pattern field is disabled because its text is not saved in
                    // that mode; any other string is shown as a custom pattern.
                    mode.setSelectedItem(NumericMode.valueOf(WordUtils.capitalizeFully(modeStr)));
                    pattern.setEnabled(false);
                } else {
                    mode.setSelectedItem(NumericMode.Pattern);
                    pattern.setText(modeStr);
                }

                add(HeaderLabel.forKey("perspective.Transforms.Format.Format"));
                add(HeaderLabel.forKey("perspective.Transforms.Format.Pattern"), "wrap r");
                add(mode);
                add(pattern, "wrap u");
                add(HeaderLabel.forKey("perspective.Transforms.Format.Locale"), "wrap r");
                add(localeChoice, "spanx 2");

                // Added after the initial selection, because JComboBox.setSelectedItem fires
                // action events and loading would otherwise report a change. It also enables the
                // pattern field only in Pattern mode.
                mode.addActionListener(e -> {
                    pattern.setEnabled(mode.getSelectedItem() == NumericMode.Pattern);
                    editContext.notifyConfigChanged();
                });

                Listen.toDocumentChange(pattern, p -> editContext.notifyConfigChanged());
            }

            @Override
            LocaleChoice getLocaleChoice() {
                return (LocaleChoice) localeChoice.getSelectedItem();
            }

            @Override
            Optional<String> getTimezoneChoice() {
                return Optional.empty();
            }

            @Override
            JsonElement getFormatValue() {
                NumericMode mode = (NumericMode) this.mode.getSelectedItem();
                assert mode != null;

                if (mode == NumericMode.Pattern)
                    return new JsonPrimitive(pattern.getText());

                // Pattern mode returns the field text unchanged; the other modes return the
                // lower-cased constant name that the constructor reads back.
                return new JsonPrimitive(mode.name().toLowerCase());
            }
        }

        private class DateModePanel extends FormatTypePanel {
            JComboBox<DateMode> mode = new JComboBox<>(DateMode.values());
            JComboBox<LocaleChoice> localeChoice;
            JComboBox<String> timezone;
            JComboBox<DatetimeLength> dateLength, timeLength;
            JTextField pattern;
            JPanel optionsPanel;

            DateModePanel(JsonObject config) {
                localeChoice = createLocaleComboBox(config);
                timezone = createTimezoneComboBox(config);
                dateLength = new JComboBox<>(DatetimeLength.values());
                timeLength = new JComboBox<>(DatetimeLength.values());

                pattern = new JTextField(15);

                optionsPanel = new JPanel(new MigLayout("ins 0, gapx 16px"));

                dateLength.setSelectedItem(DatetimeLength.MEDIUM);
                timeLength.setSelectedItem(DatetimeLength.MEDIUM);

                // The format value is either a string, for a custom pattern, or an object of
                // length names under "date" and/or "time". When it is absent or has any other
                // shape, the panel keeps DateTime with both lengths at medium.
                Optional<JsonElement> fv = JsonUtilities.read(config, "formatValue");

                DateMode initialMode = DateMode.DateTime;

                if (fv.isPresent()) {
                    JsonElement e = fv.get();

                    // string: pattern
                    // object: options
                    if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
                        initialMode = DateMode.Pattern;
                        pattern.setText(e.getAsString());
                    } else if (e.isJsonObject()) {
                        JsonObject o = e.getAsJsonObject();
                        boolean hasDate = o.has("date");
                        boolean hasTime = o.has("time");

                        // For example, {"date":"short"} gives Date mode with the date length SHORT
                        // and the time length left at MEDIUM, and {"time":"long"} gives Time mode.
                        // An object with neither key also falls through to Time.
                        initialMode = hasDate && hasTime
                            ? DateMode.DateTime
                            : hasDate
                                ? DateMode.Date
                                : DateMode.Time;

                        // a missing "date"/"time" length falls back to medium
                        dateLength.setSelectedItem(
                            DatetimeLength.valueOf(JsonUtilities.readString(e, "date", "medium").toUpperCase())
                        );
                        timeLength.setSelectedItem(
                            DatetimeLength.valueOf(JsonUtilities.readString(e, "time", "medium").toUpperCase())
                        );
                    }
                }

                // The initial options are built directly rather than through rebuildOptions, and
                // the listeners are added afterwards, so construction sends no config-changed
                // notice.
                mode.setSelectedItem(initialMode);
                buildOptions(initialMode);

                add(HeaderLabel.forKey("perspective.Transforms.Format.Format"));
                add(optionsPanel, "push, grow, spany 2");
                add(mode, "newline");

                JPanel bottomRow = new JPanel(new MigLayout("ins 0"));
                bottomRow.add(HeaderLabel.forKey("perspective.Transforms.Format.Locale"));
                bottomRow.add(HeaderLabel.forKey("perspective.Transforms.Format.TimeZone"), "wrap r");
                bottomRow.add(localeChoice);
                bottomRow.add(timezone);
                add(bottomRow, "newline, spanx 2");

                // invokeLater runs the rebuild after the current event dispatch has finished, not
                // inside the combo box's own action notification.
                mode.addActionListener(e -> EventQueue.invokeLater(this::rebuildOptions));
                Listen.toDocumentChange(pattern, s -> editContext.notifyConfigChanged());

                ActionListener notify = e -> editContext.notifyConfigChanged();
                dateLength.addActionListener(notify);
                timeLength.addActionListener(notify);
            }

            /**
             * Swaps the options panel's children to suit the selected mode. The pattern field and
             * both length combos are reused, so their values survive a switch between modes.
             */
            private void rebuildOptions() {
                optionsPanel.removeAll();
                DateMode mode = (DateMode) DateModePanel.this.mode.getSelectedItem();
                assert mode != null;
                buildOptions(mode);

                // Swing does not re-lay out or redraw a container on its own after children are
                // removed and added, so both calls are needed.
                optionsPanel.revalidate();
                optionsPanel.repaint();

                editContext.notifyConfigChanged();
            }

            /**
             * Used by both the constructor and rebuildOptions, and expects optionsPanel to be
             * empty when called.
             */
            private void buildOptions(DateMode mode) {
                if (mode == DateMode.Pattern) {
                    optionsPanel.add(HeaderLabel.forKey("perspective.Transforms.Format.Pattern"), "wrap r");
                    optionsPanel.add(pattern);
                } else if (mode.useDate() && mode.useTime()) {
                    optionsPanel.add(HeaderLabel.forKey("perspective.Transforms.Format.Date"));
                    optionsPanel.add(HeaderLabel.forKey("perspective.Transforms.Format.Time"), "wrap r");
                    optionsPanel.add(dateLength);
                    optionsPanel.add(timeLength);
                } else if (mode.useDate()) {
                    optionsPanel.add(HeaderLabel.forKey("perspective.Transforms.Format.Date"), "wrap r");
                    optionsPanel.add(dateLength);
                } else if (mode.useTime()) {
                    optionsPanel.add(HeaderLabel.forKey("perspective.Transforms.Format.Time"), "wrap r");
                    optionsPanel.add(timeLength);
                }
            }

            @Override
            LocaleChoice getLocaleChoice() {
                return (LocaleChoice) localeChoice.getSelectedItem();
            }

            /**
             * The "auto" entry, or no selection, means no "timezone" key; any other id, such as
             * "UTC", is saved as it is.
             */
            @Override
            Optional<String> getTimezoneChoice() {
                String timezone = (String) this.timezone.getSelectedItem();
                if (timezone == null || "auto".equals(timezone)) {
                    return Optional.empty();
                } else {
                    return Optional.of(timezone);
                }
            }

            @Override
            JsonElement getFormatValue() {
                DateMode mode = (DateMode) DateModePanel.this.mode.getSelectedItem();
                assert mode != null;

                if (mode == DateMode.Pattern)
                    return new JsonPrimitive(pattern.getText());

                JsonObject o = new JsonObject();
                DatetimeLength date = (DatetimeLength) dateLength.getSelectedItem();
                DatetimeLength time = (DatetimeLength) timeLength.getSelectedItem();

                assert date != null;
                assert time != null;

                // Only the lengths for the parts the mode shows are saved. Date mode with SHORT
                // gives {"date":"short"} even if the hidden time combo holds another length.
                if (mode == DateMode.DateTime) {
                    o.addProperty("date", date.name().toLowerCase());
                    o.addProperty("time", time.name().toLowerCase());
                } else if (mode == DateMode.Date) {
                    o.addProperty("date", date.name().toLowerCase());
                } else { // Time
                    o.addProperty("time", time.name().toLowerCase());
                }

                return o;
            }
        }

        /**
         * Wraps a Locale for the combo box. A null locale means auto: it is shown as "auto" and is
         * never saved.
         */
        private class LocaleChoice {
            final Locale locale;

            private LocaleChoice(Locale locale) {
                this.locale = locale;
            }

            boolean isAuto() {
                return locale == null;
            }

            /**
             * Equality by the wrapped locale lets a choice freshly built from a saved tag select
             * the matching list entry through JComboBox.setSelectedItem.
             */
            @Override
            public boolean equals(Object obj) {
                return obj instanceof LocaleChoice && Objects.equals(locale, ((LocaleChoice) obj).locale);
            }

            @Override
            public String toString() {
                return locale == null ? "auto" : locale.getDisplayName();
            }
        }

        /**
         * Lists auto first, then every available locale sorted by display name, and preselects the
         * saved "locale".
         */
        JComboBox<LocaleChoice> createLocaleComboBox(JsonObject config) {
            List<LocaleChoice> choices = new ArrayList<>();

            choices.add(new LocaleChoice(null));
            choices.addAll(Arrays.stream(Locale.getAvailableLocales())
                .sorted(Comparator.comparing(Locale::getDisplayName))
                .map(LocaleChoice::new)
                .collect(Collectors.toList())
            );

            JComboBox<LocaleChoice> combo = new JComboBox<>(choices.toArray(new LocaleChoice[0]));

            // A missing or blank "locale" selects index 0, the auto entry.
            String localeStr = JsonUtilities.readString(config, "locale", "");
            if (StringUtils.isNotBlank(localeStr))
                combo.setSelectedItem(new LocaleChoice(Locale.forLanguageTag(localeStr)));
            else
                combo.setSelectedIndex(0);

            // Added after the initial selection so that loading does not report a change.
            combo.addActionListener(e -> editContext.notifyConfigChanged());

            return combo;
        }

        JComboBox<String> createTimezoneComboBox(JsonObject config) {
            // Puts "auto" at index 0, ahead of all the time zone ids the JVM knows.
            String[] choices = ArrayUtils.add(TimeZone.getAvailableIDs(), 0, "auto");

            JComboBox<String> combo = new JComboBox<>(choices);
            String timezoneStr = JsonUtilities.readString(config, "timezone", "");
            if (StringUtils.isNotBlank(timezoneStr))
                combo.setSelectedItem(timezoneStr);
            else
                combo.setSelectedIndex(0);

            combo.addActionListener(e -> editContext.notifyConfigChanged());

            return combo;
        }

        /**
         * Reports the panel's height as fixed.
         */
        @Override
        public boolean isHeightAdjustable() {
            return false;
        }
    }
}
