// Stand-in for the host look-and-feel's com.garvozo.plaf.TreeCellRenderer (not in the repository).
package com.garvozo.plaf;

import javax.swing.tree.DefaultTreeCellRenderer;

public class TreeCellRenderer extends DefaultTreeCellRenderer {
}
