/*
 * Provides the designer editor for the "query" binding: the delegate supplies its icon and builds
 * one config panel per edit context. The panel pairs a named-query chooser, whose parameter table
 * edits column 3 as expressions, with a return-format combo, polling options and two checkboxes.
 * initialize copies a JSON config into these widgets and then wires change notification to the
 * edit context. getConfig rebuilds JSON from the widgets and leaves out return format, polling and
 * the checkboxes when they are at their defaults, so any key renamed in one method must be renamed
 * in the other.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel;
import com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.common.config.binding.QueryReturnFormat;
import com.garvozo.perspective.common.config.constants.QueryBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

public class QueryBindingDesignDelegate extends BindingDesignDelegate implements QueryBindingConstants {

    /**
     * Registers under the id "query", with bundle keys for its display name and description.
     */
    protected QueryBindingDesignDelegate() {
        super("query", "perspective.Binding.Query.Name", "perspective.Binding.Query.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("database");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ConfigPanel(context);
    }


    /**
     * Holds every widget for one edit context; the constructor builds them empty and initialize
     * fills them from the stored config.
     */
    private static class ConfigPanel extends BindingConfigPanel {

        private final NamedQueryChoicePanel queryChoicePanel;
        private final PollingOptionPanel polling;
        private final JComboBox<QueryReturnFormat> returnFormat;
        private final JCheckBox enableValueCache;
        private final JCheckBox designerUseLimit;

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0"), editContext);

            polling = new PollingOptionPanel(editContext);

            enableValueCache = new JCheckBox(BundleUtil.i18n("perspective.Binding.ValueCache"));
            enableValueCache.setToolTipText(BundleUtil.i18n("perspective.Binding.ValueCache.Tooltip"));

            designerUseLimit = new JCheckBox(BundleUtil.i18n("perspective.Binding.Query.DesignerUseLimit"));
            designerUseLimit.setToolTipText(BundleUtil.i18n("perspective.Binding.Query.DesignerUseLimit.Tooltip"));

            // The combo offers every QueryReturnFormat constant, in declaration order.
            returnFormat = new JComboBox<>(QueryReturnFormat.values());

            // The header and combo are not added to this panel directly; the query chooser shows
            // them in its top row through createExtraTopRowComponent.
            JPanel returnSizeOption = new JPanel(new MigLayout("ins 0"));
            returnSizeOption.add(HeaderLabel.forKey("perspective.Binding.Query.ReturnFormat"), "wrap");
            returnSizeOption.add(returnFormat);

            queryChoicePanel = new NamedQueryChoicePanel(editContext.getDesignerContext(), false) {
                @Override
                protected ParameterChoiceTable createParameterTable() {
                    ParameterChoiceTable table = new ParameterChoiceTable() {
                        @Override
                        public TableCellRenderer getCellRenderer(int row, int column) {
                            // Column 3 of the parameter table is drawn and edited as an expression
                            // field, and every other column keeps the table's default renderer and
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
                                return ExpressionField.createTableCellEditor(editContext);
                            } else {
                                return super.getCellEditor(row, column);
                            }
                        }

                        // Builds the editor component straight from the cell's current value and
                        // selection state, and returns it without further changes.
                        @Override
                        public Component prepareEditor(@Nonnull TableCellEditor editor, int row, int column) {
                            Object value = getValueAt(row, column);
                            boolean isSelected = isCellSelected(row, column);
                            return editor.getTableCellEditorComponent(this, value, isSelected, row, column);
                        }
                    };

                    // The standard Swing table property that ends editing when focus leaves, so a
                    // value typed into a parameter cell is committed instead of dropped when the
                    // user clicks elsewhere.
                    table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
                    return table;
                }

                @Override
                protected Optional<JComponent> createExtraTopRowComponent() {
                    return Optional.of(returnSizeOption);
                }
            };

            add(queryChoicePanel, "push, grow");
        }

        /**
         * The four checkboxes share one row, "wrap r" breaks the row with a related gap, and the
         * polling panel spans all four columns underneath.
         */
        @Override
        public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
            JPanel options = new JPanel(new MigLayout("ins 0, gapx 8px"));
            options.add(enableBinding);
            options.add(overlayOptOut);
            options.add(enableValueCache);
            options.add(designerUseLimit, "wrap r");
            options.add(polling, "spanx 4");
            return options;
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            // A config without "queryPath" gives an empty path.
            String queryPath = JsonUtilities.readString(config, "queryPath", "");
            Map<String, Object> parameters = new HashMap<>();

            // Without a "parameters" object the map stays empty, which matches getConfig omitting
            // the key for an empty map.
            JsonUtilities.readObject(config, "parameters")
                .ifPresent(paramObject -> {
                    for (String paramName : paramObject.keySet()) {
                        // Parameter values are read as strings, defaulting to empty
                        parameters.put(paramName, JsonUtilities.readString(paramObject, paramName, ""));
                    }
                });

            queryChoicePanel.setConfig(queryPath, parameters);

            polling.initialize(config);
            // A missing "returnFormat" property means "auto"
            returnFormat.setSelectedItem(
                JsonUtilities.read(config, "returnFormat")
                    .map(e -> QueryReturnFormat.valueOf(e.getAsJsonPrimitive().getAsString()))
                    .orElse(QueryReturnFormat.auto)
            );

            // A missing key means the limit is on, which is why getConfig only ever writes this
            // key as false.
            designerUseLimit.setSelected(JsonUtilities.readBoolean(config, "designerUseLimit", true));
            enableValueCache.setSelected(QueryBindingConfig.readEnableValueCacheSetting(config));

            // Listeners are attached only after the values above are set, so filling the widgets
            // cannot fire them.
            listen(designerUseLimit, enableValueCache);
            listen(returnFormat);

            queryChoicePanel.addChangeListener(e -> editContext.notifyConfigChanged());
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();

            // return size
            QueryReturnFormat selectedFormat = (QueryReturnFormat) returnFormat.getSelectedItem();
            // A null selection is treated as auto, so no null name is ever written.
            if (selectedFormat == null) {
                selectedFormat = QueryReturnFormat.auto;
            }
            if (selectedFormat != QueryReturnFormat.auto) {
                // "auto" is the default so we don't need to store it
                config.addProperty("returnFormat", selectedFormat.name());
            }

            // polling
            if (polling.isPollingEnabled()) {
                // Polling settings are stored only while polling is enabled.
                config.add("polling", polling.toJson());
            }

            // persist non-default settings
            if (!enableValueCache.isSelected()) {
                // Only an unchecked box is written, and initialize reads it back as false.
                config.addProperty("enableValueCache", false);
            }
            if (!designerUseLimit.isSelected()) {
                config.addProperty("designerUseLimit", false);
            }

            // queryPath
            config.addProperty("queryPath", queryChoicePanel.getPath());

            // parameters
            Map<String, Object> params = queryChoicePanel.getParams();
            // A null or empty map writes no "parameters" key at all.
            if (params != null && !params.isEmpty()) {
                JsonObject paramObj = new JsonObject();
                // Assumes every parameter value is a String, as initialize stores them; any other
                // type would throw ClassCastException here.
                params.forEach((key, value) -> paramObj.addProperty(key, (String) value));
                config.add("parameters", paramObj);
            }

            return config;
        }
    }

}
