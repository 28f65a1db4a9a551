/*
 * Shows the project's views as a tree inside a combo box and rebuilds that tree when project
 * resources are modified. The resource listener is added when the combo becomes displayable and
 * removed when it stops being displayable. A selection is either a TreePath ending in a
 * ViewTreeNode or a plain String typed into the editable field; getSelectedViewPath and
 * convertElementToString turn both into a view path. A subclass that returns true from
 * isInterpolationSupported and supplies an adapter gets an InterpolatedField as the text field.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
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

    private final ResourceCollection project;

    public ViewSelector(ResourceCollection project) {
        super(new DefaultTreeModel(new ViewFolderTreeNode(project)));

        this.project = project;

        Listen.toDisplayable(
                this,
                displayable -> {
                    if (displayable) {
                        project.addResourceListener(changeListener);
                    } else {
                        project.removeResourceListener(changeListener);
                    }
                });
    }

    /**
     * Hook read by createTextField; returning false keeps the standard text field.
     */
    protected boolean isInterpolationSupported() {
        return false;
    }

    /**
     * Passed to InterpolatedField only when isInterpolationSupported returns true.
     */
    protected DesignAdapter getAdapter() {
        return null;
    }

    @Override
    protected JTextField createTextField() {
        if (!isInterpolationSupported()) {
            return super.createTextField();
        }

        return new InterpolatedField(getAdapter()) {

            @Override
            protected void onPropertySelected(PropertyPath path) {
                super.onPropertySelected(path);
                // After the field fills in the chosen property text, that text becomes the combo's
                // selected item, a String, which getSelectedViewPath returns unchanged.
                ViewSelector.this.setSelectedItem(getText());
            }
        };
    }

    private final ResourceListener changeListener =
            new ResourceListener() {
                @Override
                public void resourcesCreated(
                        String projectName,
                        List<ChangeOperation.CreateResourceOperation> resources) {}

                @Override
                public void resourcesModified(
                        String projectName,
                        List<ChangeOperation.ModifyResourceOperation> resources) {
                    // The whole model is rebuilt from the project rather than patched. Only
                    // modification events trigger a rebuild.
                    setTreeModel(new DefaultTreeModel(new ViewFolderTreeNode(project)));
                }

                @Override
                public void resourcesDeleted(
                        String projectName,
                        List<ChangeOperation.DeleteResourceOperation> signatures) {}
            };

    @Override
    protected void setupTree(JTree tree) {
        super.setupTree(tree);
        // The root folder node is hidden, so its children show as the top level.
        tree.setRootVisible(false);
        tree.setCellRenderer(ViewFolderTreeNode.RENDERER);
    }

    public Optional<String> getSelectedViewPath() {
        Object o = getSelectedItem();
        // Typed text is returned without checking that it names an existing view.
        if (o instanceof String) {
            return Optional.of((String) o);
        } else {
            return treePathToViewNode(o).map(ViewTreeNode::getViewPath);
        }
    }

    /**
     * Only a path whose last node is a view counts as valid, so folders cannot be chosen.
     */
    protected boolean isValidSelection(TreePath treePath) {
        return treePathToViewNode(treePath).isPresent();
    }

    @Override
    protected String convertElementToString(Object o) {
        // Tree paths ending in a view show its path, and anything else gets the default text,
        // which is computed in every case because orElse is evaluated eagerly.
        return treePathToViewNode(o)
                .map(ViewTreeNode::getViewPath)
                .orElse(super.convertElementToString(o));
    }

    /**
     * Null, Strings and paths ending in anything other than a view node all give an empty
     * Optional.
     */
    public Optional<ViewTreeNode> treePathToViewNode(Object maybeTreePath) {
        if (maybeTreePath instanceof TreePath tp) {
            var comp = tp.getLastPathComponent();

            if (comp instanceof ViewTreeNode vtn) {
                return Optional.of(vtn);
            }
        }

        return Optional.empty();
    }
}
