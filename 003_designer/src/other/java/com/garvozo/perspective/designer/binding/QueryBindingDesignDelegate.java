/*
 * Supplies the designer editing pane for query bindings: the delegate hands out a ConfigPanel that
 * wraps a direct/expression query chooser, a return-format combo, polling options and two
 * checkboxes. initialize reads a JSON binding config into these widgets, and getConfig rebuilds a
 * fresh JSON object from them, leaving out values that equal their defaults (auto format, cache
 * and designer limit on, polling off). The chooser's change listener and a debounced query-path
 * listener call notifyConfigChanged on the edit context, while the checkboxes and combo are handed
 * to listen() once loading is done. In expression mode, each parameter's type and datatype travel
 * in a separate "parametersMeta" object beside the plain string values in "parameters".
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.designer.db.namedquery.DirectModePanel;
import com.garvozo.ignition.designer.db.namedquery.DualModeQueryChoicePanel;
import com.garvozo.ignition.designer.db.namedquery.ExpressionModePanel;
import com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable;
import com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable.ParameterData;
import com.garvozo.ignition.designer.mvvm.Debouncer;
import com.garvozo.ignition.designer.scripteditor.component.SingleLineExpressionEditor;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.common.config.binding.QueryParameterMetadata;
import com.garvozo.perspective.common.config.binding.QueryPathMode;
import com.garvozo.perspective.common.config.binding.QueryReturnFormat;
import com.garvozo.perspective.common.config.constants.QueryBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The base class receives "query" and two bundle keys for the binding's name and description; the
 * icon is the vector icon named "database".
 */
public class QueryBindingDesignDelegate extends BindingDesignDelegate implements QueryBindingConstants {

    protected QueryBindingDesignDelegate() {
        super("query", "perspective.Binding.Query.Name", "perspective.Binding.Query.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("database");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new QueryBindingDesignDelegate.ConfigPanel(context);
    }

    /**
     * Owns every widget of the query editor and converts between them and the binding's JSON
     * config in both directions.
     */
    private static class ConfigPanel extends BindingConfigPanel {

        private final DualModeQueryChoicePanel queryChoicePanel;
        private final PollingOptionPanel polling;
        /**
         * Initialized at declaration, so it is already non-null when the constructor calls
         * createQueryPanel, which places it in the chooser's bottom row.
         */
        private final JComboBox<QueryReturnFormat> returnFormat = new JComboBox<>(QueryReturnFormat.values());
        private final JCheckBox enableValueCache;
        private final JCheckBox designerUseLimit;

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0"), editContext);

            // The chooser is built and added first and takes all spare room; polling and the
            // checkboxes are created but not added here, because createOptionsPanel places them.
            queryChoicePanel = createQueryPanel();
            add(queryChoicePanel, "wrap, push, grow");

            polling = new PollingOptionPanel(editContext);

            enableValueCache = new JCheckBox(BundleUtil.i18n("perspective.Binding.ValueCache"));
            enableValueCache.setToolTipText(BundleUtil.i18n("perspective.Binding.ValueCache.Tooltip"));

            designerUseLimit = new JCheckBox(BundleUtil.i18n("perspective.Binding.Query.DesignerUseLimit"));
            designerUseLimit.setToolTipText(BundleUtil.i18n("perspective.Binding.Query.DesignerUseLimit.Tooltip"));
        }

        @Override
        public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
            JPanel options = new JPanel(new MigLayout("ins 0, gapx 8px"));

            options.add(enableBinding);
            options.add(overlayOptOut);
            options.add(enableValueCache);
            // "wrap r" ends the row after the four checkboxes, so the polling panel sits on its
            // own line spanning those four columns.
            options.add(designerUseLimit, "wrap r");
            options.add(polling, "spanx 4");

            return options;
        }

