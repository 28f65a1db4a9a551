package com.garvozo.perspective.designer.workspace;

/**
 * The component picked for deep selection: its ':'-separated path and its component type.
 */
public class DeepSelection {
    public String path;
    public String type;
    /**
     * Whether the component's content (e.g. its text) is being edited in place; null when not told.
     */
    public Boolean isContentEditable;
}
