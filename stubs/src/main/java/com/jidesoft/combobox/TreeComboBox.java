// Stand-in for JIDE Grids' com.jidesoft.combobox.TreeComboBox (not in com.formdev:jide-oss).
package com.jidesoft.combobox;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A combo box whose choices are the nodes of a tree, chosen as tree paths; the text field can also
 * take typed text. The stand-in lists, in tree order, every path that isValidSelection accepts.
 */
public class TreeComboBox extends JComboBox<Object> implements FocusListener {
    private final JTree tree = new JTree();
    private final JTextField textField;
    private TreeModel treeModel;

    public TreeComboBox(TreeModel treeModel) {
        super(new DefaultComboBoxModel<>());
        textField = createTextField();
        textField.addFocusListener(this);
        setEditor(new TextFieldEditor());
        setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                return super.getListCellRendererComponent(list, convertElementToString(value), index, isSelected,
                    cellHasFocus);
            }
        });
        setTreeModel(treeModel);
    }

    protected JTextField createTextField() {
        return new JTextField();
    }

    /** Called with the tree that shows the choices whenever the tree model is set. */
    protected void setupTree(JTree tree) {
    }

    protected boolean isValidSelection(TreePath treePath) {
        return true;
    }

    protected String convertElementToString(Object o) {
        if (o instanceof TreePath) {
            return String.valueOf(((TreePath) o).getLastPathComponent());
        }
        return o == null ? "" : o.toString();
    }

    /** Shows the nodes of the model as the choices, keeping the selected item; refilling fires no event. */
    public void setTreeModel(TreeModel treeModel) {
        this.treeModel = treeModel;
        tree.setModel(treeModel);
        setupTree(tree);
        Object selected = getSelectedItem();
        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
        if (treeModel != null && treeModel.getRoot() != null) {
            addPaths(new TreePath(treeModel.getRoot()), model);
        }
        model.setSelectedItem(selected);
        setModel(model);
    }

    /** Takes any item, one of the choices or not (a path as text), as JIDE's combo box does. */
    @Override
    public void setSelectedItem(Object item) {
        if (item != null && !isEditable() && ((DefaultComboBoxModel<Object>) getModel()).getIndexOf(item) < 0) {
            getModel().setSelectedItem(item);
        } else {
            super.setSelectedItem(item);
        }
    }

    private void addPaths(TreePath path, DefaultComboBoxModel<Object> model) {
        if (isValidSelection(path)) {
            // JIDE shows every node in a tree popup and only refuses to select a path
            // isValidSelection rejects; here rejected paths are left out of the list.
            model.addElement(path);
        }
        Object node = path.getLastPathComponent();
        for (int i = 0; i < treeModel.getChildCount(node); i++) {
            addPaths(path.pathByAddingChild(treeModel.getChild(node, i)), model);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    @Override
    public void focusLost(FocusEvent e) {
    }

    /** The editor of the combo: the text field, showing the chosen path as its string. */
    private class TextFieldEditor implements ComboBoxEditor {
        @Override
        public Component getEditorComponent() {
            return textField;
        }

        @Override
        public void setItem(Object item) {
            textField.setText(convertElementToString(item));
        }

        @Override
        public Object getItem() {
            return textField.getText();
        }

        @Override
        public void selectAll() {
            textField.selectAll();
        }

        @Override
        public void addActionListener(java.awt.event.ActionListener l) {
            textField.addActionListener(l);
        }

        @Override
        public void removeActionListener(java.awt.event.ActionListener l) {
            textField.removeActionListener(l);
        }
    }
}
