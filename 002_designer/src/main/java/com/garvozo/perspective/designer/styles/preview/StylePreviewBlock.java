/*
 * Shows one style category as a bold heading above a one-column table of attribute/value rows.
 * updateAttribute keeps the table in step with a single attribute's value. A non-empty value adds
 * or updates that attribute's row, and an empty one removes it. The block hides itself when the
 * last row goes and shows again when the first row returns. Hovering a row starts editing it, so
 * the editor panel with its undo and cancel buttons appears under the pointer, and leaving the
 * table cancels that edit. rollOverIndex holds the hovered row and is shared by the two mouse
 * listeners.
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

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class StylePreviewBlock extends JPanel {

    /**
     * A JTable whose single column holds AttributeValue objects. Every cell uses the same object
     * as both its renderer and its editor.
     */
    public static class StylePreviewList extends JTable {

        DefaultTableModel model;
        StylePreviewCellRenderer renderer;

        StylePreviewList(StyleAttribute.StyleCategory category, @Nullable List<AttributeValue> values) {

            // This default renderer has no declarations model, so its editor never offers undo
            // until setRenderer replaces it.
            model = new DefaultTableModel();
            renderer = new StylePreviewCellRenderer();

            this.setTableHeader(null);

            setModel(model);

            setShowHorizontalLines(false);
            setShowVerticalLines(false);

            // The category is the column identifier. A null or empty list passes null column data,
            // which gives zero initial rows.
            model.addColumn(category, values != null && !values.isEmpty() ? values.toArray() : null);

            // makes assumptions that all preview row items will be the same height
            setRowHeight(renderer.getRenderer().getPreferredSize().height);

        }

        @Override
        public DefaultTableModel getModel() {
            return model;
        }

        /**
         * Only the field is swapped. getCellRenderer and getCellEditor read it on every call, so
         * the new renderer applies from the next paint or edit. The row height stays as computed
         * in the constructor.
         */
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
         * A linear scan that compares each row's attribute with equals and returns the first
         * matching row index, or -1 when the attribute is absent. Every cell must hold an
         * AttributeValue for the cast to succeed.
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

        void updateItem(int index, String value) {
            ((AttributeValue)model.getValueAt(index, 0)).setValue(value);
            // An active editor panel still shows the old value, so the edit is cancelled before
            // the row is repainted with the new one.
            if (isEditing()) {
                getCellEditor().cancelCellEditing();
            }
            model.fireTableCellUpdated(index, 0);
        }

    }

    private StylePreviewList styleList;

    /**
     * The row under the pointer, or -1 when the pointer has left the table. It is compared on each
     * move, so editing restarts only when the hovered row changes.
     */
    private int rollOverIndex = -1;

    public StylePreviewBlock(StyleAttribute.StyleCategory category, @Nullable List<AttributeValue> values) {

        setLayout(new MigLayout("ins 0"));

        JLabel label = new JLabel(BundleUtil.i18n("perspective.StyleEditor.Category." + category.toString()));
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        add(label, "gapleft 8, wrap");

        styleList = new StylePreviewList(category, values);
        add(styleList, "pushx, growx");

        setBackground(IgnitionLookAndFeel.Colors.Base000);

        styleList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {

                rollOverIndex = -1;

                // Moving onto the editor panel, which is a child of the table, also fires
                // mouseExited while the pointer is still inside. The test below uses only the
                // width and height, compared with the point in the table's own coordinates.
                Rectangle r = styleList.getBounds();
                Point p = e.getPoint();

                // Only cancel editing when the pointer is actually outside the list's bounds.
                if ((p.x < 0 || p.x >= r.width || p.y < 0 || p.y >= r.height)) {
                    if (styleList.isEditing()) {
                        styleList.getCellEditor().cancelCellEditing();
                    }
                }

            }
        });

        styleList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {

                // rowAtPoint gives -1 below the last row, and editCellAt then starts no edit for
                // that index.
                int newIndex = styleList.rowAtPoint(e.getPoint());

                if (newIndex != rollOverIndex) {
                    rollOverIndex = newIndex;
                    styleList.repaint();
                    // Starting an edit on hover swaps in the editor panel, so its buttons appear
                    // without a click.
                    styleList.editCellAt(rollOverIndex, 0);
                }

            }
        });

    }

    public void setRenderer(StylePreviewCellRenderer renderer) {
        styleList.setRenderer(renderer);
    }

    public void updateAttribute(StyleAttribute attribute, String value) {

        int found = styleList.find(attribute);

        // A missing attribute with an empty value falls through both branches and changes nothing.
        // Example: with no row for the attribute, the value "red" adds a row, and a row count of 1
        // then shows the block.
        if (found < 0 && !StringUtils.isEmpty(value)) {
            // Not found, and there is a valid value.
            // That must mean this is a new row, so add it.
            styleList.addStyle(attribute, value);
            // Only the first row re-shows the block, matching the hide below when the count
            // reaches zero.
            if (styleList.getModel().getRowCount() == 1) {
                setVisible(true);
            }
        } else if (found >= 0) {
            if (StringUtils.isEmpty(value)) {
                // The item exists, but the value is 'empty' (either null or a zero length string)
                // Just remove the row.
                styleList.removeStyle(found);
                // After removal the rows shift up, so any edit still showing the removed attribute
                // is dropped.
                if (styleList.isEditing()) {
                    styleList.getCellEditor().cancelCellEditing();
                }
                if (styleList.getModel().getRowCount() == 0) {
                    setVisible(false);
                }
            } else {
                // The item exists already, so just update its value.
                styleList.updateItem(found, value);
            }
        }
    }

    public StylePreviewList getStyleList() {
        return styleList;
    }

}
