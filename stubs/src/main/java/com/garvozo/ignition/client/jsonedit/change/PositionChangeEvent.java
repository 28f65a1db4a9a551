// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.change.PositionChangeEvent (not in the repository).
package com.garvozo.ignition.client.jsonedit.change;

import java.beans.PropertyChangeEvent;

/** A "children" change in which one child moved from oldIndex to newIndex. */
public class PositionChangeEvent extends PropertyChangeEvent {
    public final int oldIndex;
    public final int newIndex;

    public PositionChangeEvent(Object source, String propertyName, Object oldValue, Object newValue,
                               int oldIndex, int newIndex) {
        super(source, propertyName, oldValue, newValue);
        this.oldIndex = oldIndex;
        this.newIndex = newIndex;
    }
}
