// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ProjectLifecycle (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Follows one running project: started with the project's resources that pass the factory's filter, then told of
 * each batch of changes to them, and shut down with their ids.
 */
public class ProjectLifecycle {

    private final RuntimeProject project;
    private ResourceFilter filter = ResourceFilter.ALL;

    private final ProjectResourceListener listener = new ProjectResourceListener() {
        @Override
        public ResourceFilter getResourceFilter() {
            return filter;
        }

        @Override
        public void onBeforeChanges() {
            ProjectLifecycle.this.onBeforeChanges();
        }

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            onResourcesCreated(resources.stream().map(ChangeOperation.CreateResourceOperation::getResource).collect(Collectors.toList()));
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            onResourcesModified(resources.stream().map(ChangeOperation.ModifyResourceOperation::getResource).collect(Collectors.toList()));
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> resources) {
            onResourcesDeleted(resources.stream().map(ChangeOperation::getResourceId).collect(Collectors.toList()));
        }

        @Override
        public void onAfterChanges() {
            ProjectLifecycle.this.onAfterChanges();
        }
    };

    public ProjectLifecycle(RuntimeProject project) {
        this.project = project;
    }

    public RuntimeProject getProject() {
        return project;
    }

    public boolean isValid() {
        return true;
    }

    /** Hands the filtered resources to onStartup, then listens for changes to them. */
    void startup(ResourceFilter resourceFilter) {
        filter = resourceFilter;
        onStartup(filtered());
        project.addProjectResourceListener(listener);
    }

    void shutdown() {
        project.removeProjectResourceListener(listener);
        // a lifecycle whose startup failed has nothing to shut down
        if (isValid()) {
            onShutdown(filtered().stream().map(ProjectResource::getResourceId).collect(Collectors.toList()));
        }
    }

    private List<ProjectResource> filtered() {
        return project.getAllResources().values().stream()
            .filter(r -> filter.test(r.getResourceType()))
            .collect(Collectors.toList());
    }

    protected void onStartup(List<ProjectResource> resources) {
    }

    protected void onBeforeChanges() {
    }

    protected void onResourcesCreated(List<ProjectResource> resources) {
    }

    protected void onResourcesModified(List<ProjectResource> resources) {
    }

    protected void onResourcesDeleted(List<ProjectResourceId> resourceIds) {
    }

    protected void onAfterChanges() {
    }

    protected void onShutdown(List<ProjectResourceId> resourceIds) {
    }
}
