/*
 * Border style constants whose alternate name is the CSS keyword.
 */
package com.garvozo.perspective.designer.styles.attributes;

public enum BorderStyle implements AlternateName {

    none,

    solid,

    dashed,

    dotted,

    doubleBorder,

    groove,

    ridge,

    inset,

    outset,

    hidden;

    @Override
    public String getAlternateName() {
        // Because double is a Java keyword, the constant is named doubleBorder and is mapped back
        // here.
        if (this == doubleBorder) {
            return "double";
        } else {
            return name();
        }
    }

}
