// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.search.AbstractScriptSearchObject (not in the repository).
package com.garvozo.ignition.designer.scripteditor.search;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;

/** A search object over the script of one script resource; a replace writes the resource back. */
public abstract class AbstractScriptSearchObject implements SearchObject {
    private static final LoggerEx LOG = LoggerEx.newBuilder().build(AbstractScriptSearchObject.class);
    protected final ResourceWorkspace workspace;
    protected final DesignerContext context;
    protected final Resource resource;

    protected AbstractScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        this.workspace = workspace;
        this.context = context;
        this.resource = resource;
    }

    protected abstract void openEditor();

    protected abstract void serializeResource(ResourceBuilder builder);

    @Override
    public String getName() {
        return resource.getResourceName();
    }

    @Override
    public void locate() {
        openEditor();
    }

    /** Writes the current script into the project's resource. */
    protected void saveResource() {
        DesignableProject project = context.getProject();
        if (project == null) {
            return;
        }
        try {
            ResourceBuilder builder = resource.toBuilder();
            serializeResource(builder);
            project.createOrModify(resource.getResourcePath(), builder::copyTo);
        } catch (Exception e) {
            LOG.error("Error saving script resource " + resource.getResourcePath(), e);
        }
    }
}