        /**
         * Creates the panel with direct/expression modes that has the query chooser.
         */
        private DualModeQueryChoicePanel createQueryPanel() {
            // The anonymous subclasses override the chooser's factory methods so both parameter
            // tables edit column 3 with ExpressionField, the expression-mode path uses a
            // binding-aware editor, and the return-format combo is added as the extra bottom row.
            var panel = new DualModeQueryChoicePanel(editContext.getDesignerContext(), new JButton[0], false) {
                @Override
                protected DirectModePanel createDirectModePanel() {
                    return new DirectModePanel(editContext.getDesignerContext(), new JButton[0], false) {
                        @Override
                        protected ParameterChoiceTable createParameterTable() {
                            var table = new ParameterChoiceTable() {
                                @Override
                                public TableCellRenderer getCellRenderer(int row, int column) {
                                    // Only column 3 renders and edits through ExpressionField;
                                    // every other column keeps the table's default renderer and
                                    // editor.
                                    if (column == 3) {
                                        return ExpressionField.createTableCellRenderer();
                                    } else {
                                        return super.getCellRenderer(row, column);
                                    }
                                }

                                @Override
                                public TableCellEditor getCellEditor(int row, int column) {
                                    if (column == 3) {
                                        // A new editor is built for each request, bound to this
                                        // panel's edit context.
                                        return ExpressionField.createTableCellEditor(editContext);
                                    } else {
                                        return super.getCellEditor(row, column);
                                    }
                                }

                                @Override
                                @SuppressWarnings("RedundantMethodOverride") // consumes editor as non-null
                                public Component prepareEditor(@NonNull TableCellEditor editor, int row, int column) {
                                    Object value = getValueAt(row, column);
                                    boolean isSelected = isCellSelected(row, column);
                                    return editor.getTableCellEditorComponent(this, value, isSelected, row, column);
                                }
                            };
                            // With this standard JTable property, editing stops when the table
                            // loses focus, so a value still in a cell editor is committed instead
                            // of left pending.
                            table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                            return table;
                        }
                    };
                }

                @Override
                protected ExpressionModePanel createExpressionModePanel() {
                    return new ExpressionModePanel(editContext.getDesignerContext(), new JButton[0]) {
                        @Override
                        protected ExpressionQueryPathPanel createPathPanel() {
                            var pathPanel = new ExpressionQueryPathPanel(editContext.getDesignerContext()) {
                                @Override
                                protected SingleLineExpressionEditor createExpressionEditor() {
                                    return new BindingSingleLineExpressionEditor(editContext);
                                }
                            };

                            // Changes to the queryPath property go through a Debouncer created
                            // with 300 and updateDisplay, rather than calling notifyConfigChanged
                            // on every change.
                            var debouncer = new Debouncer<>(300, evt -> updateDisplay());
                            pathPanel.addPropertyChangeListener("queryPath", debouncer::update);

                            return pathPanel;
                        }

                        @Override
                        protected ParameterChoiceTable createParameterTable() {
                            // Same column 3 handling as the direct-mode table, but constructed
                            // with the true flag.
                            var table = new ParameterChoiceTable(true) {
                                @Override
                                public TableCellRenderer getCellRenderer(int row, int column) {
                                    if (column == 3) {
                                        return ExpressionField.createTableCellRenderer();
                                    } else {
                                        return super.getCellRenderer(row, column);
                                    }
                                }

                                @Override
                                public TableCellEditor getCellEditor(int row, int column) {
                                    if (column == 3) {
                                        return ExpressionField.createTableCellEditor(editContext);
                                    } else {
                                        return super.getCellEditor(row, column);
                                    }
                                }

                                @Override
                                @SuppressWarnings("RedundantMethodOverride") // consumes editor as non-null
                                public Component prepareEditor(@NonNull TableCellEditor editor, int row, int column) {
                                    Object value = getValueAt(row, column);
                                    boolean isSelected = isCellSelected(row, column);
                                    return editor.getTableCellEditorComponent(this, value, isSelected, row, column);
                                }
                            };
                            table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                            return table;
                        }
                    };
                }

                @Override
                protected Optional<JComponent> createExtraBottomRowComponent() {
                    // The header label sits above the combo, which is inset by 2px.
                    var returnFormatPanel = new JPanel(new MigLayout("ins 0"));
                    returnFormatPanel.add(HeaderLabel.forKey("perspective.Binding.Query.ReturnFormat"), "wrap");
                    returnFormatPanel.add(returnFormat, "gapleft 2px");
                    return Optional.of(returnFormatPanel);
                }
            };

            // Any change reported by the chooser, in either mode, marks the binding config as
            // changed.
            panel.addChangeListener(e -> editContext.notifyConfigChanged());

            return panel;
        }

