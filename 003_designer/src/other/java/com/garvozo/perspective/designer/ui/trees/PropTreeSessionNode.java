/*
 * Lazy-loaded tree node labelled "session". When it loads its children, it fetches the session's
 * component details from the adapter and adds a scope node for each session scope that has at
 * least one key not starting with "$". Any exception, including the five-second timeout, is
 * caught, and the list built so far is returned, so a slow or failing lookup gives an empty or
 * partial node instead of an error.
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

import javax.swing.tree.TreeNode;

import org.jspecify.annotations.Nullable;

public class PropTreeSessionNode extends AbstractLazyLoadingTreeNode<TreeNode> {

    private final DesignAdapter adapter;

    public PropTreeSessionNode(PropTreeRootNode root, DesignAdapter adapter) {
        super(root);

        this.adapter = adapter;
    }

    @Override
    public String toString() {
        return "session";
    }

    protected @Nullable List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>(PropertyType.SESSION_SCOPES.size());

        try {
            ComponentDetails sessionDetails =
                    (ComponentDetails) adapter.getComponentDetails("session")
                            // Wait at most 5 seconds
                            .get(5, TimeUnit.SECONDS);

            for (PropertyType scope : PropertyType.SESSION_SCOPES) {
                JsonObject scopeObject = sessionDetails.getScope(scope);

                // Scopes are added in SESSION_SCOPES order, and any that hold only "$" metadata or
                // are null are skipped.
                if (PropTreePropertyNode.isNotEmpty(scopeObject)) {
                    children.add(
                            new PropTreeScopeNode(
                                    this,
                                    "session",
                                    scope,
                                    scopeObject));
                }
            }
        } catch (Exception ignored) {
        }

        return children;
    }
}
