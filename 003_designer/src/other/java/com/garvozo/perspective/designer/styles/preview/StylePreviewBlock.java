/*
 * A panel that shows a bold, localized category heading above a headerless one-column table, with
 * one AttributeValue per row for that category. updateAttribute keeps the rows in step with
 * attribute edits: an unknown attribute with text is added, a known one is updated, and a known
 * one with empty text is removed. The panel is shown when the first row arrives and hidden when
 * the last one leaves. Hovering a row asks the table to edit that row, and one
 * StylePreviewCellRenderer object acts as both cell renderer and cell editor. Leaving the table
 * cancels any open editor.
 */
package com.garvozo.perspective.designer.styles.preview;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.config.styles.StyleAttribute;

import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class StylePreviewBlock extends JPanel {

    private StylePreviewList styleList;

    /**
     * Row under the mouse, or -1 when the pointer is over no row, because rowAtPoint returns -1
     * there.
     */
    private int rollOverIndex = -1;

    public StylePreviewBlock(StyleAttribute.StyleCategory category, @Nullable List<AttributeValue> values) {
        setLayout(new MigLayout("ins 0"));

        JLabel label = new JLabel(BundleUtil.i18n("perspective.StyleEditor.Category." + category));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label, "gapleft 8, wrap");

        styleList = new StylePreviewList(category, values);
        add(styleList, "pushx, growx");

        setBackground(IgnitionLookAndFeel.Colors.Base000);

        styleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                // Resetting here lets re-entering the same row count as a change, so editing
                // starts again.
                rollOverIndex = -1;
                Rectangle r = styleList.getBounds();
                Point p = e.getPoint();
                // The table reports an exit when the pointer moves onto one of its child
                // components, such as the open editor, even though the point is still inside the
                // table. Only a point outside the table's size cancels editing.
                if (p.x < 0 || p.x >= r.width || p.y < 0 || p.y >= r.height) {
                    // We've left the table - if an editor is showing, cancel it
                    if (styleList.isEditing()) {
                        styleList.getCellEditor().cancelCellEditing();
                    }
                }
            }
        });

        styleList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // rowAtPoint yields -1 below the last row or on an empty table.
                int newIndex = styleList.rowAtPoint(e.getPoint());

                if (newIndex != rollOverIndex) {
                    rollOverIndex = newIndex;
                    styleList.repaint();
                    // The hovered row's cell editor opens without a click. JTable.editCellAt
                    // returns false for a row of -1, so moving off every row opens nothing.
                    styleList.editCellAt(rollOverIndex, 0);
                }
            }
        });
    }

    public void setRenderer(StylePreviewCellRenderer renderer) {
        styleList.setRenderer(renderer);
    }

    /**
     * StringUtils.isEmpty treats both null and "" as empty, and empty means "remove". Examples: an
     * absent attribute with "" is ignored, a present one with "" is removed, and a present one
     * with "12px" is changed in place.
     */
    public void updateAttribute(StyleAttribute attribute, String value) {
        int found = styleList.find(attribute);

        if (found < 0 && !StringUtils.isEmpty(value)) {
            styleList.addStyle(attribute, value);

            // A count of 1 after adding means the list was empty before, so the hidden panel is
            // shown again.
            if (styleList.getModel().getRowCount() == 1) {
                setVisible(true);
            }
        } else if (found >= 0) {
            if (StringUtils.isEmpty(value)) {
                styleList.removeStyle(found);
                // Any editor still open is cancelled, so it cannot keep showing the row that was
                // just removed.
                if (styleList.isEditing()) {
                    styleList.getCellEditor().cancelCellEditing();
                }

                if ((styleList.getModel().getRowCount() == 0)) {
                    setVisible(false);
                }
            } else {
                styleList.updateItem(found, value);
            }
        }
    }

    public StylePreviewList getStyleList() {
        return styleList;
    }

    public static class StylePreviewList extends JTable {

        /**
         * Holds a single column whose cells are AttributeValue objects. find and updateItem cast
         * cells to that type.
         */
        DefaultTableModel model = new DefaultTableModel();
        StylePreviewCellRenderer renderer = new StylePreviewCellRenderer();

        StylePreviewList(StyleAttribute.StyleCategory category, @Nullable List<AttributeValue> values) {
            setTableHeader(null);
            setModel(model);
            setShowHorizontalLines(false);
            setShowVerticalLines(false);

            // A null or empty list becomes null column data, which gives a column with no rows.
            // The category object is the column identifier.
            Object[] vals = values == null || values.isEmpty() ? null : values.toArray();
            model.addColumn(category, vals);

            // Row height is fixed once, from the preferred height of the default renderer's
            // component at construction.
            setRowHeight(renderer.getRenderer().getPreferredSize().height);
        }

        @Override
        public DefaultTableModel getModel() {
            return model;
        }

        public void setRenderer(StylePreviewCellRenderer renderer) {
            this.renderer = renderer;
        }

        @Override
        public TableCellRenderer getCellRenderer(int row, int column) {
            return renderer;
        }

        @Override
        public TableCellEditor getCellEditor(int row, int column) {
            return renderer;
        }

        void addStyle(StyleAttribute attribute, String value) {
            model.addRow(new Object[] {new AttributeValue(attribute, value)});
            model.fireTableRowsInserted(model.getRowCount(), model.getRowCount());
        }

        void removeStyle(int index) {
            model.removeRow(index);
            model.fireTableRowsDeleted(index, index);
        }

        /**
         * Linear scan with equals. It returns the first matching row index, or -1 when no row
         * holds the attribute.
         */
        int find(StyleAttribute attribute) {
            for (int i = 0; i < model.getRowCount(); i++) {
                AttributeValue value = (AttributeValue) model.getValueAt(i, 0);

                if (attribute.equals(value.getAttribute())) {
                    return i;
                }
            }

            return -1;
        }

        /**
         * The stored AttributeValue is changed in place. Editing is cancelled so an open editor
         * does not keep the old value, and the cell-updated event makes the row repaint.
         */
        void updateItem(int index, String value) {
            ((AttributeValue) model.getValueAt(index, 0)).setValue(value);
            if (isEditing()) {
                getCellEditor().cancelCellEditing();
            }
            model.fireTableCellUpdated(index, 0);
        }
    }
}
