// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.BasicReactPanel (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * A panel that loads a React bundle and renders the named component of it.
 */
public class BasicReactPanel extends WebMarkupContainer {

    private final String scriptPath;
    private final String componentName;

    public BasicReactPanel(String id, String scriptPath, String componentName) {
        super(id);
        this.scriptPath = scriptPath;
        this.componentName = componentName;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    public String getComponentName() {
        return componentName;
    }
}
