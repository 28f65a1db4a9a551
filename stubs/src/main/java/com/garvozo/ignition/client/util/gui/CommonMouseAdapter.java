// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.CommonMouseAdapter (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class CommonMouseAdapter extends MouseAdapter {
    private Point start;
    private boolean dragging;

    /** Listens to the component's clicks and drags. */
    public void install(java.awt.Component component) {
        component.addMouseListener(this);
        component.addMouseMotionListener(this);
    }

    protected void onClick(MouseEvent event, Point point, int modifiers) {
    }

    protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
    }

    protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
    }

    protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
    }

    protected void onDragEnd(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
    }

    private static Rectangle rect(Point a, Point b) {
        return new Rectangle(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(a.x - b.x), Math.abs(a.y - b.y));
    }

    @Override
    public void mousePressed(MouseEvent e) {
        start = e.getPoint();
        dragging = false;
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
        }
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        if (start == null) {
            return;
        }
        if (!dragging) {
            dragging = true;
            onDragStart(e, start, e.getPoint(), rect(start, e.getPoint()), e.getModifiersEx());
        }
        onDrag(e, start, e.getPoint(), rect(start, e.getPoint()), e.getModifiersEx());
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            onPopupTrigger(e, e.getPoint(), e.getModifiersEx());
        } else if (dragging && start != null) {
            onDragEnd(e, start, e.getPoint(), rect(start, e.getPoint()), e.getModifiersEx());
        }
        dragging = false;
        start = null;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            onClick(e, e.getPoint(), e.getModifiersEx());
        }
    }
}
