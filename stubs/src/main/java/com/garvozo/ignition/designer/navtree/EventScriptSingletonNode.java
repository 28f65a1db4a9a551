// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.EventScriptSingletonNode (not in the repository).
package com.garvozo.ignition.designer.navtree;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;

import java.util.List;

/**
 * The project browser folder of a set of event scripts kept under one config resource type. It
 * rebuilds its children when a change touches a resource that requiresRecreate() names.
 */
public abstract class EventScriptSingletonNode extends AbstractNavTreeNode {
    protected final LoggerEx log = LoggerEx.newBuilder().build(getClass());
    protected final DesignerContext context;
    private final ResourceType resourceType;
    private final int scope;
    private final ProjectResourceListener listener = new ProjectResourceListener() {
        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> changes) {
            onChanges(projectName, changes);
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> changes) {
            onChanges(projectName, changes);
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> changes) {
            onChanges(projectName, changes);
        }
    };

    protected EventScriptSingletonNode(DesignerContext context, ResourceType resourceType, int scope) {
        this.context = context;
        this.resourceType = resourceType;
        this.scope = scope;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    /** Reads the type's config resource; null when there is none to read. */
    protected abstract Object deserializeConfig(Resource resource);

    /** True when no project is open, so there is nothing to show. */
    protected boolean shouldHideNodes() {
        return context.getProject() == null;
    }

    protected boolean requiresRecreate(ResourceId id) {
        return false;
    }

    @Override
    public void install(AbstractNavTreeNode parent) {
        super.install(parent);
        DesignableProject project = context.getProject();
        if (project != null) {
            project.addProjectResourceListener(listener);
        }
    }

    @Override
    protected void uninstall() {
        DesignableProject project = context.getProject();
        if (project != null) {
            project.removeProjectResourceListener(listener);
        }
        super.uninstall();
    }

    private void onChanges(String projectName, List<? extends ChangeOperation> changes) {
        boolean recreate = changes.stream()
            .map(ChangeOperation::getResourceId)
            .anyMatch(id -> requiresRecreate(new ResourceId(ResourcePath.of(id.getResourcePath()), projectName)));
        if (recreate) {
            recreate();
        }
    }
}
