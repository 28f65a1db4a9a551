// Stand-in for the host platform's com.garvozo.ignition.common.project.ProjectResourceListener (not in the repository).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import java.util.List;

/** Told of each batch of resource changes that pass its filter. */
public interface ProjectResourceListener {

    default ResourceFilter getResourceFilter() {
        return ResourceFilter.ALL;
    }

    default void onBeforeChanges() {
    }

    default void resourcesCreated(String projectName, List<CreateResourceOperation> resources) {
    }

    default void resourcesModified(String projectName, List<ModifyResourceOperation> resources) {
    }

    default void resourcesDeleted(String projectName, List<DeleteResourceOperation> resources) {
    }

    default void onAfterChanges() {
    }
}
