/*
 * Identifies a component editor frame by its design adapter, the list of component ids and the
 * list of property keys it targets. Two keys are equal only when all three match, with both lists
 * compared element by element in order.
 */
package com.garvozo.perspective.designer.workspace.frames;

import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.util.ArrayList;
import java.util.List;

public class PropertyFrameKey implements AbstractComponentEditorFrame.FrameKey {

    final DesignAdapter editor;
    final List<String> components;
    final List<PropertyKey> targets;

    public PropertyFrameKey(DesignAdapter editor, List<String> components, List<PropertyKey> targets) {
        this.editor = editor;
        this.components = components;
        this.targets = targets;
    }

    /**
     * Wraps the single target in a new one-element list, so this key equals one built from a list
     * holding only that target.
     */
    public PropertyFrameKey(DesignAdapter editor, List<String> components, PropertyKey target) {
        this.editor = editor;
        this.components = components;
        this.targets = new ArrayList<>();
        this.targets.add(target);
    }

    @Override
    public DesignAdapter getEditor() {
        return editor;
    }

    @Override
    public List<String> getComponents() {
        return components;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class must match exactly, so a subclass instance never equals this key.
        if (o == null || getClass() != o.getClass()) return false;

        PropertyFrameKey frameKey = (PropertyFrameKey) o;

        if (!editor.equals(frameKey.editor)) return false;
        if (!components.equals(frameKey.components)) return false;
        return targets.equals(frameKey.targets);
    }

    @Override
    public int hashCode() {
        // The hash combines the same three fields that equals compares, using a multiplier of 31,
        // so equal keys always hash alike.
        int result = editor.hashCode();
        result = 31 * result + components.hashCode();
        result = 31 * result + targets.hashCode();
        return result;
    }
}
