// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.color.ColorEditor (not in the repository).
package com.garvozo.ignition.client.util.gui.color;

import java.awt.Color;
import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/** Table cells holding a java.awt.Color: shown as a swatch, edited with a colour chooser. */
public class ColorEditor {

    public static TableCellRenderer createTableCellRenderer() {
        return new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                           boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, null, isSelected, hasFocus, row, column);
                if (value instanceof Color) {
                    setBackground((Color) value);
                }
                return this;
            }
        };
    }

    public static TableCellEditor createTableCellEditor() {
        return new ColorCellEditor();
    }

    private static class ColorCellEditor extends AbstractCellEditor implements TableCellEditor {
        private final JButton button = new JButton();
        private Color color;

        ColorCellEditor() {
            button.setBorderPainted(false);
            button.addActionListener(e -> {
                Color chosen = JColorChooser.showDialog(button, null, color);
                if (chosen != null) {
                    color = chosen;
                    stopCellEditing();
                } else {
                    cancelCellEditing();
                }
            });
        }

        @Override
        public Object getCellEditorValue() {
            return color;
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            color = value instanceof Color ? (Color) value : Color.black;
            button.setBackground(color);
            return button;
        }
    }
}
