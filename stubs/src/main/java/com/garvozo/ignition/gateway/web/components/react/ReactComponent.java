// Stand-in for the host platform's com.garvozo.ignition.gateway.web.components.react.ReactComponent (not in the repository).
package com.garvozo.ignition.gateway.web.components.react;

import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.JavaScriptHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;

/**
 * A container that loads a React bundle and renders the named component of it: its tag names the component
 * ({@code data-react-component}) and the page's head loads the bundle's script.
 */
public class ReactComponent extends WebMarkupContainer {

    private final String scriptPath;
    private final String componentName;

    public ReactComponent(String id, String scriptPath, String componentName) {
        super(id);
        this.scriptPath = scriptPath;
        this.componentName = componentName;
    }

    @Override
    protected void onComponentTag(ComponentTag tag) {
        super.onComponentTag(tag);
        tag.put("data-react-component", componentName);
    }

    @Override
    public void renderHead(IHeaderResponse response) {
        response.render(JavaScriptHeaderItem.forUrl(scriptPath));
    }
}
