/*
 * Message for the "designer-view-init" protocol, holding a view configuration and the default tag
 * provider and database names.
 */
package com.garvozo.perspective.common.messages;

import com.garvozo.perspective.common.config.ViewConfig;

public class DesignerInitMsg {
    public static final String PROTOCOL = "designer-view-init";

    public ViewConfig viewConfig;
    public String defaultTagProvider;
    public String defaultDatabase;
}
