// Stand-in for JIDE Grids' com.jidesoft.grid.SortableTableModel (not in com.formdev:jide-oss).
package com.jidesoft.grid;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A view of another table model whose rows can be shown in sorted order. The stand-in keeps the
 * rows in their model order (no sort), so a view row is its actual row.
 */
public class SortableTableModel extends AbstractTableModel {
    private final TableModel actualModel;

    public SortableTableModel(TableModel actualModel) {
        this.actualModel = actualModel;
        actualModel.addTableModelListener(e -> fireTableChanged(
            new TableModelEvent(this, e.getFirstRow(), e.getLastRow(), e.getColumn(), e.getType())));
    }

    /** The row of the actual model shown at the given view row. */
    public int getActualRowAt(int row) {
        return row;
    }

    @Override
    public int getRowCount() {
        return actualModel.getRowCount();
    }

    @Override
    public int getColumnCount() {
        return actualModel.getColumnCount();
    }

    @Override
    public String getColumnName(int column) {
        return actualModel.getColumnName(column);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return actualModel.getColumnClass(column);
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return actualModel.isCellEditable(getActualRowAt(row), column);
    }

    @Override
    public Object getValueAt(int row, int column) {
        return actualModel.getValueAt(getActualRowAt(row), column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
        actualModel.setValueAt(value, getActualRowAt(row), column);
    }
}
