// Stand-in for the host look-and-feel's com.garvozo.plaf.ComboListCellRenderer (not in the repository).
package com.garvozo.plaf;

import javax.swing.DefaultListCellRenderer;

public class ComboListCellRenderer extends DefaultListCellRenderer {
}
