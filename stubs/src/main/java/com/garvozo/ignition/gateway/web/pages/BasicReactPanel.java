// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.BasicReactPanel (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import com.garvozo.ignition.gateway.web.components.react.ReactComponent;

/**
 * A panel that loads a React bundle and renders the named component of it.
 */
public class BasicReactPanel extends ReactComponent {

    public BasicReactPanel(String id, String scriptPath, String componentName) {
        super(id, scriptPath, componentName);
    }
}
