/*
 * Reports a pipe mode, as a plain string, together with a ComponentSelection; both fields are
 * final and set once.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.perspective.designer.workspace.ComponentSelection;

public final class PipeModeChangeEvent {

    public final String pipeMode;
    public final ComponentSelection selection;

    public PipeModeChangeEvent(String pipeMode, ComponentSelection selection) {
        this.pipeMode = pipeMode;
        this.selection = selection;
    }
}
