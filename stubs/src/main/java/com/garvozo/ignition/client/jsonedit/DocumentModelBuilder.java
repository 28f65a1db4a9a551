// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.DocumentModelBuilder (not in the repository).
package com.garvozo.ignition.client.jsonedit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/** Builds a DocumentNode tree. */
public interface DocumentModelBuilder {

    DocumentNode buildRoot();

    /**
     * Builds the tree from a Gson element. Object members and array items go through build, so a
     * subclass that overrides build decides how every nested element is read.
     */
    class GsonDocumentModelBuilder implements DocumentModelBuilder {
        protected final JsonElement root;

        public GsonDocumentModelBuilder(JsonElement root) {
            this.root = root;
        }

        @Override
        public DocumentNode buildRoot() {
            return build(root);
        }

        public DocumentNode build(JsonElement element) {
            if (element != null && element.isJsonObject()) {
                return buildObjectNode(element.getAsJsonObject());
            }
            if (element != null && element.isJsonArray()) {
                return buildArrayNode(element.getAsJsonArray());
            }
            return buildValueNode(element);
        }

        protected DocumentNode buildObjectNode(JsonObject object) {
            DocumentNode node = new DocumentNode(NodeType.Object);
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                DocumentNode child = build(entry.getValue());
                child.setKey(entry.getKey());
                node.appendChild(child);
            }
            return node;
        }

        protected DocumentNode buildArrayNode(JsonArray array) {
            DocumentNode node = new DocumentNode(NodeType.Array);
            for (JsonElement item : array) {
                node.appendChild(build(item));
            }
            return node;
        }

        /** A value node; an object or array given here is built as plain JSON. */
        protected DocumentNode buildValueNode(JsonElement element) {
            if (element != null && (element.isJsonObject() || element.isJsonArray())) {
                return new GsonDocumentModelBuilder(element).buildRoot();
            }
            DocumentNode node = new DocumentNode(NodeType.Value);
            node.setValue(DocumentModel.fromJsonValue(element));
            return node;
        }
    }
}