        /**
         * Only forwards to notifyConfigChanged; it is the callback the debounced query-path
         * listener runs.
         */
        private void updateDisplay() {
            editContext.notifyConfigChanged();
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // readMode upper-cases the stored "mode" and defaults to DIRECT when the key is
            // absent; a value that names no QueryPathMode makes valueOf throw
            // IllegalArgumentException.
            QueryPathMode mode = readMode(config);
            String queryPath = JsonUtilities.readString(config, "queryPath", "");
            Map<String, Object> parameters = new HashMap<>();

            // Each parameter is stored as a string, with "" as the default, e.g.
            // {"id":"{view.params.id}"} gives the entry id → "{view.params.id}".
            JsonUtilities.readObject(config, "parameters").ifPresent(paramObject -> {
                for (String paramName : paramObject.keySet()) {
                    parameters.put(paramName, JsonUtilities.readString(paramObject, paramName, ""));
                }
            });

            // Set the panel's mode
            queryChoicePanel.setPathMode(mode == QueryPathMode.EXPRESSION
                ? DualModeQueryChoicePanel.PathMode.EXPRESSION
                : DualModeQueryChoicePanel.PathMode.DIRECT);

            // Load the configuration into the panel
            queryChoicePanel.setConfig(queryPath, parameters);
            // Runs after setConfig has loaded the path and values, so the type and datatype
            // restored here are combined with values from the same parameters map.
            restoreParameterMetadata(mode, config, parameters);

            // Polling reads its own settings from the same config object.
            polling.initialize(config);

            // Set return format from config
            returnFormat.setSelectedItem(
                JsonUtilities.read(config, "returnFormat")
                    .map(e -> QueryReturnFormat.valueOf(e.getAsJsonPrimitive().getAsString()))
                    .orElse(QueryReturnFormat.auto));

            // A missing key means true, which matches getConfig writing the key only when the box
            // is cleared.
            designerUseLimit.setSelected(JsonUtilities.readBoolean(config, "designerUseLimit", true));
            enableValueCache.setSelected(QueryBindingConfig.readEnableValueCacheSetting(config));

            // Called last, after every widget already holds its loaded value.
            listen(designerUseLimit, enableValueCache);
            listen(returnFormat);
        }

        /**
         * Rebuilds full parameter data only for expression mode when "parametersMeta" exists;
         * entries whose metadata parses to null are skipped.
         */
        private void restoreParameterMetadata(
            QueryPathMode mode,
            @Nullable JsonObject config,
            Map<String, Object> parameters)
        {
            if (mode == QueryPathMode.EXPRESSION && config != null && config.has("parametersMeta")) {
                JsonObject metaObject = config.get("parametersMeta").getAsJsonObject();
                Map<String, ParameterData> fullParamData = new HashMap<>();

                for (String paramName : metaObject.keySet()) {
                    JsonObject paramMeta = metaObject.get(paramName).getAsJsonObject();
                    var metadata = QueryParameterMetadata.fromJson(paramMeta);
                    if (metadata != null) {
                        NamedQuery.ParameterType paramType;
                        try {
                            // A type name that is not a NamedQuery.ParameterType constant falls
                            // back to Parameter instead of failing the whole load.
                            paramType = NamedQuery.ParameterType.valueOf(metadata.type());
                        } catch (IllegalArgumentException e) {
                            paramType = NamedQuery.ParameterType.Parameter;
                        }

                        DataType dataType;
                        try {
                            // Likewise, an unknown datatype name falls back to DataType.String.
                            dataType = DataType.valueOf(metadata.datatype());
                        } catch (IllegalArgumentException e) {
                            dataType = DataType.String;
                        }

                        // The cast holds because initialize fills this map only with readString
                        // results; a parameter that has metadata but no value gets "".
                        String value = (String) parameters.getOrDefault(paramName, "");

                        var data = new ParameterData(paramType, paramName, dataType, value);
                        fullParamData.put(paramName, data);
                    }
                }

                // An empty result leaves the table untouched.
                if (!fullParamData.isEmpty()) {
                    // Run on the Event Dispatch Thread
                    EventQueue.invokeLater(() -> {
                        // Queued with EventQueue.invokeLater, so the table receives the full data
                        // on the event dispatch thread after the current event, including
                        // setConfig, has finished.
                        var table = queryChoicePanel.getTable();
                        table.setFullParameterData(fullParamData);
                    });
                }
            }
        }

