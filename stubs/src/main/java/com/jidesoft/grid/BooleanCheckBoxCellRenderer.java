// Stand-in for JIDE Grids' com.jidesoft.grid.BooleanCheckBoxCellRenderer (not in com.formdev:jide-oss).
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JCheckBox;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/** Shows a boolean cell as a check box (ticked for Boolean.TRUE or "true"). */
public class BooleanCheckBoxCellRenderer extends JCheckBox implements TableCellRenderer {
    public BooleanCheckBoxCellRenderer() {
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                   int row, int column) {
        setSelected(Boolean.TRUE.equals(value) || "true".equalsIgnoreCase(String.valueOf(value)));
        setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
        return this;
    }
}
