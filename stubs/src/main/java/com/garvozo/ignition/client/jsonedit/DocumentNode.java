// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.DocumentNode (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.google.gson.JsonElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * One node of a JSON document: an object (keyed children), an array (indexed children) or a value.
 * Changes fire property change events, with this node as source, to the node's own listeners and
 * to the model that holds the tree: "key" (old/new key), "children" (old/new child lists) and
 * "valueJson" (old/new JSON of this node, also fired when the type changes).
 */
public class DocumentNode {

    private NodeType type;
    private Object key;
    private String dirtyKey;
    private Object value;
    private QualityCode quality;
    private DocumentNode parent;
    private final List<DocumentNode> children = new ArrayList<>();
    private DocumentModel model;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public DocumentNode(NodeType type) {
        this.type = type == null ? NodeType.Value : type;
    }

    public DocumentNode() {
        this(NodeType.Value);
    }

    // ---- type ----

    public NodeType getType() {
        return type;
    }

    public void setType(NodeType type) {
        setType(type, true);
    }

    /**
     * Changes the type, dropping the old value or children. With fireChange false no event is
     * sent, for callers that fill the node right after (e.g. with replaceChildren).
     */
    public void setType(NodeType newType, boolean fireChange) {
        if (newType == null || newType == type) {
            return;
        }
        JsonElement oldJson = fireChange ? toJson() : null;
        for (DocumentNode child : children) {
            child.parent = null;
        }
        children.clear();
        value = null;
        type = newType;
        if (fireChange) {
            fire(new PropertyChangeEvent(this, "valueJson", oldJson, toJson()));
        }
    }

    public boolean isObject() {
        return type == NodeType.Object;
    }

    public boolean isArray() {
        return type == NodeType.Array;
    }

    public boolean isObjectOrArray() {
        return NodeType.isObjectOrArray(type);
    }

    // ---- key ----

    public String getKeyAsString() {
        if (parent != null && parent.isArray()) {
            return String.valueOf(getKeyAsIndex());
        }
        return key == null ? null : String.valueOf(key);
    }

