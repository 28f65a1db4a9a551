// Stand-in for the host platform's com.garvozo.ignition.gateway.project.ProjectManager (not in the repository).
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.google.gson.Gson;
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

    /** Each running project's script manager, tag manager and tag history, made on first use. */
    private final Map<String, ProjectScriptManager> scriptManagers = new ConcurrentHashMap<>();
    private final Map<String, com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade> tagManagers =
        new ConcurrentHashMap<>();

    /** The project's script manager (the gateway's script modules plus the project's library); null when no such project runs. */
    public ProjectScriptManager getProjectScriptManager(String projectName) {
        if (getProject(projectName).isEmpty()) {
            return null;
        }
        return scriptManagers.computeIfAbsent(projectName, name -> {
            com.garvozo.ignition.gateway.IgnitionGateway gateway = com.garvozo.ignition.gateway.IgnitionGateway.get();
            ProjectScriptManager manager = gateway == null || gateway.getScriptManager() == null
                ? new ProjectScriptManager() : new ProjectScriptManager(gateway.getScriptManager());
            com.garvozo.ignition.common.script.ModuleLibrary.install(getProject(name).get()
                .getResourcesOfType(com.garvozo.ignition.common.script.ModuleLibrary.RESOURCE_TYPE), manager);
            return manager;
        });
    }

    /** The gateway's tags as the project sees them (its default provider); null when no such project runs. */
    public com.garvozo.ignition.common.tags.model.TagManager getProjectTagManager(String projectName) {
        return projectFacade(projectName);
    }

    /** The gateway's tag history as the project sees it; null when no such project runs. */
    public com.garvozo.ignition.gateway.sqltags.history.TagHistoryManager getProjectTagHistoryManager(String projectName) {
        return projectFacade(projectName);
    }

    private com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade projectFacade(String projectName) {
        if (getProject(projectName).isEmpty()) {
            return null;
        }
        return tagManagers.computeIfAbsent(projectName, name -> {
            GlobalProps props = GlobalProps.newInstance();
            return new com.garvozo.ignition.gateway.tags.model.ProjectDefaultTagManagerFacade(
                com.garvozo.ignition.gateway.IgnitionGateway.get(),
                com.garvozo.ignition.common.util.LoggerEx.newBuilder().build("ProjectTags." + name)) {
                @Override
                public String getDefaultTagProvider() {
                    return props.getDefaultSQLTagsProviderName();
                }

                @Override
                public String getDefaultDatabaseName() {
                    return props.getDefaultDatasourceName();
                }
            };
        });
    }

    /** The global props of a running project. */
    public GlobalProps getProjectProps(String projectName) throws ProjectNotFoundException {
        RuntimeProject project = getProject(projectName).orElseThrow(() -> new ProjectNotFoundException(projectName));
        return project.getSingletonResource(GlobalProps.RESOURCE_TYPE)
            .map(r -> ResourceUtil.decodeOrNull(r, new Gson(), GlobalProps.class))
            .orElseGet(GlobalProps::newInstance);
    }
}
