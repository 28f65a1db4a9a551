/*
 * Holds one AWT Point for a drawing context menu, stored by reference rather than copied.
 */
package com.garvozo.perspective.designer.workspace.events;

import java.awt.Point;

public final class DrawingContextMenu {
    public final Point point;

    public DrawingContextMenu(Point point) {
        this.point = point;
    }
}