    /** The index within an array parent; a node removed from an array keeps its last index. */
    public int getKeyAsIndex() {
        if (parent != null && parent.isArray()) {
            return indexIn(parent);
        }
        if (key instanceof Integer) {
            return (Integer) key;
        }
        try {
            return key == null ? -1 : Integer.parseInt(key.toString());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setKey(String newKey) {
        Object old = key;
        key = newKey;
        dirtyKey = null;
        if (!Objects.equals(old, newKey)) {
            fire(new PropertyChangeEvent(this, "key", old == null ? null : old.toString(), newKey));
        }
    }

    /** The key being typed in a key editor and not yet applied; null when not renaming. */
    public String getDirtyKey() {
        return dirtyKey;
    }

    public void setDirtyKey(String dirtyKey) {
        this.dirtyKey = dirtyKey;
    }

    /** The path this node would have with its dirty key applied. */
    public JsonPath getDirtyPath() {
        if (dirtyKey == null || parent == null || parent.isArray()) {
            return getPath();
        }
        return parent.getPath().createChildPath(dirtyKey);
    }

    public JsonPath getPath() {
        if (parent == null) {
            return JsonPath.ROOT;
        }
        if (parent.isArray()) {
            return parent.getPath().createChildPath(indexIn(parent));
        }
        return parent.getPath().createChildPath(getKeyAsString());
    }

    // ---- value ----

    /** The value of a value node (String, Number, Boolean, null or any other object); null otherwise. */
    public Object getValue() {
        return value;
    }

    /** Makes this a value node holding the given value; a JsonElement is read as JSON. */
    public void setValue(Object newValue) {
        if (newValue instanceof JsonElement) {
            setValueJson((JsonElement) newValue);
            return;
        }
        JsonElement oldJson = toJson();
        NodeType oldType = type;
        if (type != NodeType.Value) {
            for (DocumentNode child : children) {
                child.parent = null;
            }
            children.clear();
            type = NodeType.Value;
        }
        value = newValue;
        JsonElement newJson = toJson();
        if (oldType != type || !Objects.equals(oldJson, newJson)) {
            fire(new PropertyChangeEvent(this, "valueJson", oldJson, newJson));
        }
    }

    /**
     * Sets the node from JSON: a primitive or null makes a value node, an object or array replaces
     * the node's structure with the element's.
     */
    public void setValueJson(JsonElement json) {
        if (json != null && (json.isJsonObject() || json.isJsonArray())) {
            JsonElement oldJson = toJson();
            DocumentNode built = new DocumentModelBuilder.GsonDocumentModelBuilder(json).buildRoot();
            for (DocumentNode child : children) {
                child.parent = null;
            }
            children.clear();
            value = null;
            type = built.type;
            for (DocumentNode child : new ArrayList<>(built.children)) {
                child.parent = this;
                children.add(child);
            }
            built.children.clear();
            renumber();
            fire(new PropertyChangeEvent(this, "valueJson", oldJson, toJson()));
        } else {
            setValue(DocumentModel.fromJsonValue(json));
        }
    }

    public QualityCode getQuality() {
        return quality;
    }

    public void setQuality(QualityCode quality) {
        QualityCode old = this.quality;
        this.quality = quality;
        if (!Objects.equals(old, quality)) {
            fire(new PropertyChangeEvent(this, "quality", old, quality));
        }
    }

    /** This node as JSON; values are encoded by the model, when there is one. */
    public JsonElement toJson() {
        switch (type) {
            case Object: {
                com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                for (DocumentNode child : children) {
                    obj.add(child.getKeyAsString(), child.toJson());
                }
                return obj;
            }
            case Array: {
                com.google.gson.JsonArray arr = new com.google.gson.JsonArray();
                for (DocumentNode child : children) {
                    arr.add(child.toJson());
                }
                return arr;
            }
            default: {
                DocumentModel m = getModel();
                return m != null ? m.encodeValueAsJson(this) : DocumentModel.toJsonValue(value);
            }
        }
    }

    // ---- tree ----

    public DocumentNode getParent() {
        return parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    /** The model holding this node's tree, or null for a detached tree. */
    public DocumentModel getModel() {
        DocumentNode n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n.model;
    }

    void setModel(DocumentModel model) {
        this.model = model;
    }

    public Iterator<DocumentNode> getChildren() {
        return Collections.unmodifiableList(new ArrayList<>(children)).iterator();
    }

    public List<DocumentNode> getChildList() {
        return Collections.unmodifiableList(new ArrayList<>(children));
    }

    public int getChildCount() {
        return children.size();
    }

    public int indexOf(DocumentNode child) {
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) == child) {
                return i;
            }
        }
        return -1;
    }

    public void appendChild(DocumentNode child) {
        insertChild(children.size(), child);
    }

    public void insertChild(int index, DocumentNode child) {
        List<DocumentNode> old = new ArrayList<>(children);
        adopt(child);
        children.add(Math.max(0, Math.min(index, children.size())), child);
        fireChildren(old);
    }

    public void removeChild(DocumentNode child) {
        int index = indexOf(child);
        if (index < 0) {
            return;
        }
        List<DocumentNode> old = new ArrayList<>(children);
        if (isArray()) {
            child.key = index;
        }
        children.remove(index);
        child.parent = null;
        fireChildren(old);
    }

    public void replaceChildren(List<DocumentNode> newChildren) {
        List<DocumentNode> old = new ArrayList<>(children);
        for (DocumentNode child : children) {
            child.parent = null;
        }
        children.clear();
        for (DocumentNode child : newChildren) {
            adopt(child);
            children.add(child);
        }
        fireChildren(old);
    }

