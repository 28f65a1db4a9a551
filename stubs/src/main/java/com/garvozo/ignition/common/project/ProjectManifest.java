// Stand-in for the host platform's com.garvozo.ignition.common.project.ProjectManifest (not in the repository).
package com.garvozo.ignition.common.project;

/** A project's manifest: its title and description, and whether it runs (enabled, not only inherited from). */
public class ProjectManifest {

    private final String title;
    private final String description;
    private final boolean enabled;
    private final boolean inheritable;

    public ProjectManifest(String title, String description, boolean enabled, boolean inheritable) {
        this.title = title;
        this.description = description;
        this.enabled = enabled;
        this.inheritable = inheritable;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInheritable() {
        return inheritable;
    }
}
