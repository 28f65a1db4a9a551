/*
 * Wraps a single ComponentSelection so it can be posted and received as a selection change event.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.perspective.designer.workspace.ComponentSelection;

public final class SelectionChangeEvent {

    public final ComponentSelection selection;

    public SelectionChangeEvent(ComponentSelection selection) {
        this.selection = selection;
    }
}
