/*
 * Represents one property scope of a component, view, page or session as a lazily filled tree node
 * whose children are property nodes built from that scope's JSON object. The parent passes in the
 * component path, the scope and its object, and loadChildren hands all three to
 * PropTreePropertyNode.loadFromObject. If parsing fails, the error dialog asks the parent for a
 * readable location, so the parent's type decides the prefix.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.TreeNode;

public class PropTreeScopeNode extends AbstractLazyLoadingTreeNode<PropTreePropertyNode> {
    private final String componentPath;
    private final PropertyType scope;
    private final JsonObject object;

    PropTreeScopeNode(TreeNode parent, String componentPath, PropertyType scope, JsonObject object) {
        super(parent);
        this.componentPath = componentPath;
        this.scope = scope;
        this.object = object;
    }

    @Override
    protected List<PropTreePropertyNode> loadChildren() {
        try {
            return PropTreePropertyNode.loadFromObject(this, componentPath, scope, object);
        } catch (IllegalArgumentException iae) {
            ErrorUtil.showError(
                String.format(
                    "<html>" +
                        "Error parsing properties at <code>%s%s%s</code><br>" +
                        "%s",
                    getComponentPath(),
                    getComponentPath().isEmpty() ? "" : ".",
                    scope,
                    iae.getMessage()
                ),
                iae
            );
            return null;
        }
    }

    @Override
    public String toString() {
        return scope.toString();
    }

    /**
     * Builds the location prefix for the error message. For example, a component whose symbolic
     * path is [root, Button] gives root.Button, and a view parent gives view. Any failure,
     * including the five-second wait timing out, falls back to an empty string, which also drops
     * the dot before the scope.
     */
    private String getComponentPath() {
        try {
            if (parent instanceof PropTreeComponentNode) {
                DesignAdapter adapter = ((PropTreeComponentNode) parent).adapter;

                List<String> path = adapter.getSymbolicPath(componentPath).get(5, TimeUnit.SECONDS);
                return String.join(".", path);
            } else if (parent instanceof PropTreeViewNode) {
                return "view";
            } else if (parent instanceof PropTreePageNode) {
                return "page";
            } else {
                return "";
            }
        } catch (Exception e) {
            return "";
        }
    }
}
