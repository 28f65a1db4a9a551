// Stand-in for the host platform's com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo (not in the repository).
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/** What a tag browse found at one node: its path, name, kind, data type and whether it has children. */
public class NodeBrowseInfo {

    private final TagPath fullPath;
    private final String name;
    private final TagObjectType objectType;
    private final DataType dataType;
    private final String subTypeId;
    private final boolean hasChildren;

    public NodeBrowseInfo(TagPath fullPath, String name, TagObjectType objectType, DataType dataType,
                          String subTypeId, boolean hasChildren) {
        this.fullPath = fullPath;
        this.name = name;
        this.objectType = objectType;
        this.dataType = dataType;
        this.subTypeId = subTypeId;
        this.hasChildren = hasChildren;
    }

    /** The info of a node found by browsing under the parent path. */
    public static NodeBrowseInfo create(TagPath parent, NodeDescription node) {
        String parentPath = parent.toStringFull().substring(parent.getSource().isEmpty() ? 0 : parent.getSource().length() + 2);
        TagPath full = new TagPath(parent.getSource(), parentPath.isEmpty() ? node.getName() : parentPath + "/" + node.getName());
        return new NodeBrowseInfo(full, node.getName(), node.getObjectType(), node.getDataType(), node.getSubTypeId(),
            node.hasChildren());
    }

    public TagPath getFullPath() {
        return fullPath;
    }

    public String getName() {
        return name;
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    /** The data type of an atomic tag; null for other kinds of node. */
    public DataType getDataType() {
        return dataType;
    }

    public String getSubTypeId() {
        return subTypeId;
    }

    public boolean hasChildren() {
        return hasChildren;
    }

    /** Writes the node as {"fullPath", "name", "objectType", "dataType", "subTypeId", "hasChildren"}. */
    public static class GsonAdapter implements JsonSerializer<NodeBrowseInfo> {
        @Override
        public JsonElement serialize(NodeBrowseInfo src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject json = new JsonObject();
            json.addProperty("fullPath", src.fullPath == null ? null : src.fullPath.toStringFull());
            json.addProperty("name", src.name);
            json.addProperty("objectType", src.objectType == null ? null : src.objectType.name());
            json.addProperty("dataType", src.dataType == null ? null : src.dataType.name());
            json.addProperty("subTypeId", src.subTypeId);
            json.addProperty("hasChildren", src.hasChildren);
            return json;
        }
    }
}
