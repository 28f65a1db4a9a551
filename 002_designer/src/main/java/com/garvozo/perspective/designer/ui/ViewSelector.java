/*
 * Wraps a JIDE TreeComboBox over the project's view folder tree, so a view can be picked from the
 * tree or typed as text. The selected item is either a TreePath from the tree or a String that was
 * typed or inserted by an interpolation field, and getSelectedViewPath reduces both to a view
 * path. A project resource listener is attached only while the combo box is displayable, and it
 * rebuilds the tree model when resources are modified.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.trees.ViewFolderTreeNode;
import com.garvozo.perspective.designer.ui.trees.ViewTreeNode;
import com.jidesoft.combobox.TreeComboBox;

import java.util.List;
import java.util.Optional;

import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class ViewSelector extends TreeComboBox {
    private final Project project;

    public ViewSelector(Project project) {
        super(new DefaultTreeModel(new ViewFolderTreeNode(project)));

        this.project = project;

        // Tying the listener to displayability means a selector that is no longer shown stops
        // receiving project events and drops out of the project's listener list.
        Listen.toDisplayable(this, displayable -> {
            if (displayable) {
                project.addProjectResourceListener(changeListener);
            } else {
                project.removeProjectResourceListener(changeListener);
            }
        });
    }

    /**
     * Both hooks default to off and null; ViewAndParamsSelector overrides them to get an
     * interpolated text field.
     */
    protected boolean isInterpolationSupported() {
        return false;
    }

    protected DesignAdapter getAdapter() {
        return null;
    }

    @Override
    protected JTextField createTextField() {
        if (!isInterpolationSupported()) {
            return super.createTextField();
        } else {
            return new InterpolatedField(getAdapter()) {
                @Override
                protected void onPropertySelected(PropertyPath path) {
                    super.onPropertySelected(path);
                    // After a property is inserted, the field's whole text becomes the selected
                    // item as a String, which getSelectedViewPath returns unchanged.
                    ViewSelector.this.setSelectedItem(getText());
                }
            };
        }
    }

    private final ProjectResourceListener changeListener = new ProjectResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            // The whole tree is rebuilt from the project rather than patched, so current folders
            // and views show after a modification.
            setTreeModel(new DefaultTreeModel(new ViewFolderTreeNode(project)));
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
        }
    };

    @Override
    protected void setupTree(JTree tree) {
        super.setupTree(tree);
        tree.setRootVisible(false);
        tree.setCellRenderer(ViewFolderTreeNode.RENDERER);
    }

    /**
     * @return the view path currently typed into / selected in this {@link ViewSelector}.
     */
    public Optional<String> getSelectedViewPath() {
        Object o = getSelectedItem();

        // Typed text is returned as it is, without checking that a view exists at that path.
        if (o instanceof String) {
            return Optional.of((String) o);
        } else {
            return treePathToViewNode(o).map(ViewTreeNode::getViewPath);
        }
    }

    @Override
    protected boolean isValidSelection(TreePath treePath) {
        return treePathToViewNode(treePath).isPresent();
    }

    @Override
    protected String convertElementToString(Object o) {
        return treePathToViewNode(o).map(ViewTreeNode::getViewPath).orElse(super.convertElementToString(o));
    }

    /**
     * Attempt to convert the given object into a {@link ViewTreeNode} value.
     *
     * @param maybeTreePath an {@link Object} that should be convertible to a {@link ViewTreeNode}.
     * @return a ViewTreeNode, wrapped in an optional, if the conversion was successful.
     */
    public Optional<ViewTreeNode> treePathToViewNode(Object maybeTreePath) {
        // Anything other than a TreePath, such as a typed String or null, yields empty, as does a
        // path ending at a folder.
        if (maybeTreePath instanceof TreePath) {
            TreePath path = (TreePath) maybeTreePath;

            if (path.getLastPathComponent() instanceof ViewTreeNode) {
                return Optional.of((ViewTreeNode) path.getLastPathComponent());
            }
        }

        return Optional.empty();
    }
}
