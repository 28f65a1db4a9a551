/*
 * Edits a tag history binding in a Swing form and turns it back into JSON. The constructor lays
 * out the return format choice and the calculations, query mode, time range and tag selection
 * sub-panels. initialize parses the JSON into a mutable observable config, fills every widget from
 * it, and only then registers listeners that copy widget edits back into that config. Every
 * property change on the config is passed to the edit context, and getConfig serializes the same
 * config object. initialize must run before getConfig, because config stays null until then.
 */
package com.garvozo.perspective.designer.binding.taghistory;

import static com.garvozo.ignition.client.util.gui.Listen.toCombobox;
import static com.garvozo.ignition.client.util.gui.Listen.toDocumentChange;
import static com.garvozo.ignition.client.util.gui.Listen.toProperty;
import static com.garvozo.ignition.client.util.gui.Listen.toStateChange;

import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.binding.PollingConfig;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig.ValueFormat;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.binding.ExpressionField;
import com.garvozo.perspective.designer.binding.PollingOptionPanel;

import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class TagHistoryBindingConfigPanel extends BindingConfigPanel {

    private static final LoggerEx log = PerspectiveModule.getLogger("TagHistoryBindingConfigPanel");

    /**
     * Offers every ReturnFormat value, with Wide selected until initialize applies the stored
     * format.
     */
    private final JRadioButtonChoice<ReturnFormat> returnFormat =
        new JRadioButtonChoice<>(Arrays.asList(ReturnFormat.values()),
            ReturnFormat.Wide,
            0,
            8,
            0
        );

    private final QueryModePanel queryModePanel = new QueryModePanel();
    private final CalculationsPanel calculationsPanel = new CalculationsPanel();
    private final TimeRangePanel timeRangePanel = new TimeRangePanel();
    private final TagSelectionPanel tagSelectionPanel;

    private final JComboBox<ValueFormat> valueFormat;

    private final JCheckBox ignoreBadQuality;
    private final JCheckBox preventInterpolation;
    private final JCheckBox enableValueCache;

    /**
     * Null until initialize runs; the sub-panels get this same instance and write their edits
     * straight into it.
     */
    private MutableObservableTagHistoryBindingConfig config;

    @SuppressWarnings("unchecked")
    public TagHistoryBindingConfigPanel(BindingEditContext context) {
        // MigLayout hidemode 3 takes invisible components out of the layout, so hiding the
        // calculations panel leaves no gap.
        super(new MigLayout("ins 0, hidemode 3"), context);

        tagSelectionPanel = new TagSelectionPanel(editContext);

        add(new HeaderLabel("Return Format"), "wrap");
        add(returnFormat, "wrap");
        add(calculationsPanel, "pushx, growx, wrap");
        add(queryModePanel, "pushx, growx, wrap");
        add(timeRangePanel, "pushx, growx, wrap");
        add(tagSelectionPanel, "push, grow");

        valueFormat = new JComboBox<>(ValueFormat.values());
        ignoreBadQuality = new JCheckBox("Ignore Bad Quality");
        preventInterpolation = new JCheckBox("Prevent Interpolation");
        enableValueCache = new JCheckBox(BundleUtil.i18n("perspective.Binding.ValueCache"));
        enableValueCache.setToolTipText(BundleUtil.i18n("perspective.Binding.ValueCache.Tooltip"));

        // This listener is not tied to any config and exists for the panel's whole life: it shows
        // the calculations panel only for Calculations and lets the query mode panel add or remove
        // AsStored.
        toProperty(returnFormat, "selectedChoice", choice -> {
            calculationsPanel.setVisible(choice == ReturnFormat.Calculations);
            queryModePanel.setReturnFormat((ReturnFormat) choice);
        });
    }

    @Override
    public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
        // Lays the checkboxes out in one row and ends it with a related gap; on the next row the
        // label spans four cells and is split with the value format combo.
        JPanel options = new JPanel(new MigLayout("ins 0, gapx 8px"));
        options.add(enableBinding);
        options.add(overlayOptOut);
        options.add(ignoreBadQuality);
        options.add(preventInterpolation);
        options.add(enableValueCache, "wrap r");
        options.add(new JLabel("Value Format"), "spanx 4, split");
        options.add(valueFormat);
        return options;
    }

    @Override
    public void initialize(@Nullable JsonObject json) {
        // A null input and an unparseable one both end with a default config, so the widget setup
        // below always has a config to read.
        if (json == null) {
            config = new MutableObservableTagHistoryBindingConfig();
        } else {
            try {
                config = new MutableObservableTagHistoryBindingConfig(TagHistoryBindingConfig.fromJson(json));
            } catch (ConfigurationException e) {
                log.warn("Found un-parseable tag history binding config.", e);
                config = new MutableObservableTagHistoryBindingConfig();
            }
        }

        // Setting the return format first fires the constructor listener, so AsStored is already
        // gone from the query mode list when queryModePanel.initialize selects the stored mode.
        returnFormat.setSelectedChoice(config.getReturnFormat());
        queryModePanel.initialize(config);
        calculationsPanel.initialize(config);
        timeRangePanel.initialize(config);
        tagSelectionPanel.initialize(config);

        ignoreBadQuality.setSelected(config.isIgnoreBadQuality());
        preventInterpolation.setSelected(config.isPreventInterpolation());
        enableValueCache.setSelected(config.isEnableValueCache());
        valueFormat.setSelectedItem(config.getValueFormat());

        // These listeners are added after the widgets are filled, so filling them does not write
        // the same values back into the config.
        toProperty(returnFormat, "selectedChoice", choice -> config.setReturnFormat((ReturnFormat) choice));
        toStateChange(ignoreBadQuality, config::setIgnoreBadQuality);
        toStateChange(preventInterpolation, config::setPreventInterpolation);
        toStateChange(enableValueCache, config::setEnableValueCache);
        toCombobox(valueFormat, config::setValueFormat);

        // Any config setter, whether called from this panel or a sub-panel, makes the designer see
        // the binding as changed.
        config.addPropertyChangeListener(evt -> editContext.notifyConfigChanged());
    }

    @Override
    public JsonObject getConfig() {
        JsonObject obj = config.createTagHistoryBindingConfig();
        // The JSON is pretty-printed only when trace logging is on, so the Gson work is skipped
        // otherwise.
        if (log.isTraceEnabled()) {
            log.trace(new GsonBuilder().setPrettyPrinting().create().toJson(obj));
        }
        return obj;
    }

    /**
     * Both sub-panels use this for their unit dropdowns; HOUR holds only until initialize sets the
     * stored unit.
     */
    private JComboBox<TimeUnits> buildTimeUnitDropdown() {
        JComboBox<TimeUnits> dropdown = new JComboBox<>(TimeUnits.values());
        dropdown.setSelectedItem(TimeUnits.HOUR);
        return dropdown;
    }

    /**
     * Shows start and end expression fields for Historical, and for any other mode shows the
     * most-recent amount, its units and the polling options. The fields are built once and kept
     * across rebuilds, so text typed in one mode is still there after switching back.
     */
    class TimeRangePanel extends JPanel {

        JComboBox<TimeRangeMode> rangeType = new JComboBox<>(TimeRangeMode.values());

        JPanel optionsPanel;

        ExpressionField start;
        ExpressionField end;
        ExpressionField mostRecent;
        JComboBox<TimeUnits> mostRecentUnits;

        PollingOptionPanel polling;

        TimeRangePanel() {
            super(new MigLayout("ins 0, gapx 8px"));

            // A selection must exist before build, which casts it and branches on it.
            rangeType.setSelectedItem(TimeRangeMode.Historical);

            start = new ExpressionField(editContext, 30);
            end = new ExpressionField(editContext, 30);
            mostRecent = new ExpressionField(editContext);
            mostRecentUnits = buildTimeUnitDropdown();

            polling = new PollingOptionPanel(editContext);

            optionsPanel = new JPanel(new MigLayout("ins 0, gapx 8px"));
            build();

            add(new HeaderLabel("Time Range"));
            // The options panel spans two rows, so the header sits above the mode combo in the
            // first column and the options sit to their right.
            add(optionsPanel, "spany 2, wrap");
            add(rangeType, "ay 0%, wmin 140px");

            // This registers a rebuild whenever the mode changes; initialize later adds a second
            // listener on the same combo that stores the mode in the config.
            toCombobox(rangeType, changedType -> rebuild());
        }

        void initialize(MutableObservableTagHistoryBindingConfig config) {
            rangeType.setSelectedItem(config.getTimeRangeMode());
            start.setText(config.getStartDate());
            end.setText(config.getEndDate());
            mostRecent.setText(config.getMostRecent());
            mostRecentUnits.setSelectedItem(config.getMostRecentUnits());
            polling.initialize(config.getPolling());

            toCombobox(rangeType, config::setTimeRangeMode);
            toDocumentChange(start, config::setStartDate);
            toDocumentChange(end, config::setEndDate);
            toDocumentChange(mostRecent, config::setMostRecent);
            toCombobox(mostRecentUnits, config::setMostRecentUnits);

            // The polling panel reports its changes as the pollingConfig property instead of
            // through a document or combo event.
            toProperty(polling, "pollingConfig", newConfig -> config.setPolling((PollingConfig) newConfig));

        }

        void rebuild() {
            // removeAll drops the old layout, and revalidate and repaint are needed to make Swing
            // lay out and redraw the new children.
            optionsPanel.removeAll();
            build();
            optionsPanel.revalidate();
            optionsPanel.repaint();
        }

        void build() {
            TimeRangeMode range = (TimeRangeMode) rangeType.getSelectedItem();
            // The assert only runs with assertions enabled; otherwise a null mode falls into the
            // else branch.
            assert range != null;

            if (range == TimeRangeMode.Historical) {
                optionsPanel.add(new HeaderLabel("Start Date"));
                optionsPanel.add(new HeaderLabel("End Date"), "wrap");
                optionsPanel.add(start);
                optionsPanel.add(end);
            } else {
                optionsPanel.add(new HeaderLabel("Most Recent"), "wrap");
                optionsPanel.add(mostRecent);
                optionsPanel.add(mostRecentUnits, "wrap");

                optionsPanel.add(new HeaderLabel("Polling"), "wrap");
                optionsPanel.add(polling, "spanx 2");
            }
        }

    }

    class QueryModePanel extends JPanel {

        JComboBox<QueryMode> queryMode;
        ExpressionField pointCount;
        ExpressionField period;
        JComboBox<TimeUnits> periodUnits;

        JPanel queryModeOptions = new JPanel(new MigLayout("ins 0, gapx 8px"));

        /**
         * Holds the last return format seen, so setReturnFormat can tell when it is leaving
         * Calculations and must add AsStored back.
         */
        ReturnFormat currentFormat;

        QueryModePanel() {
            super(new MigLayout("ins 0, gapx 8px"));

            queryMode = new JComboBox<>(QueryMode.values());
            queryMode.setSelectedItem(QueryMode.PointCount);

            pointCount = new ExpressionField(editContext);
            period = new ExpressionField(editContext);
            periodUnits = buildTimeUnitDropdown();

            build();

            add(new HeaderLabel("Query Mode"));
            add(queryModeOptions, "pushx, growx, spany 2, wrap u");
            add(queryMode, "wmin 140px");

            // The listener registered here only rebuilds the options area; initialize adds the
            // listener that writes to the config.
            toCombobox(queryMode, newMode -> rebuild());
        }

        void initialize(MutableObservableTagHistoryBindingConfig config) {
            queryMode.setSelectedItem(config.getQueryMode());
            pointCount.setText(config.getPointExpression());
            period.setText(config.getPeriodExpression());
            periodUnits.setSelectedItem(config.getPeriodUnits());
            currentFormat = config.getReturnFormat();

            toCombobox(queryMode, config::setQueryMode);
            toDocumentChange(pointCount, config::setPointExpression);
            toDocumentChange(period, config::setPeriodExpression);
            toCombobox(periodUnits, config::setPeriodUnits);

        }

        void rebuild() {
            queryModeOptions.removeAll();
            build();
            queryModeOptions.revalidate();
            queryModeOptions.repaint();
        }

        void build() {
            QueryMode mode = (QueryMode) queryMode.getSelectedItem();
            assert mode != null;

            // Any mode other than PointCount or Periodic, such as AsStored, adds nothing and
            // leaves the options area empty.
            if (mode == QueryMode.PointCount) {
                queryModeOptions.add(new HeaderLabel("Point Count"), "wrap");
                queryModeOptions.add(pointCount);
            } else if (mode == QueryMode.Periodic) {
                queryModeOptions.add(new HeaderLabel("Period"), "wrap");
                queryModeOptions.add(period);
                queryModeOptions.add(periodUnits);
            }
        }

        void setReturnFormat(ReturnFormat newFormat) {
            if (newFormat == ReturnFormat.Calculations) {
                // Moving the selection to PointCount before the removal keeps the combo from
                // choosing a replacement item by itself.
                if (queryMode.getSelectedItem() == QueryMode.AsStored) {
                    queryMode.setSelectedItem(QueryMode.PointCount);
                }
                queryMode.removeItem(QueryMode.AsStored);
            } else if (currentFormat == ReturnFormat.Calculations) {
                queryMode.addItem(QueryMode.AsStored);
            }
            currentFormat = newFormat;
        }

    }

}
