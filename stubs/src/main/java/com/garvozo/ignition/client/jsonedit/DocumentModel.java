// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.DocumentModel (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Holds a JSON document as a tree of DocumentNodes, with an optional schema. Every node change is
 * passed to onNodeChanged, which revalidates the document and re-fires the event to the model's
 * listeners; a "validation" event follows when validation results are recomputed.
 */
public class DocumentModel {

    protected final PropertyChangeSupport change = new PropertyChangeSupport(this);

    protected DocumentNode root;
    protected JsonSchema schema;

    private final List<DocumentValidator> validators = new ArrayList<>();
    private DocumentValidator.ValidationResults validationResults = new DocumentValidator.ValidationResults();

    public DocumentModel(JsonElement json) {
        this(fromGson(json), null);
    }

    public DocumentModel(DocumentNode root, JsonSchema schema) {
        this.root = root != null ? root : new DocumentNode(NodeType.Object);
        this.schema = schema;
        this.root.setModel(this);
        initValidators();
        validate();
    }

    /** Builds a detached node tree from JSON. */
    public static DocumentNode fromGson(JsonElement json) {
        return new DocumentModelBuilder.GsonDocumentModelBuilder(json).buildRoot();
    }

    public DocumentNode getRoot() {
        return root;
    }

    public JsonSchema getSchema() {
        return schema;
    }

    public JsonElement toJson() {
        return root.toJson();
    }

    /** The JSON for a value node's value. */
    protected JsonElement encodeValueAsJson(DocumentNode node) {
        return toJsonValue(node.getValue());
    }

    public boolean isKeyEditable(DocumentNode node) {
        return true;
    }

    public boolean isValueEditable(DocumentNode node) {
        return true;
    }

    // ---- validation ----

    /** Installs the validators; subclasses add theirs after calling super. */
    protected void initValidators() {
        addValidator(UNIQUE_KEYS);
    }

    public void addValidator(DocumentValidator validator) {
        validators.add(validator);
    }

    public DocumentValidator.ValidationResults getValidationResults() {
        return validationResults;
    }

    /** Runs every validator over every node and fires "validation" with the new results. */
    public void validate() {
        DocumentValidator.ValidationResults old = validationResults;
        DocumentValidator.ValidationResults results = new DocumentValidator.ValidationResults();
        validateTree(root, results);
        validationResults = results;
        change.firePropertyChange("validation", old, results);
    }

    private void validateTree(DocumentNode node, DocumentValidator.ValidationResults results) {
        for (DocumentValidator validator : validators) {
            validator.validate(node, results);
        }
        node.getChildren().forEachRemaining(child -> validateTree(child, results));
    }

    private static final DocumentValidator UNIQUE_KEYS = (node, results) -> {
        if (node.isObject()) {
            Map<String, Integer> seen = new HashMap<>();
            node.getChildren().forEachRemaining(child -> {
                String key = child.getKeyAsString();
                if (key == null || key.isEmpty()) {
                    results.addError(child, "Empty key");
                } else if (seen.merge(key, 1, Integer::sum) > 1) {
                    results.addError(child, "Duplicate key: " + key);
                }
            });
        }
    };

    // ---- changes ----

    /** Called for every change of a node in this model's tree; the event's source is the node. */
    protected void onNodeChanged(PropertyChangeEvent event) {
        validate();
        change.firePropertyChange(event);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        change.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        change.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        change.removePropertyChangeListener(property, listener);
    }

    // ---- helpers shared with the nodes ----

    /** Plain JSON for a Java value: JSON elements as they are, strings, numbers, booleans, else text. */
    static JsonElement toJsonValue(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JsonElement) {
            return ((JsonElement) value).deepCopy();
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }
        return new JsonPrimitive(value.toString());
    }

    /** The Java value of a JSON primitive or null: String, Boolean, Integer, Long or Double. */
    public static Object fromJsonValue(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (!json.isJsonPrimitive()) {
            return json;
        }
        JsonPrimitive p = json.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isNumber()) {
            String text = p.getAsString();
            if (text.contains(".") || text.contains("e") || text.contains("E")) {
                return p.getAsDouble();
            }
            long l = p.getAsLong();
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) (int) l : (Object) l;
        }
        return p.getAsString();
    }

    /** The sub-schema at a path: "properties"/"additionalProperties" for keys, "items" for indexes. */
    static Optional<JsonSchema> schemaAt(JsonSchema rootSchema, JsonPath path) {
        JsonObject s = rootSchema.getNode();
        for (JsonPath element : path.getPathElements()) {
            Object k = element.getKey();
            JsonElement next = null;
            if (k instanceof Integer) {
                JsonElement items = s.get("items");
                if (items != null && items.isJsonObject()) {
                    next = items;
                } else if (items != null && items.isJsonArray() && (Integer) k < items.getAsJsonArray().size()) {
                    next = items.getAsJsonArray().get((Integer) k);
                }
            } else {
                JsonElement props = s.get("properties");
                if (props != null && props.isJsonObject() && props.getAsJsonObject().has(String.valueOf(k))) {
                    next = props.getAsJsonObject().get(String.valueOf(k));
                } else if (s.has("additionalProperties") && s.get("additionalProperties").isJsonObject()) {
                    next = s.get("additionalProperties");
                }
            }
            if (next == null || !next.isJsonObject()) {
                return Optional.empty();
            }
            s = next.getAsJsonObject();
        }
        return Optional.of(new JsonSchema(s));
    }

    /** The keys of a schema's "properties", in declaration order. */
    static List<String> declaredProperties(JsonSchema schema) {
        List<String> keys = new ArrayList<>();
        JsonElement props = schema.getNode().get("properties");
        if (props != null && props.isJsonObject()) {
            keys.addAll(props.getAsJsonObject().keySet());
        }
        return keys;
    }
}
