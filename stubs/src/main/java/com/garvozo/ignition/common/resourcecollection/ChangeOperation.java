// Stand-in for the host platform's com.garvozo.ignition.common.resourcecollection.ChangeOperation (not in the repository).
package com.garvozo.ignition.common.resourcecollection;

/** One change pushed to a resource collection. */
public abstract class ChangeOperation {

    public static CreateResourceOp newCreateOp(Resource resource) {
        return new CreateResourceOp(resource);
    }

    /** Adds a resource. */
    public static class CreateResourceOp extends ChangeOperation {
        private final Resource resource;

        CreateResourceOp(Resource resource) {
            this.resource = resource;
        }

        public Resource getResource() {
            return resource;
        }
    }
}
