/*
 * Flex direction constants that pair each direction with its reversed form and display with a
 * capitalised name.
 */
package com.garvozo.perspective.designer.styles.attributes.flex;

import javatests.TestSupport;

import org.apache.commons.lang3.StringUtils;

public enum FlexDirection implements Reverse {

    row,

    column,

    rowReverse,

    columnReverse;

    @Override
    public String getReverse() {
        // Each constant maps to its partner's name, so row gives "rowReverse" and rowReverse gives
        // "row"; a constant added without a case throws.
        switch (this) {
            case row:           return rowReverse.name();
            case column:        return columnReverse.name();
            case rowReverse:    return row.name();
            case columnReverse: return column.name();
            default:
                throw new TestSupport.AssertionError("Unknown direction: " + this);
        }
    }

    @Override
    public boolean isReversed() {
        return this == rowReverse || this == columnReverse;
    }

    @Override
    public boolean isReversable() {
        return true;
    }

    /**
     * Capitalises only the first letter, so rowReverse displays as "RowReverse".
     */
    @Override
    public String toString() {
        return StringUtils.capitalize(name());
    }

}
