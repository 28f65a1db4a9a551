/*
 * Names the four page edges that views can dock to; left and right count as the vertical sides.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

public enum DockSide {
    right,
    left,
    top,
    bottom;

    boolean leftOrRight() {
        return this == left || this == right;
    }
}
