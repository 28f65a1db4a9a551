/*
 * Builds the designer form for an HTTP binding and converts between it and the binding's JSON
 * config. The inner ConfigPanel lays out the URL, method, a key/value header table, body, auth,
 * timeouts, cookie and value-cache flags, plus a PollingOptionPanel. initialize loads a config
 * through HttpBindingConfig.fromJson and falls back to fixed defaults when that throws
 * ConfigurationException, then attaches listeners that report edits to the edit context. getConfig
 * reads the widgets back into JSON, turning timeouts from seconds into milliseconds. initialize
 * must run before getConfig or the header actions, because the header table model only exists once
 * initialize creates it.
 */
package com.garvozo.perspective.designer.binding;

import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.HttpBindingConfig;
import com.garvozo.perspective.common.config.constants.HttpBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.Nullable;

public class HttpBindingDesignDelegate extends BindingDesignDelegate implements HttpBindingConstants {

    HttpBindingDesignDelegate() {
        super("http", "perspective.Binding.Http.Name", "perspective.Binding.Http.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("cloud-templates");
    }

    /**
     * Each call returns a new ConfigPanel bound to the given context, so panels share no state
     * apart from the static header suggestions.
     */
    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ConfigPanel(context);
    }

    private static class ConfigPanel extends BindingConfigPanel {

        private final ExpressionField url;
        private final JComboBox<HttpBindingConfig.HttpMethod> method;

        private final JTable headersTable = new JTable();

        private final ExpressionField body;

        private final JComboBox<HttpBindingConfig.AuthType> authType;
        private final ExpressionField authValue;

        private final JSpinner connectTimeout;
        private final JSpinner socketTimeout;

        private final JCheckBox enableValueCache;
        private final JCheckBox enableCookies;

        private final PollingOptionPanel polling;

        /**
         * Not final and null until initialize assigns it; getConfig, addHeader and removeHeader
         * all dereference it, and each initialize call replaces it with a new model that carries
         * its own change listener.
         */
        private HeaderTableModel tableModel;

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0, gapx 16px"), editContext);

            url = new ExpressionField(editContext);

            method = new JComboBox<>(HttpBindingConfig.HttpMethod.values());

            body = new ExpressionField(editContext);

            authType = new JComboBox<>(HttpBindingConfig.AuthType.values());
            authValue = new ExpressionField(editContext);

            // Both timeouts are edited in whole seconds from 0 to 32767 in steps of 5, defaulting
            // to 60; getConfig multiplies by 1000, so 60 is stored as 60000 ms.
            connectTimeout = new JSpinner(new SpinnerNumberModel(60, 0, (int) Short.MAX_VALUE, 5));
            socketTimeout = new JSpinner(new SpinnerNumberModel(60, 0, (int) Short.MAX_VALUE, 5));

            enableCookies = new JCheckBox(BundleUtil.i18n("perspective.Binding.Http.AllowCookies"));
            enableValueCache = new JCheckBox(BundleUtil.i18n("perspective.Binding.ValueCache"));
            enableValueCache.setToolTipText(BundleUtil.i18n("perspective.Binding.ValueCache.Tooltip"));

            polling = new PollingOptionPanel(editContext);

            JScrollPane scrollPane = new JScrollPane(headersTable);
            // Only the viewport's preferred size is fixed, so the header table starts at about 300
            // by 80 pixels but can still grow under the push/grow constraints below.
            scrollPane.getViewport().setPreferredSize(new Dimension(300, 80));

            JPanel headerPanel = new JPanel(new MigLayout("ins 0"));
            headerPanel.add(scrollPane, "push, grow");
            // addHeader and removeHeader are declared further down, but as field initializers they
            // run before this constructor body, so they are already built here.
            headerPanel.add(VerticalToolbar.fromActions(addHeader, removeHeader), "ay 0%");

            JPanel moreOptions = new JPanel(new MigLayout("ins 0, gapx 16px"));

            moreOptions.add(HeaderLabel.forKey("perspective.Binding.Http.AuthType"));
            moreOptions.add(HeaderLabel.forKey("perspective.Binding.Http.AuthValue"));
            moreOptions.add(HeaderLabel.forKey("perspective.Binding.Http.ConnectTimeout"));
            moreOptions.add(HeaderLabel.forKey("perspective.Binding.Http.SocketTimeout"), "wrap r");

            moreOptions.add(authType);
            moreOptions.add(authValue, "pushx, growx");
            // split 2 shares one grid cell between the spinner and its seconds label, which keeps
            // the four header labels above aligned with four value columns.
            moreOptions.add(connectTimeout, "pushx, growx, split 2");
            moreOptions.add(new JLabel(BundleUtil.i18n("perspective.Binding.Http.Sec")));

            moreOptions.add(socketTimeout, "pushx, growx, split 2");
            moreOptions.add(new JLabel(BundleUtil.i18n("perspective.Binding.Http.Sec")));

            add(HeaderLabel.forKey("perspective.Binding.Http.Url"));
            add(HeaderLabel.forKey("perspective.Binding.Http.Method"), "wrap r");

