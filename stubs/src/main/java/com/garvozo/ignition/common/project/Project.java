// Stand-in for the host platform's com.garvozo.ignition.common.project.Project (not in the repository).
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.project.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** A named set of resources, kept by path; listeners hear of every change. */
public class Project {
    private final String name;
    private final Map<ResourcePath, ProjectResource> resources = new ConcurrentHashMap<>();
    private final List<ProjectResourceListener> listeners = new CopyOnWriteArrayList<>();
    private volatile ProjectManifest manifest = new ProjectManifest(null, null, true, false);

    public Project(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ProjectManifest getManifest() {
        return manifest;
    }

    public void setManifest(ProjectManifest manifest) {
        this.manifest = manifest;
    }

    public String getTitle() {
        return manifest.getTitle();
    }

    public String getDescription() {
        return manifest.getDescription();
    }

    public Optional<ProjectResource> getResource(ResourcePath path) {
        return Optional.ofNullable(path == null ? null : resources.get(path));
    }

    public Optional<ProjectResource> getResource(ProjectResourceId id) {
        return getResource(id.getResourcePath());
    }

    public List<ProjectResource> getResourcesOfType(ResourceType type) {
        return resources.values().stream()
            .filter(r -> type.equals(r.getResourceType()))
            .sorted((a, b) -> a.getFolderPath().compareTo(b.getFolderPath()))
            .collect(Collectors.toList());
    }

    /** Every resource of the project, by path. */
    public Map<ResourcePath, ProjectResource> getAllResources() {
        return Map.copyOf(resources);
    }

    /** The one resource of a type stored at the type's root, if any. */
    public Optional<ProjectResource> getSingletonResource(ResourceType type) {
        Optional<ProjectResource> atRoot = getResource(type.rootPath());
        return atRoot.isPresent() ? atRoot : getResourcesOfType(type).stream().filter(r -> !r.isFolder()).findFirst();
    }

    /** The direct children of a folder path; empty when nothing lies under it. */
    public Optional<List<ProjectResource>> browse(ResourcePath folder) {
        List<ProjectResource> children = resources.values().stream()
            .filter(r -> folder.equals(r.getResourcePath().getParent()))
            .collect(Collectors.toList());
        return children.isEmpty() && !resources.containsKey(folder) && !folder.isRoot()
            ? Optional.empty() : Optional.of(children);
    }

    /** True when the resource comes from a parent project; a stand-in project has none. */
    public boolean isInherited(ResourcePath path) {
        return false;
    }

    public void addProjectResourceListener(ProjectResourceListener listener) {
        listeners.add(listener);
    }

    public void removeProjectResourceListener(ProjectResourceListener listener) {
        listeners.remove(listener);
    }

    public void createResource(ProjectResource resource) {
        ProjectResource r = withProjectName(resource);
        resources.put(r.getResourcePath(), r);
        fire(List.of(new CreateResourceOperation(r)), List.of(), List.of());
    }

    public void modifyResource(ProjectResource resource) {
        ProjectResource r = withProjectName(resource);
        resources.put(r.getResourcePath(), r);
        fire(List.of(), List.of(new ModifyResourceOperation(r)), List.of());
    }

    public void deleteResource(ResourcePath path) {
        if (resources.remove(path) != null) {
            fire(List.of(), List.of(), List.of(new DeleteResourceOperation(new ProjectResourceId(name, path))));
        }
    }

    /** Modifies the resource at the path, or creates it there when absent. */
    public void createOrModify(ResourcePath path, Consumer<ProjectResource.Builder> edit) {
        Optional<ProjectResource> existing = getResource(path);
        ProjectResource.Builder builder = existing.map(ProjectResource::toBuilder)
            .orElseGet(() -> ProjectResource.newBuilder().setResourcePath(path));
        edit.accept(builder);
        if (existing.isPresent()) {
            modifyResource(builder.build());
        } else {
            createResource(builder.build());
        }
    }

    /** Modifies the resource when this project holds it itself; returns whether it did. */
    public boolean modifyResourceIfLocal(ResourcePath path, Consumer<ProjectResource.Builder> edit) {
        Optional<ProjectResource> existing = getResource(path);
        if (existing.isEmpty() || isInherited(path)) {
            return false;
        }
        ProjectResource.Builder builder = existing.get().toBuilder();
        edit.accept(builder);
        modifyResource(builder.build());
        return true;
    }

    private ProjectResource withProjectName(ProjectResource resource) {
        return Objects.equals(resource.getProjectName(), name) ? resource : resource.toBuilder().setProjectName(name).build();
    }

    private void fire(List<CreateResourceOperation> created, List<ModifyResourceOperation> modified,
                      List<DeleteResourceOperation> deleted) {
        for (ProjectResourceListener l : listeners) {
            List<CreateResourceOperation> c = created.stream()
                .filter(op -> l.getResourceFilter().test(op.getResourceId().getResourceType())).collect(Collectors.toList());
            List<ModifyResourceOperation> m = modified.stream()
                .filter(op -> l.getResourceFilter().test(op.getResourceId().getResourceType())).collect(Collectors.toList());
            List<DeleteResourceOperation> d = deleted.stream()
                .filter(op -> l.getResourceFilter().test(op.getResourceId().getResourceType())).collect(Collectors.toList());
            if (c.isEmpty() && m.isEmpty() && d.isEmpty()) {
                continue;
            }
            l.onBeforeChanges();
            if (!c.isEmpty()) {
                l.resourcesCreated(name, c);
            }
            if (!m.isEmpty()) {
                l.resourcesModified(name, m);
            }
            if (!d.isEmpty()) {
                l.resourcesDeleted(name, d);
            }
            l.onAfterChanges();
        }
    }
}
