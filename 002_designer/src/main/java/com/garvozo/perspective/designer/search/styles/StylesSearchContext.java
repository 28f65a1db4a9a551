/*
 * Gives the stylesheet search access to the project's single stylesheet resource and the
 * Perspective workspace, and uses the local status of the resource path to decide what can be read
 * or opened.
 */
package com.garvozo.perspective.designer.search.styles;

import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import org.jetbrains.annotations.Nullable;

public class StylesSearchContext {
    private final DesignerContext context;
    private final ViewWorkspace workspace;

    public StylesSearchContext(DesignerContext context) {
        this.context = context;
        workspace = DesignerHook.get(context).getWorkspace();
    }

    @Nullable
    public StylesheetConfig getStylesheetConfig() {
        ResourcePath resourcePath = StylesheetConfig.RESOURCE_PATH;
        // Commits the open stylesheet editor first, so the read below picks up what is committed
        // from it.
        if (workspace.isOpen(resourcePath)) {
            workspace.commit(resourcePath);
        }

        // Returns null, and logs at debug level, when the singleton resource is absent or the
        // stylesheet path is not local to this project.
        return context.getProject().getSingletonResource(StylesheetConfig.RESOURCE_TYPE)
            .filter(resource ->
                context.getProject().isLocal(resourcePath)
            )
            .map(StylesheetConfig::fromProjectResource)
            .orElseGet(() -> {
                StylesSearchProvider.LOG.debug("Stylesheet resource does not exist.");
                return null;
            });
    }

    /**
     * Does nothing for paths that are not local to the project.
     */
    public void open(ResourcePath path) {
        if (context.getProject().isLocal(path)) {
            workspace.open(path);
        }
    }
}
