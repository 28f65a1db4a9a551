// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.event.TagChangeEvent (not in the repository).
package com.garvozo.ignition.common.tags.model.event;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.tags.model.TagPath;

public class TagChangeEvent {

    private final TagPath tagPath;
    private final QualifiedValue value;

    public TagChangeEvent(TagPath tagPath, QualifiedValue value) {
        this.tagPath = tagPath;
        this.value = value;
    }

    public TagPath getTagPath() {
        return tagPath;
    }

    public QualifiedValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "TagChangeEvent[" + tagPath + " = " + value + "]";
    }
}
