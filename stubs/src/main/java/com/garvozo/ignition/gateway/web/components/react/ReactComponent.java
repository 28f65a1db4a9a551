// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.react.ReactComponent (not in the repository).
package com.garvozo.ignition.gateway.web.components.react;

import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * A container that loads a React bundle and renders the named component of it.
 */
public class ReactComponent extends WebMarkupContainer {

    private final String scriptPath;
    private final String componentName;

    public ReactComponent(String id, String scriptPath, String componentName) {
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
