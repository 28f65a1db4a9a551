// Stand-in for the host platform's com.garvozo.ignition.gateway.auth.token.ProjectAuthTokenRecord (not in the repository).
package com.garvozo.ignition.gateway.auth.token;

/** A token issued for one project. */
public class ProjectAuthTokenRecord {

    private final String project;

    public ProjectAuthTokenRecord(String project) {
        this.project = project;
    }

    public String getProject() {
        return project;
    }

    public static Builder builder(ProjectAuthTokenRecord record) {
        return new Builder().setProject(record.getProject());
    }

    public static class Builder {
        private String project;

        public Builder setProject(String project) {
            this.project = project;
            return this;
        }
    }
}
