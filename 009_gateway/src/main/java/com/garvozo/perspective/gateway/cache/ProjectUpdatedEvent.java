package com.garvozo.perspective.gateway.cache;

import com.garvozo.perspective.gateway.api.PerspectiveProject;

import javax.annotation.Nonnull;

/**
 * Sent when a project has been updated.
 */
public class ProjectUpdatedEvent {
    /**
     * The updated project; the constructor marks it non-null.
     */
    public final PerspectiveProject project;

    public ProjectUpdatedEvent(@Nonnull PerspectiveProject project) {
        this.project = project;
    }
}
