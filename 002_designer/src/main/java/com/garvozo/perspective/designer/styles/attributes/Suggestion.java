package com.garvozo.perspective.designer.styles.attributes;

/**
 * Adds methods for emitting multiple versions of css properties, one as the canonical shorthand value, and
 * the other as the string to be embedded as the property value.<br/>
 */
public interface Suggestion {

    /**
     * The short canonical form, such as a constant name.
     */
    String getShorthand();

    /**
     * The full text placed as the property value.
     */
    String getValue();

}
