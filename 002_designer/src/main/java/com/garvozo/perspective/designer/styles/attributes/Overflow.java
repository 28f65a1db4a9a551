/*
 * Lists the overflow keywords as plain enum constants.
 */
package com.garvozo.perspective.designer.styles.attributes;

public enum Overflow {

    visible,

    hidden,

    scroll,

    auto;

}
