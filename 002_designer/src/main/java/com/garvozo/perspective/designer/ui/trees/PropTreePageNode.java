/*
 * Lazily builds the property tree node labelled "page", whose children are scope nodes for the
 * page scopes that hold data, read from the designer's details for the "page" path.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.ComponentDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;

public class PropTreePageNode extends AbstractLazyLoadingTreeNode<TreeNode> {
    private final DesignAdapter adapter;

    public PropTreePageNode(PropTreeRootNode root, DesignAdapter adapter) {
        super(root);
        this.adapter = adapter;
    }

    @Override
    public String toString() {
        return "page";
    }

    @Nullable
    @Override
    protected List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>(PropertyType.PAGE_SCOPES.size());

        try {
            // Waits at most five seconds. On a timeout or any other exception the failure is
            // swallowed and the nodes added so far are returned, which may be none.
            ComponentDetails pageDetails = adapter.getComponentDetails("page").get(5, TimeUnit.SECONDS);

            for (PropertyType scope : PropertyType.PAGE_SCOPES) {
                JsonObject scopeObject = pageDetails.getScope(scope);

                if (PropTreePropertyNode.isNotEmpty(scopeObject)) {
                    // Scope nodes get "page" as their component path, matching the key used to
                    // fetch the details.
                    children.add(new PropTreeScopeNode(this, "page", scope, scopeObject));
                }
            }
        } catch (Exception ignored) {}

        return children;
    }
}
