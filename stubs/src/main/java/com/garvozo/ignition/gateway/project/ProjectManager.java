// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ProjectManager (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ProjectManager {

    /** The running projects by name; the host fills this. */
    private final Map<String, RuntimeProject> projects = new ConcurrentHashMap<>();

    /** Adds (or replaces) a running project. */
    public void putProject(RuntimeProject project) {
        projects.put(project.getName(), project);
    }

    public Optional<RuntimeProject> getProject(String projectName) {
        return Optional.ofNullable(projectName == null ? null : projects.get(projectName));
    }

    public List<RuntimeProject> getProjects() {
        return new ArrayList<>(projects.values());
    }

    /** The project's resources as a resource collection; empty when no such project runs. */
    public Optional<RuntimeResourceCollection> find(String projectName, int scope) {
        return getProject(projectName).map(p -> new RuntimeResourceCollection(
            p.getAllResources().values().stream().map(Resource::fromProjectResource).collect(Collectors.toList())));
    }

    /** The global props of a running project. */
    public GlobalProps getProjectProps(String projectName) throws ProjectNotFoundException {
        if (!projects.containsKey(projectName)) {
            throw new ProjectNotFoundException(projectName);
        }
        return GlobalProps.newInstance();
    }
}
