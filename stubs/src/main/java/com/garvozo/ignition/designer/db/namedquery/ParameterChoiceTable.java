// Stand-in for the host platform's com.garvozo.ignition.designer.db.namedquery.ParameterChoiceTable (not in the repository).
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.common.BundleUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/** The parameters of a named query, one row each: name, data type, description and the value to pass (column 3, editable). */
public class ParameterChoiceTable extends JTable {
    public static final int VALUE_COLUMN = 3;

    /** One parameter of a query. */
    public static class ParameterData {
        public final String name;
        public final String dataType;
        public final String description;
        public Object value;

        public ParameterData(String name, String dataType, String description, Object value) {
            this.name = name;
            this.dataType = dataType;
            this.description = description;
            this.value = value;
        }
    }

    private final DefaultTableModel model = new DefaultTableModel(new Object[] {
        BundleUtil.i18n("words.name"), BundleUtil.i18n("words.datatype"),
        BundleUtil.i18n("words.description"), BundleUtil.i18n("words.value")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return column == VALUE_COLUMN;
        }
    };

    public ParameterChoiceTable() {
        setModel(model);
    }

    public void setParameters(List<ParameterData> parameters) {
        model.setRowCount(0);
        for (ParameterData p : parameters) {
            model.addRow(new Object[] {p.name, p.dataType, p.description, p.value});
        }
    }

    /** Parameter name to the value in its row. */
    public Map<String, Object> getValues() {
        Map<String, Object> values = new LinkedHashMap<>();
        for (int row = 0; row < model.getRowCount(); row++) {
            values.put(String.valueOf(model.getValueAt(row, 0)), model.getValueAt(row, VALUE_COLUMN));
        }
        return values;
    }
}
