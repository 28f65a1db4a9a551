/*
 * Holds the JSON editor document for one property scope of the selected component, built from the
 * selection's $-encoded scope object. Backend state comes in as $-encoded JSON through
 * applyUpdates, which merges it into the node tree while a flag stops those changes from being
 * written back. User edits reach onNodeChanged and become selection write, rename, remove, insert
 * or reorder calls at the edited node's path. Datasets and dates travel as $-wrapped objects that
 * carry a type code, a quality and a timestamp. Property definitions are re-read from the
 * selection whenever it reports a change, and they drive binding lookup and which nodes may be
 * edited.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.collect.Sets;
import com.google.common.collect.Streams;
import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.DocumentModelBuilder;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.DocumentValidator;
import com.garvozo.ignition.client.jsonedit.NodeEditor;
import com.garvozo.ignition.client.jsonedit.NodeType;
import com.garvozo.ignition.client.jsonedit.change.PositionChangeEvent;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonDataset;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyRef;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.PropertyConfig;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.DollarMeta;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class ComponentPropsDocumentModel extends DocumentModel {

    private static final LoggerEx LOG = PerspectiveModule.getLogger(ComponentPropsDocumentModel.class.getSimpleName());

    /**
     * Serialises JSON elements to strings for the selection's write, insert and reorder calls.
     */
    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * May be null, and onNodeChanged then sends nothing back to the selection.
     */
    private final DesignAdapter editor;
    private final ComponentSelection selection;
    public final PropertyType scope;

    /**
     * Replaced by updatePropConfig. After construction it is never null, because a missing anchor
     * configuration falls back to an empty collection.
     */
    private PropertyConfigCollection propConfig;
    /**
     * True only while applyUpdates(JsonObject) runs. onNodeChanged checks it so that node changes
     * made while merging backend state are not echoed back to the selection.
     */
    private boolean applyingUpdates = false;

    /**
     * The root must exist before the superclass constructor runs, so it is built statically. A
     * missing scope becomes an empty object, which buildRoot handles without needing "$" metadata.
     */
    private static DocumentNode getRootObject(ComponentSelection details, PropertyType scope) {
        JsonObject object = details.getScope(scope);
        if (object == null) {
            object = new JsonObject();
        }
        return new QualityEncodingAwareDocumentModelBuilder(object).buildRoot();
    }

    public ComponentPropsDocumentModel(DesignAdapter editor, ComponentSelection details, PropertyType scope, JsonSchema schema) {
        super(getRootObject(details, scope), schema);
        this.editor = editor;
        this.selection = details;
        this.scope = scope;

        // Runs once here so that propConfig is set before any lookup; the listener below keeps it
        // current afterwards.
        updatePropConfig();

        details.addChangeListener(changed -> updatePropConfig());

        // When the selection has a design delegate, this model is registered with it as the
        // listener for this scope.
        details.getDesignDelegate().ifPresent(delegate -> delegate.installDocumentListener(scope, this));
    }

    @Override
    protected JsonElement encodeValueAsJson(DocumentNode node) {
        // handle $ metadata
        if (node.getValue() instanceof Dataset) {
            // Dataset and Date values are wrapped as {"$": [code, quality, time], ...}, the same
            // shape the builder's "ds" and "ts" cases read back. The time is the moment of
            // encoding, not a stored value.
            JsonArray meta = createDollarMeta("ds", node.getQuality(), System.currentTimeMillis());

            JsonArray columns = JsonDataset.toColumns((Dataset)node.getValue());

            JsonObject encodedJsonDataset = new JsonObject();
            encodedJsonDataset.add("$", meta);
            encodedJsonDataset.add("$columns", columns);
            return encodedJsonDataset;
        } else if (node.getValue() instanceof Date) {
            JsonArray meta = createDollarMeta("ts", node.getQuality(), System.currentTimeMillis());

            JsonObject encodedDate = new JsonObject();
            encodedDate.add("$", meta);
            encodedDate.addProperty("$ts", ((Date)node.getValue()).getTime());
            return encodedDate;
        } else {
            // handle the rest using superclass fallback
            return super.encodeValueAsJson(node);
        }
    }

    /**
     * Builds a three-element meta array, and a null quality is written as Good_Unspecified's code.
     * For example, ("ts", null, t) gives ["ts", Good_Unspecified code, t].
     */
    private JsonArray createDollarMeta(String typeCode, QualityCode quality, long timestamp) {
        JsonArray nodeData = new JsonArray();
        nodeData.add(typeCode);
        nodeData.add((quality == null ? QualityCode.Good_Unspecified : quality).getCode());
        nodeData.add(timestamp);
        return nodeData;
    }

    public ComponentSelection getSelection() {
        return selection;
    }

    public PropertyType getScope() {
        return scope;
    }

    @Override
    protected void initValidators() {
        super.initValidators();
        // The key rule runs in addition to the superclass validators.
        addValidator(VALID_KEY);
    }

    /**
     * For each non-empty object node, every child key must match PropertyRef.NAME, and each
     * failing key reports an error against that child. Array and value nodes are not checked.
     */
    private static final DocumentValidator VALID_KEY = (node, results) -> {
        if (node.getType() == NodeType.Object && node.getChildCount() > 0) {
            node.getChildren().forEachRemaining(child -> {
                String key = child.getKeyAsString();

                if (!PropertyRef.NAME.matcher(key).matches()) {
                    results.addError(child, BundleUtil.i18n("perspective.PropEditor.InvalidKey"));
                }
            });
        }
    };

    /**
     * Reads the $-encoded form, in which every node is an object with a "$" meta array naming its
     * type and quality.
     */
    private static class QualityEncodingAwareDocumentModelBuilder extends DocumentModelBuilder.GsonDocumentModelBuilder {
        QualityEncodingAwareDocumentModelBuilder(JsonElement element) {
            super(element);
        }

        @Override
        public DocumentNode buildRoot() {
            // An empty object has no "$" entry, so it is built as a plain object. Any other root
            // must carry "$" metadata.
            if (root.getAsJsonObject().isEmpty()) {
                return super.buildObjectNode(root.getAsJsonObject());
            } else {
                return build(root);
            }
        }

        /**
         * Requires a "$" entry and picks the node shape from its type code. "map" recurses into
         * each key without a leading "$", so nested entries keep their own quality. "qv" and
         * "array" contents are handed to the superclass builder. An unknown code throws
         * IllegalArgumentException.
         */
        public DocumentNode build(JsonElement element) {
            JsonObject obj = element.getAsJsonObject();

            DollarMeta meta = new DollarMeta(obj.get("$").getAsJsonArray());

            DocumentNode node;

            switch (meta.nodeType) {
                case "qv":
                    node = super.buildValueNode(obj.get("$v"));
                    break;
                case "map":
                    DocumentNode objectNode = new DocumentNode(NodeType.Object);
                    obj.entrySet().stream().filter(e -> !e.getKey().startsWith("$")).forEach(entry -> {
                        DocumentNode child = build(entry.getValue());
                        child.setKey(entry.getKey());
                        objectNode.appendChild(child);
                    });
                    node = objectNode;
                    break;
                case "array":
                    node = super.buildArrayNode(obj.get("$a").getAsJsonArray());
                    break;
                case "ds":
                    node = new DocumentNode(NodeType.Value);
                    node.setValue(JsonDataset.fromColumns(obj.get("$columns").getAsJsonArray()));
                    break;
                case "ts":
                    long timestamp = obj.get("$ts").getAsJsonPrimitive().getAsLong();
                    node = new DocumentNode(NodeType.Value);
                    node.setValue(new Date(timestamp));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown node type: " + meta.nodeType);
            }

            // Applied after every case, so even a freshly built map or array node carries the
            // quality from its own meta.
            node.setQuality(meta.quality);

            return node;
        }
    }

    /**
     * Invoked whenever the selection reports a change, refreshing the collection of property definitions.
     */
    private void updatePropConfig() {
        // The first call, made from the constructor, fires with a null old value.
        PropertyConfigCollection oldConfig = propConfig;
        this.propConfig = selection.getAnchorPropertyConfigCollection()
            .orElseGet(PropertyConfigCollection::new);

        change.firePropertyChange("propConfig", oldConfig, propConfig);
    }

    /**
     * The finally block resets the flag even when decoding throws, so later user edits are still
     * written back.
     */
    public void applyUpdates(JsonObject o) {
        try {
            applyingUpdates = true;
            applyUpdates(this.root, o);
        } finally {
            applyingUpdates = false;
        }
    }

    /**
     * Merges the $-encoded "updates" into the given node, recursing into child nodes as needed.
     *
     * @param node the node to apply updates within
     * @param updates a $-encoded object describing the new state of the node
     */
    private void applyUpdates(DocumentNode node, JsonObject updates) {

        // Dispatches on the type code. The "map/merge" and "array/merge" codes exist only in
        // updates, never in the builder, and a code matching no branch is ignored.
        DollarMeta meta = new DollarMeta(updates.get("$").getAsJsonArray());

        LOG.tracef("applyUpdates, node=\"%s\", type=\"%s\"", node.getPath(), meta.nodeType);

        if ("map".equals(meta.nodeType)) {
            applyMap(node, updates, meta.quality);
        }

        if ("map/merge".equals(meta.nodeType)) {
            applyMapMerge(node, updates, meta.quality);
        }

        if ("array".equals(meta.nodeType)) {
            applyArray(node, updates.getAsJsonArray("$a"), meta.quality);
        }

        if ("array/merge".equals(meta.nodeType)) {
            // elements are not $ arrays in "merge" form - they are objects keyed by the target index
            applyArrayMerge(node, updates, meta.quality);
        }

        if ("qv".equals(meta.nodeType)) {
            applyValue(node, updates.get("$v"), meta.quality);
        }

        if ("ds".equals(meta.nodeType)) {
            applyDataset(node, updates.get("$columns").getAsJsonArray(), meta.quality);
        }

        if ("ts".equals(meta.nodeType)) {
            applyDate(node, updates.get("$ts").getAsJsonPrimitive().getAsLong(), meta.quality);
        }
    }

    /**
     * Forces the node to Value type whatever it was before, then sets its value from raw JSON.
     */
    private void applyValue(DocumentNode node, JsonElement value, QualityCode quality) {
        node.setType(NodeType.Value);
        node.setValueJson(value);
        node.setQuality(quality);
    }

    /**
     * Same pattern as applyValue, but the value is a dataset decoded from the column array.
     */
    private void applyDataset(DocumentNode node, JsonArray columns, QualityCode quality) {
        node.setType(NodeType.Value);
        node.setValue(JsonDataset.fromColumns(columns));
        node.setQuality(quality);
    }

    /**
     * Same pattern, with the value taken as epoch milliseconds.
     */
    private void applyDate(DocumentNode node, long dateValue, QualityCode quality) {
        node.setType(NodeType.Value);
        node.setValue(new Date(dateValue));
        node.setQuality(quality);
    }

    /**
     * Touches only the keys present in the update, so absent keys are kept. A missing key gets a
     * Value placeholder, and the recursive applyUpdates then gives it its real type. A node that
     * is not an object is left unchanged, quality included.
     */
    private void applyMapMerge(DocumentNode node, JsonObject merge, QualityCode quality) {
        if (node.getType() == NodeType.Object) {
            for (String key : merge.keySet()) {
                if (!key.startsWith("$")) {
                    DocumentNode child = node.findChild(key).orElse(null);
                    if (child == null) {
                        child = new DocumentNode(NodeType.Value);
                        child.setKey(key);
                        node.appendChild(child);
                    }

                    applyUpdates(child, merge.get(key).getAsJsonObject());
                }
            }

            node.setQuality(quality);
        }
    }

    /**
     * Uses full-replacement semantics on an existing object. With old keys {a, b} and an update
     * holding a, c and "$", b is removed, a is updated recursively and c is built fresh. A node
     * that is not an object has all its children rebuilt from the update.
     */
    private void applyMap(DocumentNode node, JsonObject map, QualityCode quality) {
        if (node.getType() == NodeType.Object) {
            Set<String> newKeys = map.keySet().stream().filter(s -> !s.startsWith("$")).collect(Collectors.toSet());
            Set<String> oldKeys = Streams.stream(node.getChildren()).map(DocumentNode::getKeyAsString).collect(Collectors.toSet());

            Set<String> keysToRemove = Sets.difference(oldKeys, newKeys);
            Set<String> keysToUpdate = Sets.intersection(oldKeys, newKeys);
            Set<String> keysToAdd = Sets.difference(newKeys, oldKeys);

            // Remove keys that are no longer present
            keysToRemove.forEach(key -> node.findChild(key).ifPresent(node::removeChild));

            // Only recursively update nodes we are asked to
            keysToUpdate.forEach(key -> node.findChild(key).ifPresent(child -> applyUpdates(child, map.getAsJsonObject(key))));

            if (!keysToAdd.isEmpty()) {
                // A builder with a null root is fine here because only build(JsonElement) is
                // called, and that method reads its argument rather than root.
                QualityEncodingAwareDocumentModelBuilder builder = new QualityEncodingAwareDocumentModelBuilder(null);
                keysToAdd.forEach(key -> {
                    JsonObject encodedNode = map.getAsJsonObject(key);
                    DocumentNode newNode = builder.build(encodedNode);
                    newNode.setKey(key);
                    node.appendChild(newNode);
                });
            }

            node.setQuality(quality);
        } else {
            QualityEncodingAwareDocumentModelBuilder builder = new QualityEncodingAwareDocumentModelBuilder(null);
            node.setType(NodeType.Object, false);
            node.replaceChildren(map.entrySet().stream()
                .filter(e -> !e.getKey().startsWith("$"))
                .collect(Collectors.toMap(
                    Map.Entry::getKey,
                    e -> builder.build(e.getValue()))));
        }

        // Runs after either branch, so children follow the schema's order when a schema exists.
        if (schema != null) {
            node.reorderBySchema(node.getPath(), schema);
        }
    }

    /**
     * Always replaces every child regardless of the node's prior type. Each array element must be
     * a $-encoded object.
     */
    private void applyArray(DocumentNode node, JsonArray array, QualityCode quality) {
        QualityEncodingAwareDocumentModelBuilder builder = new QualityEncodingAwareDocumentModelBuilder(null);

        node.setType(NodeType.Array, false);
        node.replaceChildren(
            Streams.stream(array)
                .map(builder::build)
                .collect(Collectors.toList())
        );

        node.setQuality(quality);
    }

    /**
     * Keys such as "$2" address child index 2, and the bare "$" meta key is skipped by the length
     * check. Every other "$" key must be digits after the dollars, or parseInt throws. Indexes
     * with no existing child are skipped, so this never adds elements, and a node that is not an
     * array is ignored.
     */
    private void applyArrayMerge(DocumentNode node, JsonObject merge, QualityCode quality) {
        if (node.getType() == NodeType.Array) {
            // keys in this object start with dollar, so remove
            merge.keySet().stream().filter(s -> s.startsWith("$") && s.length() > 1)
                .map(s -> StringUtils.stripStart(s, "$"))
                .map(Integer::parseInt)
                .forEach(index -> node.findChild(index).ifPresent(child -> applyUpdates(child, merge.getAsJsonObject("$" + index))));

            node.setQuality(quality);
        }

    }

    /**
     * Accesses the current binding (if any) on the property indicated by "path".
     */
    @Nullable
    public BindingConfig getBinding(String path) {
        // Returns null both when no definition matches the path and when the definition has no
        // binding.
        return findPropConfig(path)
            .<BindingConfig>flatMap(config -> Optional.ofNullable(config.binding))
            .orElse(null);
    }

    /**
     * Scans for a potential property definition that matches the passed node.
     */
    public Optional<PropertyConfig> findPropConfig(NodeEditor editor) {
        // An editor with no node yields empty; otherwise the lookup uses the node's path string.
        DocumentNode node = editor.getNode();
        if (node == null) {
            return Optional.empty();
        } else {
            return findPropConfig(node.getPath().toString());
        }
    }

    public PropertyConfigCollection getPropertyConfigCollection() {
        return propConfig;
    }

    public Optional<PropertyConfig> findPropConfig(String path) {
        // Matches on this model's scope together with the path string.
        return propConfig.findConfig(new PropertyKey(scope, path));
    }

    /**
     * For parentPath "style", keys "style.color" and "style[0]" match but "styles" does not.
     * Entries from other scopes and the parent itself are excluded, and the Set drops duplicate
     * bindings.
     */
    public Set<BindingConfig> findBindingsOnChildren(String parentPath) {
        return propConfig
            .filterByKey(key -> key.scope == scope && (key.path.startsWith(parentPath + ".") || key.path.startsWith(parentPath + "[")))
            .filter(entry -> entry.getValue().binding != null && !entry.getKey().path.equals(parentPath))
            .map(entry -> entry.getValue().binding)
            .collect(Collectors.toSet());
    }

    /**
     * System properties can't be renamed. The rule matches isValueEditable.
     */
    public boolean isKeyEditable(DocumentNode node) {
        return !getPropertyConfigCollection().isSystem(new PropertyKey(scope, node.getPath().toString()));
    }

    public boolean isValueEditable(DocumentNode node) {
        return !getPropertyConfigCollection().isSystem(new PropertyKey(scope, node.getPath().toString()));
    }


    @Override
    protected void onNodeChanged(PropertyChangeEvent event) {
        // The superclass always handles the event first; the branches below only decide whether to
        // write back.
        super.onNodeChanged(event);

        if (editor == null) {
            // means we're not really editing a component. We'll let this fall through if its
            // just for showing values
        } else if (applyingUpdates) {
            // don't write out changes if they're coming from the backend
        } else {
            String propertyName = event.getPropertyName();

            DocumentNode node = (DocumentNode)event.getSource();
            DocumentNode parent = node.getParent();

            // Renames are sent only under object parents, since array children are addressed by
            // index rather than by key.
            if ("key".equals(propertyName) && parent.getType() == NodeType.Object) {
                // The event carries the old and new key strings; the rename is sent relative to
                // the parent's path.
                String oldName = (String) event.getOldValue();
                String newName = (String) event.getNewValue();
                onNodeKeyChanged(parent, node, oldName, newName);
            } else if ("children".equals(propertyName)) {
                onNodeChildrenChanged(event);
            } else if ("valueJson".equals(propertyName)) {
                LOG.tracef("onNodeChanged - value changed, writing to \"%s\"", node.getPath());
                writeNodeValue(node, (JsonElement) event.getOldValue(), (JsonElement) event.getNewValue());
            }
        }
    }

    private void onNodeKeyChanged(DocumentNode parent, DocumentNode node, String oldName, String newName) {
        String parentPath = parent.getPath().toString();
        selection.renameProperty(scope, parentPath, oldName, newName);
        LOG.tracef("onNodeChanged - rename %s --> %s", oldName, newName);
    }

    private void writeNodeValue(DocumentNode node, JsonElement oldJson, JsonElement newJson) {
        String path = node.getPath().toString();
        // The whole new value is serialised and written at the node's path.
        selection.write(scope, path, GSON.toJson(newJson));
    }

    /**
     * Works out what changed by comparing the old and new child lists by instance, because
     * equal-looking nodes must still count as different.
     */
    @SuppressWarnings("unchecked")
    private void onNodeChildrenChanged(PropertyChangeEvent event) {
        DocumentNode node = (DocumentNode) event.getSource();
        List<DocumentNode> oldChildren = (List<DocumentNode>) event.getOldValue();
        List<DocumentNode> newChildren = (List<DocumentNode>) event.getNewValue();

        String path = node.getPath().toString();

        // Identity sets are used so that two distinct but equal children are not merged into one
        // entry.
        Set<DocumentNode> oldSet = Sets.newIdentityHashSet();
        oldSet.addAll(oldChildren);

        Set<DocumentNode> newSet = Sets.newIdentityHashSet();
        newSet.addAll(newChildren);

        Set<DocumentNode> removed = Sets.difference(oldSet, newSet);
        Set<DocumentNode> added = Sets.difference(newSet, oldSet);

        // The cases are tried in order: single removal, single addition, array reorder, then a
        // fallback whole write. A move keeps the same set of nodes, so removed and added are both
        // empty and it reaches the PositionChangeEvent branch.
        if (node.isObject() && removed.size() == 1 && added.isEmpty()) {
            // single child from object removed
            DocumentNode removedNode = removed.iterator().next();
            String key = removedNode.getKeyAsString();
            LOG.tracef("onNodeChanged - object child deleted, removing \"%s\" from \"%s\"", key, path);
            selection.removeProperty(scope, path, key);
        } else if (node.isArray() && removed.size() == 1 && added.isEmpty()) {
            // single child from array removed
            DocumentNode removedNode = removed.iterator().next();
            int key = removedNode.getKeyAsIndex();
            LOG.tracef("onNodeChanged - array child deleted, removing \"%s\" from \"%s\"", key, path);
            selection.removeProperty(scope, path, key);
        } else if (node.isObject() && removed.isEmpty() && added.size() == 1) {
            // single child added to object
            DocumentNode addedNode = added.iterator().next();
            // Object children are written at their own keyed path rather than inserted, because
            // object keys carry no position.
            String newPath = node.getPath().createChildPath(addedNode.getKeyAsString()).toString();
            String key = addedNode.getKeyAsString();
            LOG.tracef("onNodeChanged - object child added, adding \"%s\" to \"%s\"", key, path);
            selection.write(scope, newPath, GSON.toJson(addedNode.toJson()));
        } else if (node.isArray() && removed.isEmpty() && added.size() == 1) {
            // single child added to array
            DocumentNode addedNode = added.iterator().next();
            int index = addedNode.getKeyAsIndex();
            LOG.tracef("onNodeChanged - array child added, inserting \"%s\" at \"%s\"", path, index);
            // Array additions use insertProperty so that later elements shift instead of being
            // overwritten.
            selection.insertProperty(scope, path, index, GSON.toJson(addedNode.toJson()));
        } else if (node.isArray() && event instanceof PositionChangeEvent) {
            // array child reordered
            int oldIdx = ((PositionChangeEvent) event).oldIndex;
            int newIndx = ((PositionChangeEvent) event).newIndex;
            LOG.tracef("onNodeChanged - array child reordered, moving \"%s\" from \"%d\" to \"%d\"", path, oldIdx, newIndx);
            // Sends both indexes along with the full JSON of the reordered array.
            selection.reorderProperty(scope, path, oldIdx, newIndx, GSON.toJson(node.toJson()));
        } else {
            // assume a complex change to the structure of node, like setting it to an object or array, or
            // changing the number of child nodes. Just do a wholesale write of the entire hierarchy here
            LOG.tracef("onNodeChanged - children changed, writing node structure to \"%s\"", path);
            // Also reached by reordering object children, since only arrays get the positional
            // branch.
            selection.write(scope, path, GSON.toJson(node.toJson()));
        }
    }
}