    /** Replaces the children with the map's nodes, keyed by the map's keys, in its order. */
    public void replaceChildren(Map<String, DocumentNode> newChildren) {
        List<DocumentNode> list = new ArrayList<>();
        for (Map.Entry<String, DocumentNode> e : newChildren.entrySet()) {
            e.getValue().key = e.getKey();
            list.add(e.getValue());
        }
        replaceChildren(list);
    }

    public Optional<DocumentNode> findChild(String childKey) {
        if (isArray()) {
            try {
                return findChild(Integer.parseInt(childKey));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        for (DocumentNode child : children) {
            if (Objects.equals(child.getKeyAsString(), childKey)) {
                return Optional.of(child);
            }
        }
        return Optional.empty();
    }

    public Optional<DocumentNode> findChild(int index) {
        if (isArray()) {
            return index >= 0 && index < children.size() ? Optional.of(children.get(index)) : Optional.empty();
        }
        return findChild(String.valueOf(index));
    }

    /** Finds the node at a path relative to this node. */
    public Optional<DocumentNode> findNode(JsonPath path) {
        if (path == null) {
            return Optional.empty();
        }
        Optional<DocumentNode> current = Optional.of(this);
        for (JsonPath element : path.getPathElements()) {
            Object k = element.getKey();
            current = current.flatMap(n -> k instanceof Integer ? n.findChild((Integer) k) : n.findChild(String.valueOf(k)));
            if (!current.isPresent()) {
                break;
            }
        }
        return current;
    }

    /** The schema of this node, found from the model's schema along this node's path. */
    public Optional<JsonSchema> findSchema() {
        DocumentModel m = getModel();
        if (m == null || m.getSchema() == null) {
            return Optional.empty();
        }
        return DocumentModel.schemaAt(m.getSchema(), getPath());
    }

    /**
     * Orders an object's children as the schema at the given path declares its properties;
     * undeclared keys follow in their current order.
     */
    public void reorderBySchema(JsonPath path, JsonSchema rootSchema) {
        if (!isObject() || rootSchema == null) {
            return;
        }
        Optional<JsonSchema> schema = DocumentModel.schemaAt(rootSchema, path);
        if (!schema.isPresent()) {
            return;
        }
        List<String> declared = DocumentModel.declaredProperties(schema.get());
        if (declared.isEmpty()) {
            return;
        }
        List<DocumentNode> sorted = new ArrayList<>(children);
        sorted.sort((a, b) -> Integer.compare(rank(declared, a), rank(declared, b)));
        if (!sorted.equals(children)) {
            List<DocumentNode> old = new ArrayList<>(children);
            children.clear();
            children.addAll(sorted);
            fireChildren(old);
        }
    }

    private static int rank(List<String> declared, DocumentNode node) {
        int i = declared.indexOf(node.getKeyAsString());
        return i < 0 ? declared.size() : i;
    }

    // ---- listeners ----

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    @Override
    public String toString() {
        return getPath() + "=" + toJson();
    }

    // ---- internals ----

    private int indexIn(DocumentNode p) {
        return p.indexOf(this);
    }

    private void adopt(DocumentNode child) {
        if (child.parent != null && child.parent != this) {
            child.parent.children.remove(child.parent.indexOf(child));
        } else if (child.parent == this) {
            children.remove(indexOf(child));
        }
        child.parent = this;
        child.model = null;
    }

    private void renumber() {
        if (isArray()) {
            for (int i = 0; i < children.size(); i++) {
                children.get(i).key = i;
            }
        }
    }

    private void fireChildren(List<DocumentNode> old) {
        renumber();
        fire(new PropertyChangeEvent(this, "children", old, new ArrayList<>(children)));
    }

    private void fire(PropertyChangeEvent event) {
        listeners.firePropertyChange(event);
        DocumentModel m = getModel();
        if (m != null) {
            m.onNodeChanged(event);
        }
    }
}
