// Stand-in for JIDE Grids' com.jidesoft.combobox.PopupPanel (not in com.formdev:jide-oss).
package com.jidesoft.combobox;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/** The panel an extended combo box shows as its drop-down. */
public class PopupPanel extends JPanel {
    public PopupPanel() {
        super(new BorderLayout());
    }
}
