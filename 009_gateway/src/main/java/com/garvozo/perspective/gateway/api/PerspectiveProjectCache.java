package com.garvozo.perspective.gateway.api;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.perspective.gateway.messages.ProjectUpdateResponse;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Read access to the current Perspective project snapshots, looked up by project name.
 */
public interface PerspectiveProjectCache {
    @Nonnull
    EventBus getEventBus();

    /**
     * The Optional is empty when no snapshot exists for the given name.
     */
    @Nonnull
    Optional<PerspectiveProject> get(String projectName);

    @Nonnull
    List<PerspectiveProjectDisplayData> getAll();

    @Nonnull
    List<PerspectiveProjectDisplayData> getDisplayable();

    /**
     * Returns a diff between the project state a client knows about and the current state of the project.
     *
     * @param projectName the project name.
     * @param current     the snapshot that a client knows about.
     * @return a diff of the project config between the client snapshot and the current state of the project.
     */
    Optional<ProjectUpdateResponse> getDiff(String projectName, RuntimeProject.EffectiveProjectSnapshot current);
}
