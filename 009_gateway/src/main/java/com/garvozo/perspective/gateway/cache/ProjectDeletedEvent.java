package com.garvozo.perspective.gateway.cache;

/**
 * Sent when the project has been deleted from this gateway.
 */
public class ProjectDeletedEvent {
    /**
     * Name of the deleted project; no project object remains to carry it.
     */
    public final String projectName;

    public ProjectDeletedEvent(String projectName) {
        this.projectName = projectName;
    }
}
