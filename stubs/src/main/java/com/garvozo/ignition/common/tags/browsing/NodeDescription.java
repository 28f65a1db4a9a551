// Stand-in for the host platform's com.garvozo.ignition.common.tags.browsing.NodeDescription (not in the repository).
package com.garvozo.ignition.common.tags.browsing;

import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

/** A node of the tag tree as a browse returns it. */
public class NodeDescription {

    private final String name;
    private final TagObjectType objectType;
    private final DataType dataType;
    private final String subTypeId;
    private final boolean hasChildren;

    public NodeDescription(String name, TagObjectType objectType, DataType dataType, String subTypeId, boolean hasChildren) {
        this.name = name;
        this.objectType = objectType;
        this.dataType = dataType;
        this.subTypeId = subTypeId;
        this.hasChildren = hasChildren;
    }

    public String getName() {
        return name;
    }

    public TagObjectType getObjectType() {
        return objectType;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String getSubTypeId() {
        return subTypeId;
    }

    public boolean hasChildren() {
        return hasChildren;
    }
}
