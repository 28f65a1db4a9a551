/*
 * Extends the project config with a list of deleted view paths while reusing the parent
 * constructor for every other field. Title and description come from the manifest when one is
 * given and are null otherwise. The component resource list and last-modified values are derived
 * only from the views passed in, not from the whole project.
 */
package com.garvozo.perspective.gateway.config;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.IdleTimeoutProps;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.OfflineModeConfig;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;

import java.util.List;
import java.util.Map;

/**
 * A {@link ProjectConfig} that also carries the paths of deleted views.
 *
 * @see ProjectConfig
 */
public class ProjectDiff extends ProjectConfig {

    /**
     * Paths of views removed from the project, stored as given.
     */
    public List<String> deletedViews;

    public ProjectDiff(
        String projectName, ResourceCollectionManifest manifest,
        Map<String, ViewConfig> views,
        List<String> deletedViews,
        PermissionsConfig permissionsConfig,
        PerspectiveProjectProps projectProps, PagesConfig pageConfig, SessionPropsConfig sessionProps,
        IdleTimeoutProps idleProps, SymbolPropConfig symbolProps, Map<String, KeyEvent> keyEvents,
        ComponentRegistry registry, LastModification lastModification, OfflineModeConfig offlineModeConfig) {
        // No collection is available here, so the name and the last modification are supplied
        // directly instead of being read from a resource collection.
        super(projectName,
            (manifest != null ? manifest.title() : null),
            (manifest != null ? manifest.description() : null),
            views,
            permissionsConfig,
            projectProps,
            pageConfig, sessionProps,
            idleProps,
            symbolProps,
            keyEvents,
            registry,
            lastModification,
            offlineModeConfig
        );

        this.deletedViews = deletedViews;
    }
}
