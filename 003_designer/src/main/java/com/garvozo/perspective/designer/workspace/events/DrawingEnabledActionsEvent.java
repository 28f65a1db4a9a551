/*
 * Wraps a set of action name strings in a final field; the set is kept as passed, so later caller
 * changes stay visible.
 */
package com.garvozo.perspective.designer.workspace.events;

import java.util.Set;

public final class DrawingEnabledActionsEvent {
    public final Set<String> enabledActions;

    public DrawingEnabledActionsEvent(Set<String> enabledActions) {
        this.enabledActions = enabledActions;
    }
}
