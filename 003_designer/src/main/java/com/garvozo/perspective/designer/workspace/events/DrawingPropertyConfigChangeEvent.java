/*
 * Carries a batch of property config changes together with the last qualified value. The binding
 * adapter in DrawingEditorFrameKey posts this event instead of applying its edits directly.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.messages.PropertyConfigChange;

import java.util.List;

public final class DrawingPropertyConfigChangeEvent {
    public final List<PropertyConfigChange> changes;
    /**
     * Null when the change comes through the single-change path, which passes null.
     */
    public final QualifiedValue lastQualifiedValue;

    public DrawingPropertyConfigChangeEvent(List<PropertyConfigChange> changes, QualifiedValue lastQualifiedValue) {
        this.changes = changes;
        this.lastQualifiedValue = lastQualifiedValue;
    }
}
