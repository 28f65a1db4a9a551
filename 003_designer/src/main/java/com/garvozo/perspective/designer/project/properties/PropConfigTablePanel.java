/*
 * A reusable panel pairs a dropdown with an editable sortable table and an add/delete toolbar,
 * where the dropdown picks which data set the table shows. A SELECTED event in the dropdown calls
 * fireDropDownChange, which asks the subclass for that item's rows through getRowDataForSelection
 * and reloads the model through setDataInternal. A single model listener turns every table change
 * into save(getSavableData()), so the subclass decides how rows are stored. The subclass supplies
 * headers, labels and action keys, and registers per-column editors and renderers through
 * setEditorRenderer. stopTableListener and startTableListener detach and reattach that save
 * listener.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

abstract class PropConfigTablePanel<T> extends JPanel {

    private SortableTable table;
    private DefaultTableModel innerTableModel;
    private SortableTableModel sortableTableModel;
    private TableModelListener tableModelListener;
    private JComboBox<String> dropdownSelector;

    /**
     * Keyed by column index; these are applied again after every reload because setDataVector
     * makes the table rebuild its columns, which drops editors and renderers set on the old
     * columns.
     */
    private Map<Integer, TableCellEditor> cellEditorMap = new HashMap<>();
    private Map<Integer, TableCellRenderer> cellRendererMap = new HashMap<>();

    PropConfigTablePanel() {
        super(new MigLayout("ins 0, wrap 2", "[grow][]", "[][][160px]"));

        JLabel sectionHeader = new JLabel(getSectionHeader());

        dropdownSelector = new JComboBox<>();
        // Only SELECTED is handled, so the DESELECTED event for the previous item does not reload
        // the table a second time.
        dropdownSelector.addItemListener(change -> {
            if (change.getStateChange() == ItemEvent.SELECTED) {
                fireDropDownChange();
            }
        });

        JPanel dropDownPanel = new JPanel(new MigLayout("ins 0", "[grow]"));
        dropDownPanel.add(new JLabel(getDropDownDescription()), "push");
        dropDownPanel.add(dropdownSelector, "push, wrap");

        table = new SortableTable() {
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    // The tooltips are read once, when the header is created, and are indexed by
                    // model column.
                    final String[] columnToolTips = getHeaderTooltips();

                    public String getToolTipText(MouseEvent e) {
                        Point p = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(p.x);
                        int realIndex = columnModel.getColumn(index).getModelIndex();
                        String tip = null;
                        // Columns past the end of the tooltip array get no tooltip, so the default
                        // empty array gives none at all.
                        if (columnToolTips.length > realIndex)
                            tip = columnToolTips[realIndex];
                        return tip;
                    }
                };
            }
        };

        innerTableModel = new DefaultTableModel();
        // A null data vector with the headers gives an empty table that already has its column
        // names.
        innerTableModel.setDataVector(null, getHeaders());

        // The table shows rows through the sortable wrapper, so view row indexes may differ from
        // rows in innerTableModel once the user sorts.
        sortableTableModel = new SortableTableModel(innerTableModel);

        table.setModel(sortableTableModel);
        JScrollPane tableScrollPane = new JScrollPane();
        tableScrollPane.setViewportView(table);


        // Row height is the font size plus 8 pixels, so a 12 pt font gives 20 pixel rows; the
        // header minimum height matches it.
        table.setRowHeight(table.getFont().getSize() + 8);
        table.getTableHeader().setMinimumSize(new Dimension(20, table.getFont().getSize() + 8));

        // Edits, added or removed rows and full reloads all fire this listener, so the subclass
        // sees the whole current row set each time.
        tableModelListener = e -> save(getSavableData());
        table.getModel().addTableModelListener(tableModelListener);

        BaseAction addAction = BaseAction.create(getAddActionBundleKey(), VectorIcons.get("add"), () -> {
            // DefaultTableModel fits the row to the column count, truncating extra values or
            // filling missing ones with null.
            Object[] rowValues = {"", "", ""};
            innerTableModel.addRow(rowValues);
            table.setRowSelectionInterval(innerTableModel.getRowCount() - 1, innerTableModel.getRowCount() - 1);
        });

        BaseAction deleteAction = BaseAction.create(getDeleteActionBundleKey(), VectorIcons.get("delete"), () -> {
            int[] rows = table.getSelectedRows();
            // Each selected view row is mapped to its model row through getActualRowAt, and the
            // selection is walked from the end backwards.
            for (int i = rows.length - 1; i >= 0; i--) {
                innerTableModel.removeRow(sortableTableModel.getActualRowAt(rows[i]));
            }
            if (rows.length > 0 && table.getRowCount() > 0) {
                // Keeps a selection after deleting: with 6 rows and row 5 selected, 5 rows remain,
                // 5 >= 5, so row 4 is selected.
                int row = rows[0] >= table.getRowCount() ? table.getRowCount() - 1 : rows[0];
                table.setRowSelectionInterval(row, row);
            }
        });

        add(sectionHeader, "pushx, wrap");
        add(dropDownPanel, "pushx, wrap");
        add(tableScrollPane, "push, grow");
        // "ay 0%" pins the toolbar to the top of its cell beside the table.
        add(VerticalToolbar.fromActions(new Action[]{addAction, deleteAction}), "ay 0%");
    }

    void fireDropDownChange() {
        // getItemAt returns null for an index of -1, so with nothing selected the subclass
        // receives null.
        setDataInternal(getRowDataForSelection(dropdownSelector.getItemAt(dropdownSelector.getSelectedIndex())));
    }

    /**
     * A null editor or renderer is ignored, so a column can get an editor only and keep the
     * default renderer.
     */
    void setEditorRenderer(int column, TableCellEditor editor, TableCellRenderer renderer) {
        if (editor != null) {
            cellEditorMap.put(column, editor);
        }
        if (renderer != null) {
            cellRendererMap.put(column, renderer);
        }
    }

    private void setDataInternal(Object[][] rows) {
        // Replacing the data vector also fires the save listener, so a reload writes the freshly
        // loaded rows straight back through save.
        innerTableModel.setDataVector(rows, getHeaders());
        cellEditorMap.forEach((key, value) -> table.getColumnModel().getColumn(key).setCellEditor(value));
        cellRendererMap.forEach((key, value) -> table.getColumnModel().getColumn(key).setCellRenderer(value));
    }

    Vector<Vector> getDataInternal() {
        // Returns the model's own row vectors in model order, each row in model column order, not
        // a copy.
        return innerTableModel.getDataVector();
    }

    void setDropDownModel(ComboBoxModel<String> model) {
        dropdownSelector.setModel(model);
    }

    JComboBox<String> getDropDown() {
        return dropdownSelector;
    }


    SortableTable getTable() {
        return table;
    }

    /**
     * Removes the listener that the constructor added, so table changes stop reaching save.
     */
    void stopTableListener() {
        table.getModel().removeTableModelListener(tableModelListener);
    }

    void startTableListener() {
        table.getModel().addTableModelListener(tableModelListener);
    }

    public abstract Object[][] getRowDataForSelection(String selectedItem);

    public abstract Collection<T> getSavableData();

    public abstract void save(Collection<T> data);

    abstract String getSectionHeader();

    abstract String getDropDownDescription();

    abstract String getAddActionBundleKey();

    abstract String getDeleteActionBundleKey();

    abstract String[] getHeaders();

    /**
     * The default returns no tooltips; subclasses return one entry per model column.
     */
    String[] getHeaderTooltips() {
        return new String[0];
    }

}
