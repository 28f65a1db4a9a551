/*
 * Gives the styles search access to the project's stylesheet. getStylesheetConfig first commits an
 * open stylesheet editor so its unsaved text is included. It returns the config only when the
 * singleton resource exists and the stylesheet path is local; otherwise it returns null. open
 * shows a path in the ViewWorkspace only when that path is local.
 */
package com.garvozo.perspective.designer.search.styles;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import org.jspecify.annotations.Nullable;

public class StylesSearchContext {

    private final DesignerContext context;
    private final ViewWorkspace workspace;

    public StylesSearchContext(DesignerContext context) {
        this.context = context;
        // The workspace comes from the DesignerHook registered for this context, and both methods
        // use it.
        this.workspace = DesignerHook.get(context).getWorkspace();
    }

    public @Nullable StylesheetConfig getStylesheetConfig() {
        var resourcePath = StylesheetConfig.RESOURCE_PATH;
        // if the styles resources is open in the ViewWorkspace, get the latest contents via commit()
        if (workspace.isOpen(resourcePath))
            workspace.commit(resourcePath);

        return context.getProject()
            .getSingletonResource(StylesheetConfig.RESOURCE_TYPE)
            .filter(resource -> context.getProject().isLocal(resourcePath)) // ensure that it is a local resource
            .map(StylesheetConfig::fromProjectResource)
            .orElseGet(() -> {
                StylesSearchProvider.LOG.debug("Stylesheet resource does not exist.");
                return null;
            });
    }

    public void open(ResourcePath path) {
        if (context.getProject().isLocal(path))
            workspace.open(path);
    }

}
