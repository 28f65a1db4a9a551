// Stand-in for JIDE's com.jidesoft.grid.TableUtils (not in jide-oss).
package com.jidesoft.grid;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils {
    /**
     * Sizes each column to the widest of its header and cells, never below the given minimum.
     */
    public static void autoResizeAllColumns(JTable table, int[] minimumWidths, boolean selectedOnly) {
        for (int col = 0; col < table.getColumnCount(); col++) {
            TableColumn column = table.getColumnModel().getColumn(col);
            int width = minimumWidths != null && col < minimumWidths.length ? minimumWidths[col] : 0;
            TableCellRenderer headerRenderer = column.getHeaderRenderer() != null
                ? column.getHeaderRenderer()
                : table.getTableHeader() != null ? table.getTableHeader().getDefaultRenderer() : null;
            if (headerRenderer != null) {
                Component c = headerRenderer.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, -1, col);
                width = Math.max(width, c.getPreferredSize().width);
            }
            for (int row = 0; row < table.getRowCount(); row++) {
                if (selectedOnly && !table.isRowSelected(row)) {
                    continue;
                }
                Component c = table.prepareRenderer(table.getCellRenderer(row, col), row, col);
                width = Math.max(width, c.getPreferredSize().width + table.getIntercellSpacing().width);
            }
            column.setPreferredWidth(width);
        }
    }
}
