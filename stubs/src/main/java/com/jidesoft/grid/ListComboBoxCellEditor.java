// Stand-in for JIDE Grids' com.jidesoft.grid.ListComboBoxCellEditor (not in com.formdev:jide-oss).
package com.jidesoft.grid;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;

/** Edits a cell by picking one of the entries of a combo box model. */
public class ListComboBoxCellEditor extends DefaultCellEditor {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ListComboBoxCellEditor(ComboBoxModel model) {
        super(new JComboBox(model));
    }
}
