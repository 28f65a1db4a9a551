/*
 * Bundles what the script tree's nodes and editors share: the editor frame, the designer context
 * taken from its adapter, the tree and its model, and the extension functions offered by the
 * selected component type. Tree edits made through insert, remove and update change the nodes and
 * also report the change to the model, which keeps the rendered tree in step.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.workspace.ComponentSelection;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Contains references to objects useful for managing interactions, such as with the designer context,
 * component model, and tree cell editors.
 */
class ComponentScriptingEditContext {

    private final ScriptEditorFrame frame;
    private final DesignerContext context;
    private final JTree tree;
    private final DefaultTreeModel model;
    private final Collection<ExtensionFunctionDescriptor> extensionFunctions;

    public ComponentScriptingEditContext(ScriptEditorFrame frame, JTree tree, DefaultTreeModel model) {

        this.frame = frame;
        this.context = frame.getAdapter().getContext();
        this.tree = tree;
        this.model = model;

        ComponentRegistry registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();
        ComponentSelection selection = frame.getAdapter().getSelection();

        // Extension functions are only looked up when exactly one component is selected. With zero
        // or several selected, or when the anchor type is absent or not found in the registry, the
        // list is empty.
        if (selection.getSelectionCount() == 1) {
            extensionFunctions = selection.getAnchorType()
                .flatMap(registry::find)
                .map(ComponentDescriptor::extensionFunctions)
                .orElse(Collections.emptyList());
        } else {
            extensionFunctions = Collections.emptyList();
        }
    }

    public DesignerContext getContext() {
        return context;
    }

    public DesignAdapter getAdapter() {
        return frame.getAdapter();
    }

    public Collection<ExtensionFunctionDescriptor> getExtensionFunctions() {
        return extensionFunctions;
    }

    public Optional<ComponentPath> getPrimaryComponentPath() {
        return frame.getPrimaryComponentPath();
    }

    public void update(TreeNode node) {
        model.nodeChanged(node);
    }

    /**
     * Inserting into the node alone would leave the JTree stale, so the model is told which index
     * was added. The new child's path is then passed to Later.select.
     */
    public void insert(DefaultMutableTreeNode parent, MutableTreeNode child, int index) {
        parent.insert(child, index);
        model.nodesWereInserted(parent, new int[]{index});
        Later.select(tree, treePath(child));
    }

    public void remove(DefaultMutableTreeNode parent, MutableTreeNode child) {
        // getIndex returns -1 for a node that is not a child, which makes the call do nothing. The
        // index is read before removal because nodesWereRemoved must report the position the child
        // used to hold.
        int index = parent.getIndex(child);
        if (index >= 0) {
            parent.remove(index);
            model.nodesWereRemoved(parent, new int[]{index}, new Object[]{child});
        }
    }

    public TreePath treePath(TreeNode node) {
        return new TreePath(model.getPathToRoot(node));
    }
}
