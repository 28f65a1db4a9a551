package com.garvozo.perspective.designer.styles.preview;

import com.garvozo.perspective.common.config.styles.StyleAttribute;

/**
 * One row of a style preview list: a style attribute and its current value. The value is changed in
 * place when the attribute is edited.
 */
public class AttributeValue {

    private final StyleAttribute attribute;
    /**
     * Not final: the row is updated in place, so whoever holds it sees the new value.
     */
    private String value;

    public AttributeValue(StyleAttribute attribute, String value) {
        this.attribute = attribute;
        this.value = value;
    }

    public StyleAttribute getAttribute() {
        return attribute;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The attribute and value joined by ": "; a null value prints as "null".
        return attribute + ": " + value;
    }
}
