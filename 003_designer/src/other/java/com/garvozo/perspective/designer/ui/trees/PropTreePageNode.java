/*
 * Lazy-loaded tree node labelled "page". When it loads its children, it asks the adapter for the
 * page's component details and adds one scope node per page scope that has visible properties. The
 * lookup waits at most five seconds. Any exception, including that timeout, ends loading and
 * returns the scope nodes built so far, possibly none.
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

    protected @Nullable List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>(PropertyType.PAGE_SCOPES.size());

        try {
            // The future's result is cast to ComponentDetails; a result of another type throws and
            // is swallowed below.
            ComponentDetails pageDetails =
                    (ComponentDetails) adapter.getComponentDetails("page")
                            .get(5, TimeUnit.SECONDS);

            for (PropertyType scope : PropertyType.PAGE_SCOPES) {
                JsonObject scopeObject = pageDetails.getScope(scope);

                // A null scope, or one whose keys all start with "$", gets no node.
                if (PropTreePropertyNode.isNotEmpty(scopeObject)) {
                    children.add(
                            new PropTreeScopeNode(
                                    this,
                                    "page",
                                    scope,
                                    scopeObject));
                }
            }
        } catch (Exception ignored) {
        }

        return children;
    }
}
