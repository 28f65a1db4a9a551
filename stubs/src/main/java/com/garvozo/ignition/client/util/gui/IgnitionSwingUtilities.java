// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class IgnitionSwingUtilities {

    /** Ends an edit in progress in the table, keeping the edited value. */
    public static void stopEditing(javax.swing.JTable table) {
        if (table.isEditing() && table.getCellEditor() != null) {
            table.getCellEditor().stopCellEditing();
        }
    }

    /** The outer border around the middle one around the inner one. */
    public static javax.swing.border.Border compoundBorder(javax.swing.border.Border outer,
                                                           javax.swing.border.Border middle,
                                                           javax.swing.border.Border inner) {
        return javax.swing.BorderFactory.createCompoundBorder(outer,
            javax.swing.BorderFactory.createCompoundBorder(middle, inner));
    }

    /** Escape closes the dialog (as the window's close button would). */
    public static void installEscapeCloseAction(javax.swing.JDialog dialog) {
        dialog.getRootPane().registerKeyboardAction(
            e -> dialog.dispatchEvent(new java.awt.event.WindowEvent(dialog, java.awt.event.WindowEvent.WINDOW_CLOSING)),
            javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0),
            javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
}
