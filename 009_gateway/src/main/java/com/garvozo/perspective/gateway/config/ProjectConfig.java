/*
 * Assembles a snapshot of a Perspective project's configuration and stores it in public fields.
 * Besides copying the settings it is given, the constructor derives two values. It walks every
 * component in every view, looks up each component type in the component registry and gathers the
 * browser resources those components declare. It then orders those resources so that each one
 * comes after the resources it depends on. It also reduces the last modification to an
 * epoch-millisecond timestamp and an actor name. The project-based constructor takes the name,
 * title, description and newest resource modification from the project, then delegates to the full
 * constructor.
 */
package com.garvozo.perspective.gateway.config;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.LastModification;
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
  /**
   * Epoch milliseconds of the newest modification, or 0 when no modification was supplied.
   */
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
  /**
   * Ordered with dependencies before dependents, so a resource appears after everything it names
   * as a dependency.
   */
  public List<BrowserResource> componentResources;

  /**
   * Looks up a view by its key in the views map and returns empty when that key has no entry.
   */
  public Optional<ViewConfig> findView(String viewPath) {
    return Optional.ofNullable(views.get(viewPath));
  }

  /**
   * Leaves every field at its default value (null or 0) and derives nothing, unlike the other
   * constructors.
   */
  @SuppressWarnings("unused")
  public ProjectConfig() {
  }

  /**
   * Keeps only the resources that yield a LastModification and picks the one with the latest
   * timestamp. The result is empty when the project has no resources or none of them carries
   * modification data.
   */
  @Nonnull
  public static Optional<LastModification> getLastModification(@Nonnull Project project) {
    return project
        .getAllResources()
        .values()
        .stream()
        .flatMap(r -> LastModification.of(r).stream())
        .max(Comparator.comparing(LastModification::getTimestamp));
  }

  public ProjectConfig(
      Project project,
      Map<String, ViewConfig> resources,
      PermissionsConfig permissions,
      PerspectiveProjectProps projectProps,
      PagesConfig pageConfig,
      SessionPropsConfig sessionProps,
      IdleTimeoutProps idleProps,
      SymbolPropConfig symbolProps,
      Map<String, KeyEvent> keyEvents,
      ComponentRegistry componentRegistry
  ) {
    this(
        project.getName(),
        project.getTitle(),
        project.getDescription(),
        resources,
        permissions,
        projectProps,
        pageConfig,
        sessionProps,
        idleProps,
        symbolProps,
        keyEvents,
        componentRegistry,
        getLastModification(project).orElse(null)
    );
  }

  public ProjectConfig(
      String projectName,
      String projectTitle,
      String projectDescription,
      Map<String, ViewConfig> resources,
      PermissionsConfig permissions,
      PerspectiveProjectProps projectProps,
      PagesConfig pageConfig,
      SessionPropsConfig sessionProps,
      IdleTimeoutProps idleProps,
      SymbolPropConfig symbolProps,
      Map<String, KeyEvent> keyEvents,
      ComponentRegistry componentRegistry,
      LastModification lastModification) {

    name = projectName;
    title = projectTitle;
    description = projectDescription;
    views = resources;
    this.permissions = permissions;
    props = projectProps;
    this.pageConfig = pageConfig;
    this.sessionProps = sessionProps;
    this.idleProps = idleProps;
    this.symbolProps = symbolProps;
    this.keyEvents = keyEvents;
    // Needs the resources map and the registry, so it runs after the views are assigned. An empty
    // map gives an empty list.
    this.componentResources =
        orderedDependencyList(buildComponentResourceSet(resources, componentRegistry));

    // For example, a timestamp of 1000 ms after the epoch is stored as 1000L. A null
    // lastModification is stored as 0L.
    lastModified = Optional.ofNullable(lastModification)
        .map(LastModification::getTimestamp)
        .map(Date::getTime)
        .orElse(0L);

    lastModifiedBy = Optional.ofNullable(lastModification)
        .map(LastModification::getActor)
        .orElse(null);
  }

  /**
   * Unions the browser resources of every component in every view. The HashSet drops resources
   * that are equal to one already collected.
   */
  private static Set<BrowserResource> buildComponentResourceSet(
      Map<String, ViewConfig> views,
      ComponentRegistry componentRegistry
  ) {
    Set<BrowserResource> collectedResources = new HashSet<>();

    for (Map.Entry<String, ViewConfig> view : views.entrySet()) {
      // A failure inside one view is logged and that view's remaining components are skipped.
      // Resources already added from that view stay in the set, and the other views are still
      // processed.
      try {
        collectAllChildren(view.getValue().root)
            .flatMap(componentConfig -> {
              ComponentDescriptor descriptor =
                  componentRegistry.get().get(componentConfig.type);

              if (descriptor != null) {
                return descriptor.browserResources().stream();
              } else {
                LOG.warnf("Unable to find registered component for id=\"%s\"", componentConfig.type);
                return Stream.empty();
              }
            })
            .forEach(collectedResources::add);
      } catch (Exception ex) {
        LOG.warnf("Unable to build component browser resources set for ViewConfig '%s'", view.getKey(), ex);
      }
    }

    return collectedResources;
  }

  /**
   * Flattens a component tree in pre-order: the parent comes first, then each child's subtree in
   * list order. For example, a root with children [a, b], where a has child c, yields root, a, c,
   * b. A component whose children list is null is treated as a leaf.
   */
  private static Stream<ComponentConfig> collectAllChildren(ComponentConfig config) {
    if (config.children != null) {
      return Stream.concat(
          Stream.of(config),
          config.children.stream().flatMap(ProjectConfig::collectAllChildren)
      );
    }
    return Stream.of(config);
  }

  private static List<BrowserResource> orderedDependencyList(@Nonnull Set<BrowserResource> resources) {
    DirectedAcyclicGraph<String, DefaultEdge> dependencyGraph =
        new DirectedAcyclicGraph<>(DefaultEdge.class);

    // Maps resource names to resources. When two resources share a name, the first one met is kept
    // and the later one is logged and dropped.
    Map<String, BrowserResource> collect = resources.stream()
        .collect(Collectors.toMap(r -> r.name, r -> r, (r1, r2) -> {
          LOG.warnf("Duplicate resource key found: \"%s\".  Duplicate not included in resource dependency list.", r2.name);
          return r1;
        }));

    resources.forEach(r -> dependencyGraph.addVertex(r.name));
    // Adds an edge from each resource to each name it depends on. An edge the graph rejects,
    // whether because it would close a cycle or for any other reason, is logged and left out, so
    // ordering goes on without it.
    resources.stream()
        .filter(r -> r.dependencies != null)
        .forEach(r -> r.dependencies.forEach(dep -> {
          try {
            dependencyGraph.addEdge(r.name, dep);
          } catch (IllegalArgumentException cfe) {
            LOG.errorf("Circular browser dependency detected! '%s' dependency on '%s' creates a cycle, this project will result in errors when loading!", r.name, dep, cfe);
          }
        }));

    List<BrowserResource> orderedResources = new ArrayList<>(dependencyGraph.vertexSet().size());
    // The graph iterates vertex names in topological order, and each name is mapped back to its
    // resource.
    dependencyGraph.iterator().forEachRemaining(edge -> {
      orderedResources.add(collect.get(edge));
    });
    // Reversal puts dependencies first. For example, if A depends on B, the edge A→B yields the
    // order A, B, which is reversed to B, A.
    Collections.reverse(orderedResources);
    return orderedResources;
  }

}
