/*
 * Lazily builds the property tree node for one component. Its children are one scope node for each
 * non-empty component scope, fetched from the designer, followed by a node for each child
 * component. findTreePath walks down these component children by name to locate a component path.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.model.ComponentStructure;
import com.garvozo.perspective.designer.workspace.ComponentDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A node representing an individual component in the tree.
 */
public class PropTreeComponentNode extends AbstractLazyLoadingTreeNode<TreeNode> {
    protected final DesignAdapter adapter;
    private final ComponentStructure component;

    PropTreeComponentNode(DesignAdapter adapter, TreeNode parent, ComponentStructure component) {
        super(parent);
        this.adapter = adapter;
        this.component = component;
    }

    public ComponentStructure getComponent() {
        return component;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<TreeNode> loadChildren() {
        List<TreeNode> children = new ArrayList<>();

        try {
            // Blocks for up to five seconds to get the details. A timeout or any other failure is
            // logged, and the node still lists its child components, just without scope nodes.
            ComponentDetails details = adapter.getComponentDetails(component.path).get(5, TimeUnit.SECONDS);

            for (PropertyType scope : PropertyType.COMPONENT_SCOPES) {
                JsonObject scopeObject = details.getScope(scope);
                if (PropTreePropertyNode.isNotEmpty(scopeObject)) {
                    // Scopes are added in COMPONENT_SCOPES order, and only when they hold at least
                    // one key that does not start with "$".
                    children.add(new PropTreeScopeNode(this, component.path, scope, scopeObject));
                }
            }
        } catch (Exception ex) {
            PerspectiveModule.getLogger("ViewStructureTreeNode").warnf("Unable to load component \"%s\" details", component.path, ex);
        }

        if (component.children != null) {
            for (ComponentStructure child : component.children) {
                children.add(new PropTreeComponentNode(adapter, this, child));
            }
        }

        return children;
    }

    /**
     * index is the position in path.getParts() of this node's own name. With parts [root, a, b]
     * and this node at 0, the child named "a" is searched with index 1, then "b" with index 2.
     * Index 2 is the last part, so that node's tree path is returned; a missing name at any step
     * yields empty.
     */
    public Optional<TreePath> findTreePath(ComponentPath path, int index) {
        // index = a component path part, that this node is *currently* at the correct index of
        if (index == path.getParts().size() - 1) {
            return Optional.of(PropTreeRootNode.getTreePath(this));
        }

        String nextName = path.getParts().get(index +1);

        return findChild(n -> (n instanceof PropTreeComponentNode) &&
            ((PropTreeComponentNode) n).component.name.equals(nextName)
        ).flatMap(n -> ((PropTreeComponentNode) n).findTreePath(path, index + 1));
    }

    @Override
    public String toString() {
        return component.name;
    }
}
