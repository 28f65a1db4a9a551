// Stand-in for the host platform's com.garvozo.ignition.designer.project.SingleProjectResourceListener (not in the repository).
package com.garvozo.ignition.designer.project;

import com.garvozo.ignition.common.project.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import java.util.List;
import java.util.function.Consumer;

/** Hears the changes of one resource path only, and can be switched off for a while. */
public class SingleProjectResourceListener implements ProjectResourceListener {
    private final ResourcePath path;
    private final Consumer<ProjectResource> onCreated;
    private final Consumer<ProjectResource> onModified;
    private final Runnable onDeleted;
    private volatile boolean enabled = true;

    private SingleProjectResourceListener(ResourcePath path, Consumer<ProjectResource> onCreated,
                                          Consumer<ProjectResource> onModified, Runnable onDeleted) {
        this.path = path;
        this.onCreated = onCreated;
        this.onModified = onModified;
        this.onDeleted = onDeleted;
    }

    public static SingleProjectResourceListener create(ResourcePath path, Consumer<ProjectResource> onCreated,
                                                       Consumer<ProjectResource> onModified, Runnable onDeleted) {
        return new SingleProjectResourceListener(path, onCreated, onModified, onDeleted);
    }

    /** Created and modified resources both go to onChanged. */
    public static SingleProjectResourceListener create(ResourcePath path, Consumer<ProjectResource> onChanged,
                                                       Runnable onDeleted) {
        return new SingleProjectResourceListener(path, onChanged, onChanged, onDeleted);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void resourcesCreated(String projectName, List<CreateResourceOperation> resources) {
        resources.stream().filter(op -> enabled && path.equals(op.getResource().getResourcePath()))
            .forEach(op -> onCreated.accept(op.getResource()));
    }

    @Override
    public void resourcesModified(String projectName, List<ModifyResourceOperation> resources) {
        resources.stream().filter(op -> enabled && path.equals(op.getResource().getResourcePath()))
            .forEach(op -> onModified.accept(op.getResource()));
    }

    @Override
    public void resourcesDeleted(String projectName, List<DeleteResourceOperation> resources) {
        if (enabled && resources.stream().anyMatch(op -> path.equals(op.getResourceId().getResourcePath()))) {
            onDeleted.run();
        }
    }
}
