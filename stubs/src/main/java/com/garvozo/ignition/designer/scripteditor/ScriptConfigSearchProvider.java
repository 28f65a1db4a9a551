// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.ScriptConfigSearchProvider (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.findreplace.AbstractSearchProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;

/**
 * A find/replace source over the scripts of one kind of script resource. The legacy config (the one
 * resource of the type, when present) is read into the target object by loadTargetObject().
 */
public abstract class ScriptConfigSearchProvider<T> extends AbstractSearchProvider {
    private final LoggerEx logger = LoggerEx.newBuilder().build(getClass());
    private final DesignerContext context;
    private final String name;
    private final ResourceType resourceType;
    private final Runnable locateFunc;
    protected final ResourceWorkspace workspace;
    private T targetObject;

    protected ScriptConfigSearchProvider(DesignerContext context, String name, ResourceType resourceType,
                                         Runnable locateFunc, ResourceWorkspace workspace) {
        this.context = context;
        this.name = name;
        this.resourceType = resourceType;
        this.locateFunc = locateFunc;
        this.workspace = workspace;
    }

    protected abstract T deserialize(Resource resource) throws Exception;

    public DesignerContext getContext() {
        return context;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getId() {
        return resourceType.toString();
    }

    /** Reads the type's config resource into the target object; null when absent or unreadable. */
    protected void loadTargetObject() {
        DesignableProject project = context.getProject();
        Resource resource = project == null ? null : project.getSingletonResource(resourceType).orElse(null);
        try {
            targetObject = resource == null ? null : deserialize(resource);
        } catch (Exception e) {
            logger.debug("No script config to search in " + resourceType, e);
            targetObject = null;
        }
    }
}
