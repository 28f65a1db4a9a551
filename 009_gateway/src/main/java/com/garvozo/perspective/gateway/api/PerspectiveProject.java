/*
 * Holds one Perspective project's gateway state: its config, compiled style sheets, system events,
 * identity-provider settings and effective resource snapshot. The constructor derives
 * combinedStyles once by sorting and joining the compiled style values. getStyleHash and
 * getSymbolStylesHash render hash codes of the style inputs as strings. getIdp prefers the
 * identity provider named in the project props, resolved through the gateway's IdP adapter config
 * service, over the idp given to the constructor. SimplifiedGsonEncoder writes a reduced JSON
 * summary of name, title, description, modification info, sorted view paths and sorted page
 * configs.
 */
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonSerializationContext;
import com.garvozo.ignition.common.gson.JsonSerializer;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.auth.idp.PersistentRecordIdpAdapterConfigService;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.symbols.util.SymbolStylesUtil;
import com.garvozo.perspective.gateway.binding.BindingUtils;
import com.garvozo.perspective.gateway.config.ProjectConfig;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A snapshot of a Perspective Project.
 */
public class PerspectiveProject {
    public final String name;
    public final boolean runnable;
    public final ProjectConfig projectConfig;
    public final Map<ProjectResourceId, String> compiledStyles;
    public final String combinedStyles;
    public final SystemEventsConfig systemEvents;
    public final RuntimeProject.EffectiveProjectSnapshot snapshot;
    public final String idp;
    public final boolean forceIdpAuth;
    public final boolean autoIdpAuth;
    public final String stylesheet;

    public PerspectiveProject(
        @Nonnull ProjectConfig projectConfig,
        boolean runnable,
        @Nonnull Map<ProjectResourceId, String> compiledStyles,
        @Nonnull SystemEventsConfig systemEvents,
        @Nonnull RuntimeProject.EffectiveProjectSnapshot snapshot,
        @Nullable String idp,
        boolean forceIdpAuth,
        boolean autoIdpAuth,
        @Nullable String stylesheet) {

        this.name = projectConfig.name;
        this.runnable = runnable;
        this.projectConfig = projectConfig;
        // The unmodifiable wrapper stops changes through this field, but it is a view and not a
        // copy, so later changes to the caller's map still show through.
        this.compiledStyles = Collections.unmodifiableMap(compiledStyles);
        // Sorting before joining makes the combined text, and the hash taken from it, depend only
        // on the style strings and not on map iteration order; for example, values "b{}" and "a{}"
        // always join as "a{}\nb{}".
        this.combinedStyles = this.compiledStyles.values().stream()
            .sorted()
            .collect(Collectors.joining("\n"));

        this.systemEvents = systemEvents;
        this.snapshot = snapshot;
        this.idp = idp;
        this.forceIdpAuth = forceIdpAuth;
        this.autoIdpAuth = autoIdpAuth;
        this.stylesheet = stylesheet;
    }

    /**
     * @return a hash of the combined styles of this project.
     */
    public String getStyleHash() {
        // combinedStyles is never null because joining an empty stream gives "", so an empty style
        // map hashes to 0 and returns "0"; a hash of -42 returns "-42".
        return Objects.toString(Objects.hashCode(combinedStyles));
    }

    /**
     * @return the symbol styles of this project for the given theme, empty when the project has no symbol props.
     */
    public String getSymbolStyles(String themeName) {
        // Returns an empty string rather than null when the config has no symbol props.
        return projectConfig.symbolProps == null
            ? ""
            : SymbolStylesUtil.createSymbolStyles(projectConfig.symbolProps, themeName);
    }

    /**
     * @return a hash of this project's symbol props, which change the symbol styles of every theme.
     */
    public String getSymbolStylesHash() {
        // The symbol props are serialized to JSON first so the hash is taken from their content as
        // a string; with no props, Objects.hashCode(null) is 0 and the result is "0".
        return Objects.toString(Objects.hashCode(
            projectConfig.symbolProps == null ? null : new Gson().toJson(projectConfig.symbolProps)));
    }

    public Optional<String> getIdp() {
        // An idp in the project props takes precedence; the constructor's idp is used only when
        // props or props.idp is null.
        if (projectConfig.props != null && projectConfig.props.idp != null) {
            IgnitionGateway ignitionGateway = IgnitionGateway.get();
            PersistentRecordIdpAdapterConfigService configService = ignitionGateway.getIdpAdapterConfigService();
            // Whatever Optional the config service returns is passed through as is, so an empty
            // result here does not fall back to the constructor's idp.
            return configService.getName(projectConfig.props.idp);
        }
        // Empty when no idp was given to the constructor.
        return Optional.ofNullable(idp);
    }

    public static class SimplifiedGsonEncoder implements JsonSerializer<PerspectiveProject> {
        @Override
        public JsonElement serialize(PerspectiveProject project, Type type, JsonSerializationContext ctx) {
            // Only the summary fields below are written; styles, system events and auth settings
            // are left out of this encoding.
            JsonObject meta = new JsonObject();

            meta.addProperty("name", project.projectConfig.name);
            meta.addProperty("title", project.projectConfig.title);
            meta.addProperty("description", project.projectConfig.description);
            // lastModified is taken as epoch milliseconds, turned into a Date and encoded with the
            // DollarQualified encoding rather than written as a bare number.
            meta.add(
                "lastModified",
                BindingUtils.toJsonDeep(new Date(project.projectConfig.lastModified), BindingUtils.JsonEncoding.DollarQualified)
            );
            meta.addProperty("lastModifiedBy", project.projectConfig.lastModifiedBy);

            JsonArray views = new JsonArray();
            // Sorting by key gives a stable array order; only each view's path is emitted and the
            // view config itself is dropped.
            project.projectConfig.views.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    JsonObject view = new JsonObject();
                    view.addProperty("path", entry.getKey());
                    views.add(view);
                });
            meta.add("views", views);

            JsonArray pages = new JsonArray();
            // Pages are sorted by url.
            project.projectConfig.pageConfig.pages.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> {
                    JsonObject page = new JsonObject();
                    page.addProperty("url", entry.getKey());
                    // Each page entry carries its url key and the path of its primary view.
                    page.addProperty("primaryView", entry.getValue().viewPath);
                    pages.add(page);
                });
            meta.add("pageConfigs", pages);

            return meta;
        }
    }

}
