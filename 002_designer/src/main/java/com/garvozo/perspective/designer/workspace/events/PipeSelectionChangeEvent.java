/*
 * Carries a list of PipeSelectionDetail entries and a replaceComponentSelection flag as one event;
 * the constructor stores the list reference as given, without copying.
 */
package com.garvozo.perspective.designer.workspace.events;

import com.garvozo.perspective.designer.workspace.PipeSelectionDetail;

import java.util.List;

public final class PipeSelectionChangeEvent {

    public final List<PipeSelectionDetail> details;
    public final boolean replaceComponentSelection;

    public PipeSelectionChangeEvent(List<PipeSelectionDetail> details, boolean replaceComponentSelection) {
        this.details = details;
        this.replaceComponentSelection = replaceComponentSelection;
    }
}
