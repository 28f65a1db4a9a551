package com.garvozo.perspective.gateway.cache;

import com.garvozo.perspective.gateway.api.PerspectiveProject;

import javax.annotation.Nonnull;

/**
 * Sent when a project has been rebuilt.
 */
public class ProjectRebuiltEvent {
    /**
     * The rebuilt project; the constructor marks it non-null.
     */
    public final PerspectiveProject project;

    public ProjectRebuiltEvent(@Nonnull PerspectiveProject project) {
        this.project = project;
    }
}
