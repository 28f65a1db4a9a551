// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ProjectLifecycleFactory (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.RuntimeProject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/** On startup, makes and starts one lifecycle for each of the manager's projects that passes the project filter. */
public abstract class ProjectLifecycleFactory<T extends ProjectLifecycle> {

    private final ProjectManager projectManager;
    private final Map<String, T> lifecycles = new ConcurrentHashMap<>();

    public ProjectLifecycleFactory(ProjectManager projectManager) {
        this.projectManager = projectManager;
    }

    public abstract T createProjectLifecycle(RuntimeProject project);

    /** The resources each lifecycle is told of; all by default. */
    protected ResourceFilter getResourceFilter() {
        return ResourceFilter.ALL;
    }

    public Predicate<RuntimeProject> getProjectFilter() {
        return p -> true;
    }

    public void startup() {
        for (RuntimeProject project : projectManager.getProjects()) {
            if (getProjectFilter().test(project) && !lifecycles.containsKey(project.getName())) {
                T lifecycle = createProjectLifecycle(project);
                lifecycles.put(project.getName(), lifecycle);
                lifecycle.startup(getResourceFilter());
            }
        }
    }

    public void shutdown() {
        new ArrayList<>(lifecycles.values()).forEach(ProjectLifecycle::shutdown);
        lifecycles.clear();
    }

    public Collection<T> getLifecycles() {
        return new ArrayList<>(lifecycles.values());
    }

    public Optional<T> getLifecycle(String projectName) {
        return Optional.ofNullable(projectName == null ? null : lifecycles.get(projectName));
    }
}
