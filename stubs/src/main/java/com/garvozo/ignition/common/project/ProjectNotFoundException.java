// Stand-in for the host platform's com.garvozo.ignition.common.project.ProjectNotFoundException (not in the repository).
package com.garvozo.ignition.common.project;

public class ProjectNotFoundException extends Exception {

    public ProjectNotFoundException(String projectName) {
        super("Project not found: " + projectName);
    }
}
