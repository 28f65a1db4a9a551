/*
 * Turns JSON property objects into lazily expanded Swing tree nodes, each holding its component
 * path, scope and a JsonPath built from its parent's path plus its own key. toTreeNode reads the
 * first entry of an element's "$" array to pick a node kind. "map" objects and "array" wrappers
 * become expandable subclasses whose loadChildren recurse through toTreeNode, while "qv" and "ds"
 * values become leaves. loadFromObject and isNotEmpty skip keys beginning with "$", which hold
 * this metadata rather than properties.
 */
package com.garvozo.perspective.designer.ui.trees;

import com.garvozo.ignition.client.util.gui.tree.AbstractLazyLoadingTreeNode;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.api.PropertyType;

import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.TreeNode;

import org.jspecify.annotations.Nullable;

public class PropTreePropertyNode extends AbstractLazyLoadingTreeNode<PropTreePropertyNode> {

    protected final String componentPath;
    protected final PropertyType scope;
    protected final JsonPath path;

    private PropTreePropertyNode(
        TreeNode parent,
        String componentPath,
        PropertyType scope,
        Object key) {
        super(parent);

        this.componentPath = componentPath;
        this.scope = scope;

        // Only a property-node parent adds a path prefix; under any other parent the key itself is
        // parsed as a whole JsonPath, so it has to be a String there.
        if (parent instanceof PropTreePropertyNode) {
            JsonPath parentPath = ((PropTreePropertyNode) parent).path;
            if (key instanceof String) {
                path = parentPath.createChildPath((String) key);
            } else if (key instanceof Number) {
                // Numeric keys are array indexes and are narrowed to int.
                path = parentPath.createChildPath(((Number) key).intValue());
            } else {
                throw new IllegalArgumentException("Key must be string or int.");
            }
        } else {
            path = JsonPath.parse((String) key);
        }
    }

    public static PropTreePropertyNode toTreeNode(
        TreeNode parent,
        String componentPath,
        PropertyType scope,
        Object key,
        JsonElement element) {

        // Only objects that carry a "$" entry are accepted; any other element reaches the throw at
        // the end.
        if (element.isJsonObject() && element.getAsJsonObject().has("$")) {
            JsonObject obj = element.getAsJsonObject();
            // The node kind is the first element of the "$" array, read as a string.
            String nodeType = obj.get("$").getAsJsonArray().get(0).getAsString();

            if ("map".equals(nodeType)) {
                return new ObjectTreeNode(parent, componentPath, scope, key, element.getAsJsonObject());
            }

            if ("array".equals(nodeType)) {
                // Array nodes take their elements from the "$a" entry, not from the wrapper object
                // itself.
                return new ArrayTreeNode(parent, componentPath, scope, key, obj.get("$a").getAsJsonArray());
            }

            // These tagged values are shown as leaves even though they are JSON objects.
            if ("qv".equals(nodeType) || "ds".equals(nodeType)) {
                return new PropTreePropertyNode(parent, componentPath, scope, key);
            }

            // Any other tag on an object falls back to an expandable object node.
            if (element.isJsonObject()) {
                return new ObjectTreeNode(parent, componentPath, scope, key, element.getAsJsonObject());
            }

            if (element.isJsonArray()) {
                return new ArrayTreeNode(parent, componentPath, scope, key, element.getAsJsonArray());
            }

            return new PropTreePropertyNode(parent, componentPath, scope, key);
        }

        throw new IllegalArgumentException("Unknown element structure.");
    }

    public static List<PropTreePropertyNode> loadFromObject(
        TreeNode parent,
        String componentPath,
        PropertyType scope,
        JsonObject object) {

        List<PropTreePropertyNode> children = new ArrayList<>();

        // Children follow keySet order; e.g. keys "$", "a" and "b" give nodes for a and b only.
        object.keySet().stream()
            .filter(s -> !s.startsWith("$"))
            .forEach(key -> {
                JsonElement element = object.get(key);

                children.add(toTreeNode(parent, componentPath, scope, key, element));
            });

        return children;
    }

    public static boolean isNotEmpty(JsonObject object) {
        // Null counts as empty; e.g. an object holding only "$" is empty, while one holding "x" is
        // not.
        return object != null && object.keySet().stream().anyMatch(s -> !s.startsWith("$"));
    }

    public JsonPath getPropertyPath() {
        return path;
    }

    public String getComponentPath() {
        return componentPath;
    }

    public PropertyType getScope() {
        return scope;
    }

    /**
     * Plain property nodes load no children; the array and object subclasses override this.
     */
    protected @Nullable List<PropTreePropertyNode> loadChildren() {
        return null;
    }

    @Override
    public String toString() {
        // The label is the last key of the path, which is either a property name or an array
        // index.
        return TypeUtilities.toString(path.getKey());
    }

    private static class ArrayTreeNode extends PropTreePropertyNode {

        private final JsonArray array;

        private ArrayTreeNode(
            TreeNode parent,
            String componentPath,
            PropertyType scope,
            Object key,
            JsonArray array) {
            super(parent, componentPath, scope, key);

            this.array = array;
        }

        @Override
        protected List<PropTreePropertyNode> loadChildren() {
            List<PropTreePropertyNode> children = new ArrayList<>(array.size());

            for (int i = 0; i < array.size(); i++) {
                // Index i is passed as the key, so each child's path extends this node's path by
                // that index.
                children.add(toTreeNode(this, componentPath, scope, i, array.get(i)));
            }

            return children;
        }
    }

    private static class ObjectTreeNode extends PropTreePropertyNode {

        private final JsonObject object;

        private ObjectTreeNode(
            TreeNode parent,
            String componentPath,
            PropertyType scope,
            Object key,
            JsonObject object) {
            super(parent, componentPath, scope, key);

            this.object = object;
        }

        @Override
        protected List<PropTreePropertyNode> loadChildren() {
            // Each expansion recurses one more level through toTreeNode.
            return PropTreePropertyNode.loadFromObject(this, componentPath, scope, object);
        }
    }
}
