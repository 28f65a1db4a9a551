/*
 * Holds the four values an action is created from: the event group and name that fire it, the
 * element it belongs to, and its configuration. Factories and actions read them back through the
 * ActionContext getters. The fields are final and set once in the constructor, so a context never
 * changes after it is built.
 */
package com.garvozo.perspective.gateway.action;

import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.gateway.api.ActionContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

public class ActionContextImpl implements ActionContext {

    private final String eventGroup;
    private final String eventName;
    private final PerspectiveElement component;
    private final ActionConfig config;

    public ActionContextImpl(String eventGroup, String eventName, PerspectiveElement component, ActionConfig config) {
        this.eventGroup = eventGroup;
        this.eventName = eventName;
        this.component = component;
        this.config = config;
    }

    @Override
    public String getEventGroup() {
        return eventGroup;
    }

    @Override
    public String getEventName() {
        return eventName;
    }

    @Override
    public ActionConfig getConfig() {
        return config;
    }

    @Override
    public PerspectiveElement getComponent() {
        return component;
    }
}
