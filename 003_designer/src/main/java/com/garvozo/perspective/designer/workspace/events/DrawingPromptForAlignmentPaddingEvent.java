/*
 * Pairs an alignment type string with a default padding value; both are stored unchanged, with no
 * range check.
 */
package com.garvozo.perspective.designer.workspace.events;

public final class DrawingPromptForAlignmentPaddingEvent {
    public final String type;
    public final int defaultPadding;

    public DrawingPromptForAlignmentPaddingEvent(String type, int defaultPadding) {
        this.type = type;
        this.defaultPadding = defaultPadding;
    }
}
