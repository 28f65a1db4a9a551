// Stand-in for JIDE Grids' com.jidesoft.grid.SortableTable (not in com.formdev:jide-oss).
package com.jidesoft.grid;

import javax.swing.JTable;

/** A table shown through a SortableTableModel; the stand-in is a plain JTable. */
public class SortableTable extends JTable {
    public SortableTable() {
        super();
    }
}
