/*
 * Holds a view configuration, which is null until assigned, together with a resource path string.
 */
package com.garvozo.perspective.gateway.messages.lifecycle;

import com.garvozo.perspective.common.config.ViewConfig;

public class ViewConfigMsg {

    public static final String PROTOCOL = "view-config";

    public ViewConfig viewConfig = null;

    public String resourcePath;
}
