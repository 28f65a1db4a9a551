/*
 * Supplies the session branch of the property tree. When expanded, it fetches the session's
 * details through the adapter and adds one scope node for each session scope that passes the
 * emptiness check.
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

    @SuppressWarnings("ConstantConditions")
    @Nullable
    @Override
    protected List<TreeNode> loadChildren() {
        // The list is sized for the case where every session scope gets a node.
        List<TreeNode> children = new ArrayList<>(PropertyType.SESSION_SCOPES.size());

        try {
            // Waits at most five seconds. A timeout or any other failure is swallowed, so the node
            // gets an empty list rather than null.
            ComponentDetails sessionDetails = adapter.getComponentDetails("session").get(5, TimeUnit.SECONDS);
            for (PropertyType scope : PropertyType.SESSION_SCOPES) {
                JsonObject scopeObject = sessionDetails.getScope(scope);
                // Scopes that fail the isNotEmpty check get no node, so they never show up as
                // branches.
                if (PropTreePropertyNode.isNotEmpty(scopeObject))
                    children.add(new PropTreeScopeNode(this, "session", scope, scopeObject));
            }
        } catch (Exception x) {
            // failed to get the session, no children
        }

        return children;
    }
}
