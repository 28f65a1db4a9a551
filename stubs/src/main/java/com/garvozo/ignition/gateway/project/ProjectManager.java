// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ProjectManager (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public class ProjectManager {

    /** The running projects' resources by project name; the host keeps this. */
    private final Map<String, RuntimeResourceCollection> projects = new ConcurrentHashMap<>();

    /** The project's resources at the given application scope; empty when no such project runs. */
    public Optional<RuntimeResourceCollection> find(String projectName, int scope) {
        return Optional.ofNullable(projects.get(projectName));
    }

    /** The global props of a running project. */
    public GlobalProps getProjectProps(String projectName) throws ProjectNotFoundException {
        if (!projects.containsKey(projectName)) {
            throw new ProjectNotFoundException(projectName);
        }
        return GlobalProps.newInstance();
    }
}
