package com.garvozo.perspective.designer.styles.attributes;

/**
 * Adds a method for getting css-specific names for enums whose css names can't be used as java identifiers,
 * such as names that begin with a number.<br/>
 */
public interface AlternateName {


    /**
     * Returns the name to emit for this constant in place of its Java identifier.
     */
    String getAlternateName();


    /**
     * Gets the css name for the given enum value.
     */
    static String name(final Enum<?> enumValue) {
        if (enumValue instanceof AlternateName) {
            return ((AlternateName) enumValue).getAlternateName();
        } else {
            // Enums without an alternate name fall back to their Java identifier unchanged.
            return enumValue.name();
        }
    }

}