        private static QueryPathMode readMode(JsonObject config) {
            return QueryPathMode.valueOf(JsonUtilities.readString(config, "mode", QueryPathMode.DIRECT.name())
                .toUpperCase(Locale.ROOT));
        }

        /**
         * Each call returns a new object; keys appear only when their values differ from the
         * defaults that initialize assumes.
         */
        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();

            // Get the mode from the panel and convert to enum
            DualModeQueryChoicePanel.PathMode pathMode = queryChoicePanel.getPathMode();
            // Any mode other than EXPRESSION is saved as DIRECT.
            QueryPathMode mode = (pathMode == DualModeQueryChoicePanel.PathMode.EXPRESSION)
                ? QueryPathMode.EXPRESSION
                : QueryPathMode.DIRECT;

            // Get the query path from the panel
            String queryPath = queryChoicePanel.getPath();

            config.addProperty("queryPath", queryPath);
            // Stored in lower case, e.g. "expression"; readMode upper-cases it again, so the value
            // round-trips.
            config.addProperty("mode", mode.name().toLowerCase());

            // Add parameters if present
            Map<String, Object> params = queryChoicePanel.getParams();
            // With no parameters, neither "parameters" nor "parametersMeta" is written, so an
            // empty table saves just the path and mode.
            if (params != null && !params.isEmpty()) {
                JsonObject paramObj = new JsonObject();
                params.forEach((key, value) -> paramObj.addProperty(key, (String) value));
                config.add("parameters", paramObj);

                if (mode == QueryPathMode.EXPRESSION) {
                    var table = queryChoicePanel.getTable();
                    Map<String, ParameterData> fullParamData = table.getFullParameterData();

                    // Metadata is written only in expression mode and only when the table actually
                    // holds full data, which restoreParameterMetadata can then read back.
                    if (!fullParamData.isEmpty()) {
                        JsonObject metaObj = new JsonObject();
                        for (Map.Entry<String, ParameterData> entry : fullParamData.entrySet()) {
                            String paramName = entry.getKey();
                            ParameterData data = entry.getValue();
                            String type = data.type().name();
                            String datatype = data.dataType().name();
                            QueryParameterMetadata metadata = new QueryParameterMetadata(type, datatype);
                            metaObj.add(paramName, metadata.toJson());
                        }
                        config.add("parametersMeta", metaObj);
                    }
                }
            }

            // Add return format if explicitly set
            QueryReturnFormat selectedFormat = (QueryReturnFormat) returnFormat.getSelectedItem();
            // A null selection counts as auto, and auto is left out because initialize already
            // falls back to auto when the key is absent.
            if (selectedFormat == null) {
                selectedFormat = QueryReturnFormat.auto;
            }
            if (selectedFormat != QueryReturnFormat.auto) {
                config.addProperty("returnFormat", selectedFormat.name());
            }

            // With polling off, no "polling" key is written at all.
            if (polling.isPollingEnabled()) {
                config.add("polling", polling.toJson());
            }

            // The flag is written only as false; initialize reads the setting through
            // QueryBindingConfig.readEnableValueCacheSetting.
            if (!enableValueCache.isSelected()) {
                config.addProperty("enableValueCache", false);
            }

            if (!designerUseLimit.isSelected()) {
                config.addProperty("designerUseLimit", false);
            }

            return config;
        }

    }

}
