// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.NamedQueriesUpdatedEvent (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.project.resource.ResourcePath;

import java.util.Collection;
import java.util.List;

/** Posted on the gateway event bus when named queries of a project change. */
public class NamedQueriesUpdatedEvent {

    private final String projectName;
    private final List<ResourcePath> updatedQueries;

    public NamedQueriesUpdatedEvent(String projectName, Collection<ResourcePath> updatedQueries) {
        this.projectName = projectName;
        this.updatedQueries = List.copyOf(updatedQueries);
    }

    public String getProjectName() {
        return projectName;
    }

    public List<ResourcePath> getUpdatedQueries() {
        return updatedQueries;
    }
}
