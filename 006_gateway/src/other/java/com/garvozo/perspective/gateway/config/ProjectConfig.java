/*
 * Holds a Perspective project's configuration as public fields and derives two values from them.
 * From the views, it walks every component tree, looks each component type up in the registry, and
 * collects the browser resources those components need. It then orders those resources through a
 * directed acyclic graph so that each resource comes after the resources it depends on. From the
 * project's resources, it takes the newest modification and records its time and actor. The
 * no-argument constructor leaves every field at its default.
 */
package com.garvozo.perspective.gateway.config;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.BrowserResource;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.IdleTimeoutProps;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.OfflineModeConfig;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.jgrapht.graph.DefaultEdge;
import org.jgrapht.graph.DirectedAcyclicGraph;

public class ProjectConfig {

    private static final LoggerEx LOG = PerspectiveModule.getLogger("ProjectConfig");

    public String name;
    public String title;
    public String description;

    public long lastModified;
    public String lastModifiedBy;

    public Map<String, ViewConfig> views;
    public PermissionsConfig permissions;
    public PerspectiveProjectProps props;
    public PagesConfig pageConfig;
    public SessionPropsConfig sessionProps;
    public IdleTimeoutProps idleProps;

    public SymbolPropConfig symbolProps;
    public Map<String, KeyEvent> keyEvents;
    public OfflineModeConfig offlineModeConfig;

    public List<BrowserResource> componentResources;

    /**
     * Returns empty when no view is stored under the path; views must be non-null.
     */
    public Optional<ViewConfig> findView(String path) {
        return Optional.ofNullable(views.get(path));
    }

    public ProjectConfig() {
    }

    /**
     * Each resource contributes zero or one modification, and the one with the latest timestamp
     * wins. For example, resources stamped at 100 and 250 yield the 250 entry; a project with none
     * yields empty.
     */
    @Nonnull
    public static Optional<LastModification> getLastModification(@Nonnull ResourceCollection project) {
        return project.getAllResources()
            .values()
            .stream()
            .flatMap(r -> LastModification.of(r).stream())
            .max(Comparator.comparing(LastModification::timestamp));
    }

    /**
     * Pulls the name, title and description from the collection and computes the newest
     * modification before delegating to the full constructor.
     */
    public ProjectConfig(
        ResourceCollection project,
        Map<String, ViewConfig> views,
        PermissionsConfig permissions,
        PerspectiveProjectProps projectProps,
        PagesConfig pageConfig, SessionPropsConfig sessionProps,
        IdleTimeoutProps idleProps,
        SymbolPropConfig symbolProps,
        Map<String, KeyEvent> keyEvents,
        ComponentRegistry componentRegistry,
        OfflineModeConfig offlineModeConfig
 ) {
        this(
            project.getName(),
            project.getTitle(),
            project.getDescription(),
            views,
            permissions,
            projectProps,
            pageConfig,
            sessionProps,
            idleProps,
            symbolProps,
            keyEvents,
            componentRegistry,
            getLastModification(project).orElse(null),
            offlineModeConfig
        );
    }

    /**
     * Stores the given maps and configs by reference, then computes componentResources and the
     * last-modified pair.
     */
    public ProjectConfig(
        String projectName, String projectTitle, String projectDescription,
        Map<String, ViewConfig> views,
        PermissionsConfig permissions,
        PerspectiveProjectProps projectProps,
        PagesConfig pageConfig,
        SessionPropsConfig sessionProps,
        IdleTimeoutProps idleProps,
        SymbolPropConfig symbolProps,
        Map<String, KeyEvent> keyEvents,
        ComponentRegistry componentRegistry,
        LastModification lastModification,
        OfflineModeConfig offlineModeConfig
    ) {
        this.name = projectName;
        this.title = projectTitle;
        this.description = projectDescription;
        this.views = views;
        this.permissions = permissions;
        this.props = projectProps;
        this.pageConfig = pageConfig;
        this.sessionProps = sessionProps;
        this.idleProps = idleProps;
        this.symbolProps = symbolProps;
        this.keyEvents = keyEvents;
        this.offlineModeConfig = offlineModeConfig;

        Set<BrowserResource> resourceSet = buildComponentResourceSet(views, componentRegistry);
        this.componentResources = orderedDependencyList(resourceSet);

        // Stores epoch milliseconds, or 0 when there is no modification record.
        this.lastModified = Optional.ofNullable(lastModification)
            .map(LastModification::timestamp)
            .map(Date::getTime)
            .orElse(0L);

        // Stays null when there is no modification record.
        this.lastModifiedBy = Optional.ofNullable(lastModification)
            .map(LastModification::actor)
            .orElse(null);
    }

