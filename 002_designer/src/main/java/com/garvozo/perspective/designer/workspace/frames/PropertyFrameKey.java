/*
 * Identifies a property editor window by editor, component path list and target property, so
 * FrameManager can find an already open window for the same combination.
 */
package com.garvozo.perspective.designer.workspace.frames;

import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.util.List;

public class PropertyFrameKey implements AbstractComponentEditorFrame.FrameKey {

    final DesignAdapter editor;
    final List<String> components;
    final PropertyKey target;

    public PropertyFrameKey(
        DesignAdapter editor,
        List<String> components,
        PropertyKey target
    ) {
        this.editor = editor;
        this.components = components;
        this.target = target;
    }

    /**
     * A key for several target properties (moved from the 003 copy, which keeps them all). The
     * built property editor frames edit a single property, so the key keeps the first.
     */
    public PropertyFrameKey(DesignAdapter editor, List<String> components, List<PropertyKey> targets) {
        // Keys built from targets [a, b] and [a, c] are therefore equal, and an empty targets list
        // throws IndexOutOfBoundsException from get.
        this(editor, components, targets.get(0));
    }

    public DesignAdapter getEditor() {
        return editor;
    }

    public List<String> getComponents() {
        return components;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PropertyFrameKey frameKey = (PropertyFrameKey) o;

        // Component lists compare by List.equals, so the same paths in another order make a
        // different key and a separate window.
        if (!this.editor.equals(frameKey.editor)) return false;
        if (!this.components.equals(frameKey.components)) return false;
        return this.target.equals(frameKey.target);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields as equals with the usual 31 multiplier, so equal keys
        // share a hash code and land in the same HashMap bucket.
        int result = editor.hashCode();
        result = 31 * result + components.hashCode();
        result = 31 * result + target.hashCode();
        return result;
    }
}
