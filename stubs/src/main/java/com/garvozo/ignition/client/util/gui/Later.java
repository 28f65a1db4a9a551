// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.Later (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.EventQueue;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

/** Selects (and scrolls to) a row after the pending model events are handled. */
public class Later {

    public static void select(JList<?> list, int index) {
        EventQueue.invokeLater(() -> {
            if (index >= 0 && index < list.getModel().getSize()) {
                list.setSelectedIndex(index);
                list.ensureIndexIsVisible(index);
            }
        });
    }

    public static void select(JTable table, int row) {
        EventQueue.invokeLater(() -> {
            if (row >= 0 && row < table.getRowCount()) {
                table.getSelectionModel().setSelectionInterval(row, row);
                table.scrollRectToVisible(table.getCellRect(row, 0, true));
            }
        });
    }

    /** Moves the focus into the field once pending events are handled. */
    public static void focus(javax.swing.JComponent component) {
        EventQueue.invokeLater(component::requestFocusInWindow);
    }

    public static void selectAll(javax.swing.text.JTextComponent field) {
        EventQueue.invokeLater(field::selectAll);
    }

    public static void select(JTree tree, TreePath path) {
        EventQueue.invokeLater(() -> {
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        });
    }
}