            add(url, "pushx, growx");
            add(method, "wrap u");

            add(HeaderLabel.forKey("perspective.Binding.Http.Headers"), "wrap r");

            add(headerPanel, "pushx, growx, spanx 2, wrap u");

            add(HeaderLabel.forKey("perspective.Binding.Http.Body"), "wrap r");
            add(body, "pushx, growx, spanx 2, wrap u");

            add(moreOptions, "pushx, growx, spanx 2");

            // Starts disabled to match the None auth type; the listener below enables the value
            // field for any other type.
            authValue.setEnabled(false);

            Listen.toCombobox(authType, (type) -> {
                authValue.setEnabled(type != HttpBindingConfig.AuthType.None);
            });

            // Remove stays off until a row is selected; with single selection, getSelectedRow is
            // the one row removeHeader acts on, and it is -1 when nothing is selected.
            removeHeader.setEnabled(false);
            headersTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            headersTable.getSelectionModel().addListSelectionListener(e -> {
                removeHeader.setEnabled(headersTable.getSelectedRow() >= 0);
            });
        }

        @Override
        public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
            JPanel options = new JPanel(new MigLayout("ins 0, gapx 8px"));

            options.add(enableBinding);
            options.add(overlayOptOut);
            options.add(enableCookies);
            options.add(enableValueCache, "wrap r");
            options.add(polling, "spanx 4");

