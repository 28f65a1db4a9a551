/*
 * Message for "notify-view-updated" that names the path of a view that changed.
 */
package com.garvozo.perspective.common.messages;

public class EmbeddedViewUpdated {
    public static final String PROTOCOL = "notify-view-updated";

    public final String viewPath;

    public EmbeddedViewUpdated(String viewPath) {
        this.viewPath = viewPath;
    }
}
