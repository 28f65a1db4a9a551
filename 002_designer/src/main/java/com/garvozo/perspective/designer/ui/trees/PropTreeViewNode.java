/*
 * Forms the view branch of the property tree. Its children are the view-level scope nodes followed
 * by a single component node for the view's root component. The view structure is read from the
 * adapter once, at construction. When that structure is null the node has no children and
 * findTreePath finds nothing. findTreePath relies on loadChildren putting the component node last.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.ComponentDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class PropTreeViewNode extends AbstractLazyLoadingTreeNode<TreeNode> {

    @Nonnull
    private final DesignAdapter adapter;
    @Nullable
    private final ViewStructure view;

    public PropTreeViewNode(PropTreeRootNode root, DesignAdapter adapter) {
        super(root);
        this.adapter = adapter;
        this.view = adapter.getViewStructure();
    }

    /**
     * Resolves an absolute component path to a tree path. A view path maps to this node. Otherwise
     * the root component's name must match the first path part, and the search continues in
     * PropTreeComponentNode.findTreePath from index 0. Relative paths are rejected.
     */
    public Optional<TreePath> findTreePath(ComponentPath path) {
        if (path.isRelative())
            throw new IllegalArgumentException();

        if (view == null) {
            return Optional.empty();
        } else if (path.isView()) {
            return Optional.of(PropTreeRootNode.getTreePath(this));
        }

        // Makes sure the children exist before indexing them. The null-view return above
        // guarantees the list holds at least the component node here.
        checkChildren();

        // The last child is the component node because loadChildren appends it after all scope
        // nodes.
        PropTreeComponentNode rootNode = (PropTreeComponentNode) getChildAt(getChildCount() - 1);
        if (rootNode.getComponent().name.equals(path.getParts().get(0))) {
            return rootNode.findTreePath(path, 0);
        } else {
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return "view";
    }

    @Override
    protected List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>();

        if (view != null) {
            try {
                // An empty component path asks for the view's own details, with the wait capped at
                // five seconds. A failure only drops the scope nodes; the component node is still
                // added below.
                ComponentDetails viewDetails = adapter.getComponentDetails("").get(5, TimeUnit.SECONDS);
                for (PropertyType scope : PropertyType.VIEW_SCOPES) {
                    JsonObject scopeObject = viewDetails.getScope(scope);
                    if (PropTreePropertyNode.isNotEmpty(scopeObject))
                        children.add(new PropTreeScopeNode(this, "", scope, scopeObject));
                }
            } catch (Exception x) {
                // failed to get the view details, no scope children
            }

            children.add(new PropTreeComponentNode(adapter, this, view.root));
        }

        return children;
    }
}