            return options;
        }

        @Override
        public void initialize(@Nullable JsonObject object) {
            try {
                // When fromJson throws ConfigurationException, the catch below fills in defaults
                // instead and leaves the URL and body fields as they are.
                HttpBindingConfig config = HttpBindingConfig.fromJson(object);

                url.setText(config.requestConfig.url);

                method.setSelectedItem(config.requestConfig.method);

                JsonElement bodyElement = config.requestConfig.body;
                // Only a primitive body is shown; a null body or a JSON object or array body
                // leaves the body field empty.
                if (bodyElement != null && bodyElement.isJsonPrimitive()) {
                    body.setText(bodyElement.getAsString());
                }

                authType.setSelectedItem(config.requestConfig.auth.type);
                authValue.setText(config.requestConfig.auth.valueExpression);

                // Stored timeouts are in milliseconds and convert to seconds by truncation, so
                // 1500 ms shows as 1 and 500 ms shows as 0.
                socketTimeout.setValue((int) TimeUnit.MILLISECONDS.toSeconds(config.socketTimeout));
                connectTimeout.setValue((int) TimeUnit.MILLISECONDS.toSeconds(config.connectTimeout));

                enableCookies.setSelected(config.enableCookies);
                enableValueCache.setSelected(config.enableValueCache);

                // Each key/value entry of the header multimap becomes its own row, so repeated
                // header names stay as separate rows.
                tableModel = new HeaderTableModel(config.requestConfig.header);

            } catch (ConfigurationException ignored) {
                // Set defaults from empty object
                method.setSelectedItem(HttpBindingConfig.HttpMethod.GET);
                authType.setSelectedItem(HttpBindingConfig.AuthType.None);
                authValue.setText("");

                connectTimeout.setValue(60);
                socketTimeout.setValue(60);

                enableCookies.setSelected(true);
                enableValueCache.setSelected(true);

                tableModel = new HeaderTableModel();
            }
            // Polling reads the raw object itself, so it is initialized the same way whether or
            // not fromJson succeeded.
            polling.initialize(object);

            // setModel rebuilds the table's columns from the new model, so the cell editors set
            // below must come after this line or they would be discarded.
            headersTable.setModel(tableModel);

            listen(url, body, authValue);
            listen(enableCookies, enableValueCache);
            listen(method, authType);
            listen(socketTimeout, connectTimeout);
            // Row additions, removals and cell edits in the header table all fire model events,
            // and each one is reported as a config change.
            tableModel.addTableModelListener(e -> editContext.notifyConfigChanged());

            TableColumn keyColumn = headersTable.getColumnModel().getColumn(0);
            // The key editor is an editable combo box, so common header names are offered but any
            // typed name is accepted.
            JComboBox<String> headerSuggestions = new JComboBox<>(HEADER_KEY_SUGGESTIONS);
            headerSuggestions.setEditable(true);
            keyColumn.setCellEditor(new DefaultCellEditor(headerSuggestions));

            TableColumn valueColumn = headersTable.getColumnModel().getColumn(1);
            ExpressionField.setupTableColumn(valueColumn, editContext);
        }

        /**
         * Produces an object shaped like {request:{url, method, body?, auth:{type, value},
         * header?}, polling, enableCookies, enableValueCache, connectTimeout, socketTimeout}; enum
         * choices are written with toString.
         */
        @Override
        public JsonObject getConfig() {
            JsonObject auth = new JsonObject();
            auth.addProperty("type", authType.getSelectedItem().toString());
            auth.addProperty("value", authValue.getText());

            JsonObject request = new JsonObject();
            request.addProperty("url", url.getText());
            request.addProperty("method", method.getSelectedItem().toString());

            var body = this.body.getText();
            // A blank or whitespace-only body is left out entirely rather than written as an empty
            // string.
            if (StringUtils.isNotBlank(body)) {
                request.addProperty("body", body);
            }
            request.add("auth", auth);

            // The header array is written only when at least one row exists.
            if (tableModel.getRowCount() > 0) {
                request.add("header", tableModel.toJsonArray());
            }

            JsonObject config = new JsonObject();
            config.add("request", request);
            config.add("polling", polling.toJson());
            config.addProperty("enableCookies", enableCookies.isSelected());
            config.addProperty("enableValueCache", enableValueCache.isSelected());

            // The spinner value is read as a Number and narrowed to int before conversion; a 30
            // second spinner yields 30000.
            var connectTimeout = ((Number) this.connectTimeout.getValue()).intValue();
            var socketTimeout = ((Number) this.socketTimeout.getValue()).intValue();

            config.addProperty("connectTimeout", TimeUnit.SECONDS.toMillis(connectTimeout));
            config.addProperty("socketTimeout", TimeUnit.SECONDS.toMillis(socketTimeout));

            return config;
        }

        /**
         * Appends an empty key/value row and selects it by the index addRow returns; like
         * removeHeader, it needs initialize to have created tableModel.
         */
        private final Action addHeader = BaseAction.create("Actions.Add", JideToolbarButton.ADD_ICON, () -> {
            int index = tableModel.addRow();
            Later.select(headersTable, index);
        });

        private final Action removeHeader = BaseAction.create("Actions.Remove", JideToolbarButton.DELETE_ICON, () -> {
            int row = headersTable.getSelectedRow();

            // The bounds check skips removal when nothing is selected (-1) or when the selection
            // is past the end of the model.
            if (row >= 0 && row < tableModel.getRowCount()) {
                tableModel.deleteRow(row);
            }
        });

        /**
         * Backs the header table with an ordered list of immutable key/value pairs; duplicate keys
         * are allowed, and each edit replaces the whole pair at its row.
         */
        private class HeaderTableModel extends AbstractTableModel {

            List<Pair<String, String>> rows = new ArrayList<>();

            HeaderTableModel() {
                // empty
            }

            HeaderTableModel(Multimap<String, String> headers) {
                headers.forEach((k, v) -> rows.add(Pair.of(k, v)));
            }

            public JsonArray toJsonArray() {
                JsonArray headers = new JsonArray();

                rows.forEach((pair) -> {
                    JsonObject header = new JsonObject();
                    header.addProperty("key", pair.getLeft());
                    header.addProperty("value", pair.getRight());
                    headers.add(header);
                });

                return headers;
            }

            /**
             * The new row's index equals the old size, so with three rows present it appends at
             * index 3 and returns 3, which the add action then selects.
             */
            int addRow() {
                int r = rows.size();
                rows.add(Pair.of("", ""));
                fireTableRowsInserted(r, r);
                return r;
            }

            /**
             * Removes the row first and then fires the delete event, so listeners see the model
             * already shortened.
             */
            void deleteRow(int row) {
                rows.remove(row);
                fireTableRowsDeleted(row, row);
            }

            @Override
            public int getRowCount() {
                return rows.size();
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                // Both key and value cells are always editable; the key column uses the suggestion
                // combo and the value column uses the expression editor set up in initialize.
                return true;
            }

            @Override
            public String getColumnName(int column) {
                return column == 0 ? "Key" : "Value";
            }

            @Override
            public Object getValueAt(int row, int column) {
                var header = rows.get(row);
                return column == 0 ? header.getLeft() : header.getRight();
            }

            @Override
            public void setValueAt(Object value, int row, int column) {
                var header = rows.get(row);
                if (column == 0) {
                    rows.set(row, Pair.of((String) value, header.getRight()));
                } else {
                    rows.set(row, Pair.of(header.getLeft(), (String) value));
                }
                fireTableCellUpdated(row, column);
            }
        }
    }

    /**
     * Header names offered by the key column's editable combo box; they are suggestions only and
     * do not restrict what can be entered.
     */
    private static final String[] HEADER_KEY_SUGGESTIONS = {
        "Accept",
        "Accept-Charset",
        "Accept-Datetime",
        "Accept-Encoding",
        "Accept-Language",
        "Access-Control-Request-Headers",
        "Access-Control-Request-Method",
        "Authorization",
        "Cache-Control",
        "Connection",
        "Content-Length",
        "Content-MD5",
        "Content-Type",
        "Cookie",
        "Date",
        "Forwarded",
        "From",
        "Host",
        "If-Match",
        "If-Modified-Since",
        "If-None-Match",
        "If-Range",
        "If-Unmodified-Since",
        "Max-Forwards",
        "Origin",
        "Pragma",
        "Proxy-Authorization",
        "Range",
        "Referer",
        "TE",
        "User-Agent",
        "Upgrade",
        "Via",
        "Warning",
    };
}