    /**
     * Each view is processed in its own try block, so a failure in one view is logged and the loop
     * moves on to the next. Resources that view added before the failure remain in the set.
     */
    private static Set<BrowserResource> buildComponentResourceSet(Map<String, ViewConfig> views, ComponentRegistry registry) {
        Set<BrowserResource> set = new HashSet<>();

        for (Map.Entry<String, ViewConfig> entry : views.entrySet()) {
            try {
                collectAllChildren(entry.getValue().root)
                    .flatMap(config -> {
                        // A type missing from the registry is logged and contributes no resources.
                        ComponentDescriptor componentDescriptor = registry.get().get(config.type);

                        if (componentDescriptor != null) {
                            return componentDescriptor.browserResources().stream();
                        } else {
                            LOG.warnf("Unable to find registered component for id=\"%s\"", config.type);
                        }

                        return Stream.empty();
                    })
                    .forEach(set::add);
            } catch (Exception e) {
                LOG.warnf("Unable to build component browser resources set for ViewConfig '%s'", entry.getKey(), e);
            }
        }
        return set;
    }

    /**
     * Yields a pre-order depth-first walk: a root with children A (which has child A1) and B
     * streams root, A, A1, B. A null children list makes the component a leaf.
     */
    private static Stream<ComponentConfig> collectAllChildren(ComponentConfig component) {
        if (component.children != null) {
            return Stream.concat(
                Stream.of(component),
                component.children.stream().flatMap(ProjectConfig::collectAllChildren)
            );
        }
        return Stream.of(component);
    }

    /**
     * Resources are keyed and ordered by name; vertices are names, and edges run from a resource
     * to each of its dependencies.
     */
    private static List<BrowserResource> orderedDependencyList(@Nonnull Set<BrowserResource> resources) {
        DirectedAcyclicGraph<String, DefaultEdge> graph =
            new DirectedAcyclicGraph<>(DefaultEdge.class);

        // When two resources share a name, the one met first in set iteration is kept and the
        // other is logged and left out of the result.
        Map<String, BrowserResource> resourceMap = resources.stream()
            .collect(Collectors.toMap((BrowserResource resource) -> resource.name,
                resource -> resource,
                (res1, res2) -> {
                    LOG.warnf("Duplicate resource key found: \"%s\".  Duplicate not included in resource dependency list.", res2.name);
                    return res1;
                }
            ));

        // All vertices are added before any edge, because an edge can only join vertices already
        // in the graph.
        resources.forEach(resource -> graph.addVertex(resource.name));

        resources.stream()
            .filter(resource -> resource.dependencies != null)
            .forEach(resource -> resource.dependencies.forEach(dep -> {
                try {
                    // An edge that would close a cycle throws and is not added; the rest of the
                    // graph is still ordered.
                    graph.addEdge(resource.name, dep);
                } catch (IllegalArgumentException cfe) {
                    LOG.errorf("Circular browser dependency detected! '%s' dependency on '%s' creates a cycle, " +
                        "this project will result in errors when loading!", resource.name, dep, cfe);
                }
            }));

        List<BrowserResource> orderedResources = new ArrayList<>(graph.vertexSet().size());
        // The topological iteration puts a resource before its dependencies. For example, if A
        // depends on B, it yields A then B.
        graph.iterator()
            .forEachRemaining(edge -> orderedResources.add(resourceMap.get(edge)));
        // Reversing the list puts dependencies first; in the example, the order becomes B then A,
        // so B loads before A.
        Collections.reverse(orderedResources);

        return orderedResources;
    }

}
