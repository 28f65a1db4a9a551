/*
 * Lazily builds the property-tree node for a whole view. On first load it fetches the view-level
 * details through the adapter, adds one child for each view scope that holds data, and then
 * appends the view's root component as the last child. findTreePath depends on that order: for an
 * absolute component path it loads the children, takes the last one as the root component, and
 * hands the rest of the walk to it. The view structure is read once, at construction; when it is
 * null no children are built and no path is found.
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

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class PropTreeViewNode extends AbstractLazyLoadingTreeNode<TreeNode> {

    private final @NonNull DesignAdapter adapter;
    /**
     * Read from the adapter only in the constructor, so this node keeps the view structure it was
     * built with.
     */
    private final @Nullable ViewStructure view;

    public PropTreeViewNode(PropTreeRootNode root, DesignAdapter adapter) {
        super(root);
        this.adapter = adapter;
        this.view = adapter.getViewStructure();
    }

    /**
     * Relative paths are rejected outright; a path naming the view itself resolves to this node.
     */
    public Optional<TreePath> findTreePath(ComponentPath path) {
        if (path.isRelative()) {
            throw new IllegalArgumentException();
        }
        else if (view == null) {
            return Optional.empty();
        }
        else if (path.isView()) {
            return Optional.of(PropTreeRootNode.getTreePath(this));
        }
        else {
            // The children are loaded lazily, so they must exist before the last one is read.
            checkChildren();

            // Always point to last index - the root component
            PropTreeComponentNode rootNode = (PropTreeComponentNode) getChildAt(getChildCount() - 1);

            // Only the first path part is checked here; for example, parts ["root", "0"] under a
            // root named "root" continue the search from index 0 inside that component node.
            if (rootNode.getComponent().name.equals(path.getParts().get(0))) {
                return rootNode.findTreePath(path, 0);
            }
            else {
                return Optional.empty();
            }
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
                // The empty path requests the view's own details; the call blocks for up to five
                // seconds, and a timeout or failure falls into the catch below.
                ComponentDetails viewDetails = adapter
                    .getComponentDetails("")
                    .get(5, TimeUnit.SECONDS);

                for (PropertyType scope : PropertyType.VIEW_SCOPES) {
                    JsonObject scopeObject = viewDetails.getScope(scope);

                    if (PropTreePropertyNode.isNotEmpty(scopeObject)) {
                        children.add(new PropTreeScopeNode(this, "", scope, scopeObject));
                    }
                }
            }
            catch (Exception e) {
                // view details unavailable; only the root component is listed
            }

            // Appended after every scope node so it is always the last child, which findTreePath
            // relies on.
            children.add(new PropTreeComponentNode(adapter, this, view.root));
        }

        return children;
    }
}
