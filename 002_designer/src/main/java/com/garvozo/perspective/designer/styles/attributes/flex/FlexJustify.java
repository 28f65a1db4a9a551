/*
 * Lists flex justify values as plain enum constants.
 */
package com.garvozo.perspective.designer.styles.attributes.flex;

public enum FlexJustify {

    flexStart,

    center,

    flexEnd,

    spaceBetween,

    spaceAround,

    spaceEvenly;

}
