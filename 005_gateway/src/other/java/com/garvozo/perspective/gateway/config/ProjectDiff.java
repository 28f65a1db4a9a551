/*
 * Describes the configuration for a project diff, which carries the changed project config plus
 * the paths of views deleted in the diff. The constructor takes a resource manifest rather than a
 * title and description, and hands the manifest's values to the superclass. The nested Gson
 * adapter serializes the inherited fields through the parent adapter and then appends the
 * deleted-view list.
 */
package com.garvozo.perspective.gateway.config;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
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

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * The config for a diff of a project. In addition to including all changed config that would appear in a
 * {@link ProjectConfig}, this also contains a list of paths to all views deleted in the diff.
 */
public class ProjectDiff extends ProjectConfig {

    /**
     * Stored exactly as passed in, and publicly mutable.
     */
    public List<String> deletedViews;

    public ProjectDiff(
        String name,
        ResourceCollectionManifest manifest,
        Map<String, ViewConfig> views,
        List<String> deletedViews,
        PermissionsConfig permissionProps,
        PerspectiveProjectProps projectProps,
        PagesConfig pageConfig,
        SessionPropsConfig sessionProps,
        IdleTimeoutProps idleTimeoutProps,
        SymbolPropConfig symbols,
        Map<String, KeyEvent> keyEvents,
        ComponentRegistry componentRegistry,
        LastModification lastModification,
        OfflineModeConfig offlineMode) {
        // A null manifest gives the superclass a null title and a null description instead of
        // failing.
        super(
            name,
            manifest != null ? manifest.title() : null,
            manifest != null ? manifest.description() : null,
            views,
            permissionProps,
            projectProps,
            pageConfig,
            sessionProps,
            idleTimeoutProps,
            symbols,
            keyEvents,
            componentRegistry,
            lastModification,
            offlineMode
        );
        this.deletedViews = deletedViews;
    }

    public static class RuntimeGsonAdapter extends ProjectConfig.RuntimeGsonAdapter {
        @Override
        public JsonElement serialize(ProjectConfig src, Type typeOfSrc, JsonSerializationContext context) {
            // Passing ProjectConfig.class makes the parent adapter write only the base fields;
            // this adapter then adds to the resulting object.
            JsonObject json = super.serialize(src, ProjectConfig.class, context).getAsJsonObject();
            // A plain ProjectConfig passes through unchanged, so its JSON has no deletedViews key.
            if (src instanceof ProjectDiff diff) {
                json.add("deletedViews", context.serialize(diff.deletedViews));
            }

            return json;
        }
    }
}
