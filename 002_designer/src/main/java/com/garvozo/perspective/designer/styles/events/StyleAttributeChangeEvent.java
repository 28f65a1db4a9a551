package com.garvozo.perspective.designer.styles.events;

import com.garvozo.perspective.common.config.styles.StyleAttribute;

/**
 * Immutable notice that a style attribute was changed, undone or cancelled; the new value may be
 * null or empty for removals, since nothing here checks it.
 */
public class StyleAttributeChangeEvent {

    private final StyleAttribute attribute;
    private final String newValue;
    private final EventType type;

    /**
     * Tells listeners why the value moved, so an undo can restore a source while a cancel only
     * drops a pending entry.
     */
    public enum EventType {
        /**
         * The event was generated as a result of an 'undo' action. This will likely be used to trigger a value change to
         * an original source.
         */
        UNDO,
        /**
         * The event was triggered as a result of canceling an attribute change. This is likely to just remove an item
         * from a list of changed attributes such as in the {@link com.garvozo.perspective.designer.styles.preview.StylePreviewBlock}.
         */
        CANCEL,
        /**
         * The attribute was changed.
         */
        CHANGE;
    }

    public StyleAttributeChangeEvent(StyleAttribute attribute, String newValue, EventType type) {
        this.attribute = attribute;
        this.newValue = newValue;
        this.type = type;
    }

    public StyleAttribute getAttribute() {
        return attribute;
    }

    public EventType getType() {
        return type;
    }

    public String getNewValue() {
        return newValue;
    }

}
