/*
 * Holds a single default padding value for a viewbox prompt, stored without validation or limits.
 */
package com.garvozo.perspective.designer.workspace.events;

public final class DrawingPromptForViewboxPaddingEvent {
    public final int defaultPadding;

    public DrawingPromptForViewboxPaddingEvent(int defaultPadding) {
        this.defaultPadding = defaultPadding;
    }
}
