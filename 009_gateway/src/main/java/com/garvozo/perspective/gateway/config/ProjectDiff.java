/*
 * Carries the same configuration as ProjectConfig, built from a project name and manifest instead
 * of a Project. It adds the list of views that were deleted.
 */
package com.garvozo.perspective.gateway.config;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.IdleTimeoutProps;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;

import java.util.List;
import java.util.Map;

public class ProjectDiff extends ProjectConfig {

  public List<String> deletedViews;

  public ProjectDiff(
      String projectName,
      ProjectManifest manifest,
      Map<String, ViewConfig> resources,
      List<String> deletedViews,
      PermissionsConfig permissions,
      PerspectiveProjectProps projectProps,
      PagesConfig pageConfig,
      SessionPropsConfig sessionProps,
      IdleTimeoutProps idleProps,
      SymbolPropConfig symbolProps,
      Map<String, KeyEvent> keyEvents,
      ComponentRegistry componentRegistry,
      LastModification lastModification) {

    // A null manifest leaves both title and description null. The component resources and the
    // last-modified fields are derived exactly as in ProjectConfig.
    super(
        projectName,
        manifest != null ? manifest.getTitle() : null,
        manifest != null ? manifest.getDescription() : null,
        resources,
        permissions,
        projectProps,
        pageConfig,
        sessionProps,
        idleProps,
        symbolProps,
        keyEvents,
        componentRegistry,
        lastModification
    );

    // Assigned after the superclass constructor runs. Nothing in this class checks it against the
    // views map.
    this.deletedViews = deletedViews;
  }
}
