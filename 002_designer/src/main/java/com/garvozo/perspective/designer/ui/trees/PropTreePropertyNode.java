/*
 * Turns a component's encoded property JSON into lazily loaded tree nodes, each carrying the
 * component path, scope and JsonPath of one value. Every encoded value is an object whose "$"
 * array names its kind in its first element. "map" becomes an ObjectTreeNode, "array" becomes an
 * ArrayTreeNode over its "$a" array, "qv" and "ds" become leaf nodes, and any other kind becomes
 * an ObjectTreeNode. Keys beginning with "$" are metadata and never become nodes.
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

import javax.annotation.Nullable;
import javax.swing.tree.TreeNode;

/**
 * A Node under a component/scope/path representing a single value (may be an object/array) in property tree.
 */
public class PropTreePropertyNode extends AbstractLazyLoadingTreeNode<PropTreePropertyNode> {
    protected final String componentPath;
    protected final PropertyType scope;
    protected final JsonPath path;

    private PropTreePropertyNode(TreeNode parent, String componentPath, PropertyType scope, Object key) {
        super(parent);
        this.componentPath = componentPath;
        this.scope = scope;

        // A node under another property node extends its parent's path by a name or an array
        // index. Any other parent, such as a scope node, means the key is parsed as a full
        // JsonPath string.
        if (parent instanceof PropTreePropertyNode) {
            JsonPath parentPath = ((PropTreePropertyNode) parent).path;
            if (key instanceof String) {
                path = parentPath.createChildPath((String) key);
            } else if (key instanceof Number) {
                path = parentPath.createChildPath(((Number) key).intValue());
            } else {
                throw new IllegalArgumentException("Key must be string or int.");
            }
        } else {
            path = JsonPath.parse((String) key);
        }

    }

    public static PropTreePropertyNode toTreeNode(TreeNode parent, String componentPath, PropertyType scope, Object key, JsonElement element) {
        // Only encoded objects with a "$" entry are accepted; a bare primitive, an array, or an
        // object without "$" throws.
        if (!element.isJsonObject() || !element.getAsJsonObject().has("$")) {
            throw new IllegalArgumentException("Unknown element structure.");
        } else {
            JsonObject obj = element.getAsJsonObject();
            String nodeType = obj.get("$").getAsJsonArray().get(0).getAsString();
            if ("map".equals(nodeType)) {
                return new ObjectTreeNode(parent, componentPath, scope, key, element.getAsJsonObject());
            } else if ("array".equals(nodeType)) {
                return new ArrayTreeNode(parent, componentPath, scope, key, obj.get("$a").getAsJsonArray());
            } else {
                // At this point the element is already known to be an object, so "qv" and "ds"
                // become leaf nodes and every other kind becomes an ObjectTreeNode over the whole
                // object.
                return !"qv".equals(nodeType) && !"ds".equals(nodeType) ?
                    element.isJsonObject() ? new ObjectTreeNode(parent, componentPath, scope, key, element.getAsJsonObject()) : (!element.isJsonArray() ? new PropTreePropertyNode(parent, componentPath, scope, key) : new ArrayTreeNode(parent, componentPath, scope, key, element.getAsJsonArray()))
                    : new PropTreePropertyNode(parent, componentPath, scope, key);
            }
        }
    }

    public static List<PropTreePropertyNode> loadFromObject(TreeNode parent, String componentPath, PropertyType scope, JsonObject object) {
        List<PropTreePropertyNode> children = new ArrayList<>();
        // Child nodes come from the object's keys with metadata removed; for example,
        // {"$":["map"],"text":{...}} yields one node with key "text".
        object.keySet().stream().filter(s -> !s.startsWith("$")).forEach(key -> {
            JsonElement element = object.get(key);
            children.add(toTreeNode(parent, componentPath, scope, key, element));
        });
        return children;
    }

    public static boolean isNotEmpty(JsonObject object) {
        // True only for a non-null object with at least one key not starting with "$". The
        // component and page nodes use it to skip empty scopes.
        return object != null && object.keySet().stream().anyMatch(s -> !s.startsWith("$"));
    }

    public JsonPath getPropertyPath() {
        return this.path;
    }

    public String getComponentPath() {
        return componentPath;
    }

    public PropertyType getScope() {
        return scope;
    }

    @Nullable
    @Override
    protected List<PropTreePropertyNode> loadChildren() {
        return null;
    }

    @Override
    public String toString() {
        // The label is the text form of the path's key rather than the full path.
        return TypeUtilities.toString(path.getKey());
    }

    private static class ArrayTreeNode extends PropTreePropertyNode {
        private final JsonArray array;

        private ArrayTreeNode(TreeNode parent, String componentPath, PropertyType scope, Object key, JsonArray array) {
            super(parent, componentPath, scope, key);
            this.array = array;
        }

        @Override
        protected List<PropTreePropertyNode> loadChildren() {
            List<PropTreePropertyNode> children = new ArrayList<>(this.array.size());

            // Children are keyed by their index, so an array of three yields child paths ending in
            // 0, 1 and 2.
            for(int i = 0; i < this.array.size(); ++i) {
                children.add(toTreeNode(this, this.componentPath, this.scope, i, this.array.get(i)));
            }

            return children;
        }
    }

    private static class ObjectTreeNode extends PropTreePropertyNode {
        private final JsonObject object;

        private ObjectTreeNode(TreeNode parent, String componentPath, PropertyType scope, Object key, JsonObject object) {
            super(parent, componentPath, scope, key);
            this.object = object;
        }

        @Override
        protected List<PropTreePropertyNode> loadChildren() {
            // Reuses loadFromObject, so this object's "$" entry is skipped and each remaining key
            // becomes a child.
            return PropTreePropertyNode.loadFromObject(this, this.componentPath, this.scope, this.object);
        }

    }
}
