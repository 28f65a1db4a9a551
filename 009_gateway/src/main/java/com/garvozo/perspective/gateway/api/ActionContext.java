/*
 * The read-only inputs a factory needs: the firing event's group and name, the element, and the
 * configuration.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.perspective.common.config.ActionConfig;

public interface ActionContext {

    String getEventGroup();

    String getEventName();

    PerspectiveElement getComponent();

    ActionConfig getConfig();
}
