package com.garvozo.perspective.designer.workspace;

/**
 * The component picked for deep selection: its ':'-separated path and its component type.
 */
public class DeepSelection {
    public String path;
    public String type;
}
