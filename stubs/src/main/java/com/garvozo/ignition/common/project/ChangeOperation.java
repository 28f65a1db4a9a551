// Stand-in for the host platform's com.garvozo.ignition.common.project.ChangeOperation (not in the repository).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;

/** One change to a project's resources. */
public abstract class ChangeOperation {

    /** What a change does. */
    public enum OperationType {
        CREATE, MODIFY, DELETE, MANIFEST
    }

    public abstract ProjectResourceId getResourceId();

    public abstract OperationType getOperationType();

    public static ProjectResourceId getResourceIdFromChange(ChangeOperation op) {
        return op == null ? null : op.getResourceId();
    }

    /** The resource a create or modify carries; null for other changes. */
    public static ProjectResource getResourceFromChange(ChangeOperation op) {
        if (op instanceof CreateResourceOperation) {
            return ((CreateResourceOperation) op).getResource();
        }
        return op instanceof ModifyResourceOperation ? ((ModifyResourceOperation) op).getResource() : null;
    }

    /** A new manifest (title, description...) for the project. */
    public static class ManifestChangeOperation extends ChangeOperation {
        private final ProjectManifest manifest;

        public ManifestChangeOperation(ProjectManifest manifest) {
            this.manifest = manifest;
        }

        public ProjectManifest getManifest() {
            return manifest;
        }

        @Override
        public ProjectResourceId getResourceId() {
            return null;
        }

        @Override
        public OperationType getOperationType() {
            return OperationType.MANIFEST;
        }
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

        @Override
        public OperationType getOperationType() {
            return OperationType.CREATE;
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

        @Override
        public OperationType getOperationType() {
            return OperationType.DELETE;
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

        @Override
        public OperationType getOperationType() {
            return OperationType.MODIFY;
        }
    }
}
