package com.garvozo.perspective.common;

/**
 * Simple object for specifying a project by name.
 */
public class ProjectParams {
    /**
     * Final but not checked, so it may be null.
     */
    public final String projectName;

    public ProjectParams(String projectName) {
        this.projectName = projectName;
    }
}
