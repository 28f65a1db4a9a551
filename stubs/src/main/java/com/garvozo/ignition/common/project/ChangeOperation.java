// Stand-in for the host platform's com.garvozo.ignition.common.project.ChangeOperation (not in the repository).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

/** One change to a project's resources. */
public abstract class ChangeOperation {

    public abstract ProjectResourceId getResourceId();

    public static ProjectResourceId getResourceIdFromChange(ChangeOperation op) {
        return op == null ? null : op.getResourceId();
    }

    public static class CreateResourceOperation extends ChangeOperation {
        private final ProjectResource resource;

        public CreateResourceOperation(ProjectResource resource) {
            this.resource = resource;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }
    }

    public static class DeleteResourceOperation extends ChangeOperation {
        private final ProjectResourceId resourceId;

        public DeleteResourceOperation(ProjectResourceId resourceId) {
            this.resourceId = resourceId;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resourceId;
        }
    }

    public static class ModifyResourceOperation extends ChangeOperation {
        private final ProjectResource resource;

        public ModifyResourceOperation(ProjectResource resource) {
            this.resource = resource;
        }

        public ProjectResource getResource() {
            return resource;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return resource.getResourceId();
        }
    }
}
