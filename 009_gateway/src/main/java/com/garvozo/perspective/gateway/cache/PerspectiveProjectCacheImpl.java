/*
 * Keeps an in-memory PerspectiveProject for each project the lifecycle factory manages, and
 * answers lookups, launch listings and client diffs from it. Each PerspectiveProjectLifecycle
 * builds its project with a ProjectBuilder on startup. For each batch of resource changes it seeds
 * a fresh builder from the current project, applies the created, modified and deleted resources,
 * and swaps in the finished result. Updates, rebuilds and removals are posted on the shared
 * EventBus. Component registry changes are debounced through scheduleRebuild, which re-runs the
 * rebuild of each valid lifecycle, and singleton config resources go through parseOrCreate so that
 * missing or bad data falls back to a default.
 */
package com.garvozo.perspective.gateway.cache;

import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectLifecycle;
import com.garvozo.ignition.gateway.project.ProjectLifecycleFactory;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.IdleTimeoutProps;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SessionPermissionsConfig;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.PerspectiveProjectCache;
import com.garvozo.perspective.gateway.api.PerspectiveProjectDisplayData;
import com.garvozo.perspective.gateway.config.ProjectConfig;
import com.garvozo.perspective.gateway.config.ProjectDiff;
import com.garvozo.perspective.gateway.messages.ProjectUpdateResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class PerspectiveProjectCacheImpl implements PerspectiveProjectCache {

    /**
     * Shared by the outer class and the inner lifecycle and builder classes, so every parse
     * warning for any project lands under the same logger name.
     */
    private final LoggerEx log = LoggerEx.newBuilder().build("perspective.ProjectCache");

    /**
     * Supplies the scheduled executor that runs the debounced registry rebuilds.
     */
    private final GatewayContext context;
    /**
     * One Perspective-compatible Gson instance serves all projects; it is used by parse, by view
     * and style parsing, and by the diff code.
     */
    private final Gson gson;
    private final EventBus eventBus;
    /**
     * Owns one PerspectiveProjectLifecycle per project and drives its startup, change-batch and
     * shutdown callbacks.
     */
    private final PerspectiveProjectLifecycleFactory lifecycleFactory;
    private final ComponentRegistry componentRegistry;
    /**
     * Kept in a field so the listener instance registered in startup is the same object removed in
     * shutdown; evaluating this::scheduleRebuild again could produce a different object that the
     * registry would not recognise.
     */
    private final ComponentRegistry.ComponentRegistryListener componentRegistryListener;
    /**
     * The pending debounced rebuild, or null when none is waiting; it is read and written only
     * while holding this object's monitor, both in scheduleRebuild and inside the scheduled task.
     */
    private ScheduledFuture rebuildTask;

    /**
     * Only wires fields together; nothing listens for registry changes or builds projects until
     * startup is called.
     */
    public PerspectiveProjectCacheImpl(GatewayContext gatewayContext, ComponentRegistry componentRegistry) {
        context = gatewayContext;
        gson = PerspectiveModule.createPerspectiveCompatibleGson();
        // Subscriber exceptions go to this handler and are logged, so one failing subscriber does
        // not throw back into the code that posted the event.
        eventBus = new EventBus((throwable, subscriberContext) -> log.error("Uncaught throwable in the Perspective Project Cache Event Bus", throwable));

        lifecycleFactory = new PerspectiveProjectLifecycleFactory(gatewayContext.getProjectManager());
        this.componentRegistry = componentRegistry;
        componentRegistryListener = this::scheduleRebuild;
    }

    public void startup() {
        log.debug("Startup");
        // The factory is started before the registry listener is added, so lifecycles already
        // exist by the time any registry change can schedule a rebuild.
        lifecycleFactory.startup();
        // listen for changes in the registry and rebuild projects on changes
        componentRegistry.registerListener(componentRegistryListener);
    }

    public void shutdown() {
        log.debug("Shutdown");
        // Stops the lifecycle callbacks first, then detaches the exact listener instance that
        // startup registered.
        lifecycleFactory.shutdown();
        componentRegistry.removeListener(componentRegistryListener);
    }

    /** Schedule a rebuild. If there are multiple requests to rebuild in a short span we only need to do it once */
    private synchronized void scheduleRebuild() {
        // Cancelling without interruption lets a rebuild that is already running finish, while a
        // task still waiting is dropped, so only the newest request runs. Example: registry events
        // at 0 s, 0.5 s and 1 s cancel the first two tasks, and a single rebuild runs at about 3
        // s.
        if (rebuildTask != null) {
            rebuildTask.cancel(false);
        }
        rebuildTask = context.getScheduledExecutorService().schedule(() -> {
            // The task takes the same monitor as scheduleRebuild, so clearing rebuildTask and
            // running the rebuild cannot interleave with a new request replacing the field.
            synchronized (PerspectiveProjectCacheImpl.this) {
                rebuildTask = null;
                rebuild();
            }
        }, 2, TimeUnit.SECONDS);
    }

    private void rebuild() {
        log.debug("Rebuilding perspective project cache due to registry changes");
        // Lifecycles whose startup failed hold no project and are skipped; each valid one decides
        // for itself whether its rebuilt result differs enough to publish.
        lifecycleFactory.getLifecycles().stream().filter(PerspectiveProjectLifecycle::isValid).forEach(PerspectiveProjectLifecycle::rebuild);
    }

    @Override
    @Nonnull
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    @Nonnull
    public Optional<PerspectiveProject> get(String projectName) {
        // Returns empty both for unknown project names and for projects whose build failed,
        // because an invalid lifecycle carries no PerspectiveProject.
        return lifecycleFactory.getLifecycle(projectName)
                               .filter(PerspectiveProjectLifecycle::isValid)
                               .map(lc -> lc.perspectiveProject);
    }

    @Override
    @Nonnull
    public List<PerspectiveProjectDisplayData> getAll() {
        // Lists every project that built, including non-runnable projects, hidden ones and ones
        // with no pages, unlike getDisplayable.
        return lifecycleFactory.getLifecycles().stream()
                               .filter(PerspectiveProjectLifecycle::isValid)
                               .map(PerspectiveProjectLifecycle::getDisplayData)
                               .collect(Collectors.toList());
    }

    @Override
    @Nonnull
    public List<PerspectiveProjectDisplayData> getDisplayable() {
        // A project is listed only if it built, is runnable, is not hidden by its props, and has a
        // page config with at least one page; the null check on pageConfig has to run before the
        // isEmpty check or the stream would throw.
        return lifecycleFactory.getLifecycles().stream()
                               .filter(PerspectiveProjectLifecycle::isValid)
                               .filter(lc -> lc.getProject().isRunnable())
                               .filter(lc -> !lc.perspectiveProject.projectConfig.props.hideFromLaunchListings)
                               .filter(lc -> lc.perspectiveProject.projectConfig.pageConfig != null)
                               .filter(lc -> !lc.perspectiveProject.projectConfig.pageConfig.pages.isEmpty())
                               .map(PerspectiveProjectLifecycle::getDisplayData)
                               .collect(Collectors.toList());
    }

    @Override
    public Optional<ProjectUpdateResponse> getDiff(String projectName, RuntimeProject.EffectiveProjectSnapshot snapshot) {
        // Answers a client that holds the given snapshot with the changes since then; the response
        // always carries the current snapshot and both style hashes, whether a diff or the full
        // config is sent.
        return lifecycleFactory.getLifecycle(projectName)
                        .filter(PerspectiveProjectLifecycle::isValid)
                        .map(lifecycle -> {
                            RuntimeProject runtimeProject = lifecycle.getProject();
                            PerspectiveProject perspectiveProject = lifecycle.perspectiveProject;

                            // publish the diff
                            ProjectUpdateResponse response = new ProjectUpdateResponse();
                            response.snapshot = runtimeProject.getEffectiveSnapshot();
                            response.styleHash = perspectiveProject.getStyleHash();
                            response.symbolStyleHash = perspectiveProject.getSymbolStylesHash();
                            try {
                                // Every change operation between the client's snapshot and the
                                // current state is folded into the per-type variables below; when
                                // several operations touch the same type, the later one wins
                                // because each assignment overwrites the last.
                                List<ChangeOperation> changes = runtimeProject.diff(snapshot).getChangeOperations();

                                // populated if found in the change operations
                                ProjectManifest manifest = null;
                                // Views are keyed by folder path, matching the keys ProjectBuilder
                                // uses; a singleton variable left null after the loop means no
                                // operation touched that type.
                                Map<String, ViewConfig> views = new HashMap<>();
                                List<String> deletedViews = new ArrayList<>();

                                PermissionsConfig permissionsConfig = null;
                                PerspectiveProjectProps projectProps = null;
                                PagesConfig pagesConfig = null;
                                SessionPropsConfig sessionProps = null;
                                IdleTimeoutProps idleProps = null;
                                SymbolPropConfig symbolProps = null;
                                Map<String, KeyEvent> keyEvents = null;

                                for (ChangeOperation change : changes) {
                                    ChangeOperation.OperationType opType = change.getOperationType();
                                    switch (opType) {
                                        case CREATE:
                                        case MODIFY:
                                            ProjectResource resource = ChangeOperation.getResourceFromChange(change);
                                            assert resource != null;
                                            // we only care about resources, not folders
                                            if (resource.isFolder()) {
                                                continue;
                                            }
                                            ResourceType type = resource.getResourceType();
                                            if (ViewConfig.RESOURCE_TYPE.equals(type)) {
                                                // A view that fails to parse is reported as deleted
                                                // instead of being left out, so the response never
                                                // pairs a broken view with silence about it.
                                                String path = resource.getFolderPath();
                                                try {
                                                    ViewConfig viewConfig = ViewConfig.fromProjectResource(resource, gson);
                                                    views.put(path, viewConfig);
                                                } catch (Exception e) {
                                                    log.warnf("Unable to parse the ViewConfig from the project resource at '%s'", path, e);
                                                    // Track so we can tell client to remove this view
                                                    deletedViews.add(path);
                                                }
                                            } else if (SessionPermissionsConfig.RESOURCE_TYPE.equals(type)) {
                                                // Parsed as PermissionsConfig, the class stored for
                                                // the SessionPermissionsConfig resource type;
                                                // unparseable data falls back to an instance from
                                                // the no-arg constructor through parseOrCreate.
                                                permissionsConfig = parseOrCreate(resource, PermissionsConfig.class);
                                            } else if (PerspectiveProjectProps.RESOURCE_TYPE.equals(type)) {
                                                projectProps = parseOrCreate(resource, PerspectiveProjectProps.class);
                                            } else if (PagesConfig.RESOURCE_TYPE.equals(type)) {
                                                // Pages and session props use their own resource
                                                // parsers with this class's Gson instead of
                                                // parseOrCreate, so any exception they throw is not
                                                // caught here.
                                                pagesConfig = PagesConfig.fromResource(resource, gson);
                                            } else if (SessionPropsConfig.RESOURCE_TYPE.equals(type)) {
                                                sessionProps = SessionPropsConfig.fromProjectResource(resource, gson);
                                            } else if (IdleTimeoutProps.RESOURCE_TYPE.equals(type)) {
                                                idleProps = parseOrCreate(resource, IdleTimeoutProps.class);
                                            } else if (SymbolPropConfig.RESOURCE_TYPE.equals(type)) {
                                                symbolProps = parseOrCreate(resource, SymbolPropConfig.class);
                                            } else if (SystemEventsConfig.RESOURCE_TYPE.equals(type)) {
                                                // KeyEvent class is lightweight, and can be sent to client as a scaled back KeyEvent
                                                // derived from each handler key.
                                                SystemEventsConfig existingSystemEvents;
                                                try {
                                                    // Invalid JSON is logged and treated as an empty
                                                    // config, so the response carries an empty keyEvents
                                                    // map rather than none at all.
                                                    existingSystemEvents = SystemEventsConfig.fromJson(resource.getData());
                                                } catch (JsonParseException ex) {
                                                    log.warnf("Found invalid system events json in project %s", projectName, ex);
                                                    existingSystemEvents = new SystemEventsConfig();
                                                }
                                                keyEvents = new HashMap<>();
                                                // keyEvents is keyed by KeyEvent.toString(); two
                                                // keys with the same string form collapse into one
                                                // map entry.
                                                for (Map.Entry<KeyEvent, String> entry : existingSystemEvents.getKeyEventHandlerScripts().entrySet()) {
                                                    KeyEvent keyEvent = entry.getKey();
                                                    keyEvents.put(keyEvent.toString(), keyEvent);
                                                }
                                            }
                                            break;
                                        case DELETE:
                                            // Deletes carry only a resource id, so views are
                                            // reported by folder path and each singleton type is
                                            // set to its default instance instead of being left
                                            // null, which keeps a deletion distinct from no
                                            // change.
                                            ProjectResourceId resId = ChangeOperation.getResourceIdFromChange(change);
                                            assert resId != null;
                                            ResourceType deletedType = resId.getResourceType();
                                            if (ViewConfig.RESOURCE_TYPE.equals(deletedType)) {
                                                deletedViews.add(resId.getFolderPath());
                                            } else if (SessionPermissionsConfig.RESOURCE_TYPE.equals(deletedType)) {
                                                permissionsConfig = PermissionsConfig.DEFAULT;
                                            } else if (PerspectiveProjectProps.RESOURCE_TYPE.equals(deletedType)) {
                                                projectProps = new PerspectiveProjectProps();
                                            } else if (PagesConfig.RESOURCE_TYPE.equals(deletedType)) {
                                                pagesConfig = new PagesConfig();
                                            } else if (SessionPropsConfig.RESOURCE_TYPE.equals(deletedType)) {
                                                sessionProps = new SessionPropsConfig();
                                            } else if (IdleTimeoutProps.RESOURCE_TYPE.equals(deletedType)) {
                                                idleProps = new IdleTimeoutProps();
                                            } else if (SymbolPropConfig.RESOURCE_TYPE.equals(deletedType)) {
                                                symbolProps = new SymbolPropConfig();
                                            } else if (SystemEventsConfig.RESOURCE_TYPE.equals(deletedType)) {
                                                // An empty map rather than null, so the deletion of
                                                // the system events resource shows up in the diff.
                                                keyEvents = new HashMap<>();
                                            }

                                            break;
                                        case MANIFEST:
                                            // Only MANIFEST operations are cast to
                                            // ManifestChangeOperation; a later manifest operation
                                            // replaces an earlier one.
                                            manifest = ((ChangeOperation.ManifestChangeOperation) change).getManifest();
                                            break;
                                        default:
                                            // An operation type not handled above aborts the whole
                                            // diff; IllegalArgumentException is not a
                                            // DiffException, so it escapes getDiff instead of
                                            // falling back to the full project.
                                            throw new IllegalArgumentException(String.format("Unknown operation type '%s'", opType));

                                    }
                                }
                                // The component registry and the project's last modification are
                                // passed on every diff, whether or not any operation touched them.
                                response.diff = new ProjectDiff(
                                        projectName,
                                        manifest,
                                        views,
                                        deletedViews,
                                        permissionsConfig,
                                        projectProps,
                                        pagesConfig,
                                        sessionProps,
                                        idleProps,
                                        symbolProps,
                                        keyEvents,
                                        componentRegistry,
                                        ProjectConfig.getLastModification(runtimeProject).orElse(null)
                                );
                            } catch (RuntimeProject.DiffException ex) {
                                // When the client's snapshot cannot be diffed, the full current
                                // ProjectConfig is sent instead and response.diff stays unset.
                                response.project = perspectiveProject.projectConfig;
                            }
                            return response;
                        });
    }

    /**
     * Creates one PerspectiveProjectLifecycle per project and supplies PERSPECTIVE_RESOURCES as
     * the resource filter for the base factory.
     */
    private class PerspectiveProjectLifecycleFactory extends ProjectLifecycleFactory<PerspectiveProjectLifecycle> {

        PerspectiveProjectLifecycleFactory(ProjectManager manager) {
            super(manager);
        }

        @Override
        public PerspectiveProjectLifecycle createProjectLifecycle(RuntimeProject project) {
            return new PerspectiveProjectLifecycle(project);
        }

        @Override
        protected ResourceFilter getResourceFilter() {
            return PERSPECTIVE_RESOURCES;
        }

        @Override
        public Predicate<RuntimeProject> getProjectFilter() {
            // Every project gets a lifecycle; a project with no Perspective resources still
            // builds, with defaults for each singleton.
            return p -> true;
        }
    }

    /**
     * Holds one project's built PerspectiveProject, where null means startup failed and isValid is
     * false. The change callbacks rely on onBeforeChanges having created builder and on
     * onAfterChanges to finish and clear it.
     */
    private class PerspectiveProjectLifecycle extends ProjectLifecycle {

        /**
         * Replaced as a whole by onStartup, onAfterChanges and rebuild, never edited in place;
         * readers in the outer class see whichever instance was last assigned.
         */
        private PerspectiveProject perspectiveProject;
        /**
         * Non-null only between onBeforeChanges and onAfterChanges of a change batch, and only
         * when a project had already been built.
         */
        private ProjectBuilder builder;

        PerspectiveProjectLifecycle(RuntimeProject project) {
            super(project);
        }

        PerspectiveProjectDisplayData getDisplayData() {
            // Callers filter on isValid first; the assert only checks this when assertions are
            // enabled.
            assert isValid();

            // For a project named Demo the launch URL is /data/perspective/client/Demo;
            // lastModified is handed to Date, which reads it as milliseconds since the epoch.
            return new PerspectiveProjectDisplayData.Builder()
                    .name(perspectiveProject.name)
                    .title(perspectiveProject.projectConfig.title)
                    .description(perspectiveProject.projectConfig.description)
                    .author(perspectiveProject.projectConfig.lastModifiedBy)
                    .modified(new Date(perspectiveProject.projectConfig.lastModified))
                    .launchUrl(String.format("/data/perspective/client/%s", perspectiveProject.name))
                    .thumbnailUrl(getThumbnailPath())
                    .build();
        }

        private String getThumbnailPath() {
            // Example: a thumbnailPath of logo.png gives /system/images/logo.png, while a null,
            // empty or whitespace-only path gives an empty string.
            String path = perspectiveProject.projectConfig.props.thumbnailPath;
            if (StringUtils.isNotBlank(path)) {
                return String.format("/system/images/%s", path);
            }
            return "";
        }

        @Override
        public boolean isValid() {
            return perspectiveProject != null;
        }

        public void rebuild() {
            // Skipped when startup failed, so a registry change never creates a project that did
            // not already build.
            if (perspectiveProject != null) {
                PerspectiveProject oldProject = perspectiveProject;
                // Uses its own builder rather than the builder field, so a change batch in
                // progress is not disturbed; seeding and finishing at once re-creates
                // ProjectConfig from the same state with the current componentRegistry.
                ProjectBuilder reBuilder = new ProjectBuilder();
                reBuilder.beginDiff(oldProject);
                PerspectiveProject newProject = reBuilder.finishDiff(getProject());

                // only replace and publish the project if its component resources changed
                if (!Objects.equals(oldProject.projectConfig.componentResources, newProject.projectConfig.componentResources)) {
                    perspectiveProject = newProject;
                    eventBus.post(new ProjectRebuiltEvent(newProject));
                }

            }
        }

        @Override
        protected void onStartup(List<ProjectResource> resources) {
            try {
                // Any exception leaves perspectiveProject null, so the project stays invalid and
                // onBeforeChanges never creates a builder for its later batches.
                perspectiveProject = new ProjectBuilder().fromProject(getProject());
            } catch (Exception ex) {
                log.warnf("Unable to start Perspective project %s", getProject().getName(), ex);
            }
        }

        @Override
        protected void onBeforeChanges() {
            if (perspectiveProject != null) {
                // Seeding from the current project lets the batch apply only its own changes on
                // top of everything already built.
                builder = new ProjectBuilder().beginDiff(perspectiveProject);
            }
        }

        @Override
        protected void onResourcesCreated(List<ProjectResource> resources) {
            if (builder != null) {
                // Created and modified resources go through the same handling in the builder,
                // replacing views, styles or singleton values with the new content.
                builder.onResourcesCreated(resources);
            }
        }

        @Override
        protected void onResourcesModified(List<ProjectResource> resources) {
            if (builder != null) {
                builder.onResourcesModified(resources);
            }
        }

        @Override
        protected void onResourcesDeleted(List<ProjectResourceId> resourceIds) {
            if (builder != null) {
                // Deletions reset types to defaults in the builder only; the live project is
                // untouched until onAfterChanges swaps in the result.
                builder.onResourcesDeleted(resourceIds);
            }
        }

        @Override
        protected void onAfterChanges() {
            if (builder != null) {
                // The finished project is assigned before the event is posted, so a subscriber
                // calling get sees the updated instance; clearing builder makes any callback
                // outside a batch a no-op.
                perspectiveProject = builder.finishDiff(getProject());
                builder = null;
                eventBus.post(new ProjectUpdatedEvent(perspectiveProject));
            }
        }

        @Override
        protected void onShutdown(List<ProjectResourceId> resourceIds) {
            // Subscribers are told of the removal by project name only.
            eventBus.post(new ProjectDeletedEvent(perspectiveProject.name));
        }

    }

    // a mutable project snapshot that we can build up with resource changes, then generate a PerspectiveProject
    // out of when we have all the information.
    private class ProjectBuilder {

        ProjectConfig projectConfig;
        /**
         * Views keyed by folder path; a private copy after beginDiff, so edits here do not reach
         * the live project's map.
         */
        Map<String, ViewConfig> views;
        /**
         * Compiled CSS text per style resource id; also a private copy after beginDiff.
         */
        Map<ProjectResourceId, String> styles;
        PermissionsConfig permissionsConfig;
        PerspectiveProjectProps projectProps;
        PagesConfig pages;
        SessionPropsConfig sessionProps;
        IdleTimeoutProps idleProps;
        SymbolPropConfig symbolProps;
        /**
         * The full system events config; finishDiff derives the key event map sent to clients from
         * its handler keys.
         */
        SystemEventsConfig systemEvents;
        /**
         * idp and the two auth flags come from GlobalProps and reset to null and false when that
         * resource is deleted.
         */
        String idp;
        boolean forceIdpAuth;
        boolean autoIdpAuth;
        String stylesheet;

        /**
         * Builds a complete project from everything the runtime project currently holds, used on
         * startup; each singleton that is missing or fails to parse falls back to a default rather
         * than failing the build.
         */
        PerspectiveProject fromProject(RuntimeProject existingProject) {
            Map<String, ViewConfig> existingViews = new HashMap<>();
            parseViews(existingProject.getResourcesOfType(ViewConfig.RESOURCE_TYPE), existingViews);

            // Permissions default to PermissionsConfig.DEFAULT here rather than to an instance
            // from the no-arg constructor.
            PermissionsConfig existingPermissionsConfig = parseOrCreate(
                    existingProject,
                    SessionPermissionsConfig.RESOURCE_TYPE,
                    PermissionsConfig.class,
                    () -> PermissionsConfig.DEFAULT);

            PerspectiveProjectProps existingProjectProps = parseOrCreate(existingProject, PerspectiveProjectProps.RESOURCE_TYPE, PerspectiveProjectProps.class);
            // PagesConfig and SessionPropsConfig receive null when their resource is absent and
            // deal with that inside their own factory methods.
            PagesConfig existingPages = PagesConfig.fromResource(existingProject.getSingletonResource(PagesConfig.RESOURCE_TYPE).orElse(null));
            SessionPropsConfig existingSessionProps = SessionPropsConfig.fromProjectResource(existingProject.getSingletonResource(SessionPropsConfig.RESOURCE_TYPE).orElse(null));
            IdleTimeoutProps existingIdleProps = parseOrCreate(existingProject, IdleTimeoutProps.RESOURCE_TYPE, IdleTimeoutProps.class);
            SymbolPropConfig existingSymbolProps = parseOrCreate(existingProject, SymbolPropConfig.RESOURCE_TYPE, SymbolPropConfig.class);
            // Invalid system events JSON is logged and replaced by an empty config, the same
            // result as a missing resource.
            SystemEventsConfig existingSystemEvents = existingProject.getSingletonResource(SystemEventsConfig.RESOURCE_TYPE).flatMap(resource -> {
                try {
                    return Optional.of(SystemEventsConfig.fromJson(resource.getData()));
                } catch (JsonParseException ex) {
                    log.warnf("Found invalid system events json in project %s", existingProject.getName(), ex);
                    return Optional.empty();
                }
            }).orElseGet(() -> new SystemEventsConfig());
            // KeyEvent class is lightweight, and can be sent to client as a scaled back KeyEvent
            // derived from each handler key.
            Map<String, KeyEvent> keyEvents = new HashMap<>();
            // Keyed by toString(), the same shape of map that getDiff and finishDiff build.
            for (Map.Entry<KeyEvent, String> entry : existingSystemEvents.getKeyEventHandlerScripts().entrySet()) {
                KeyEvent keyEvent = entry.getKey();
                keyEvents.put(keyEvent.toString(), keyEvent);
            }

            ProjectConfig existingProjectConfig = new ProjectConfig(
                    existingProject,
                    existingViews,
                    existingPermissionsConfig,
                    existingProjectProps,
                    existingPages,
                    existingSessionProps,
                    existingIdleProps,
                    existingSymbolProps,
                    keyEvents,
                    componentRegistry
            );

            // Each style class resource compiles to a CSS string keyed by its resource id.
            Map<ProjectResourceId, String> existingStyles = new HashMap<>();
            List<ProjectResource> styleResources = existingProject.getResourcesOfType(StyleClassConfig.RESOURCE_TYPE);
            parseStyles(styleResources, existingStyles);

            // getGlobalProps can return the null that decodeOrNull yields, so that case also
            // becomes a new instance here.
            GlobalProps existingGlobalProps = Optional.ofNullable(getGlobalProps(existingProject)).orElseGet(GlobalProps::newInstance);
            String existingIdp = existingGlobalProps.getIdp();
            boolean forceIdpAuth = existingGlobalProps.isForceIdpAuth();
            boolean autoIdpAuth = existingGlobalProps.isAutoIdpAuth();

            // The stylesheet is looked up by its fixed resource path here, while
            // processChangedResources matches it by resource type; it is null when no such
            // resource exists.
            String stylesheet = existingProject.getResource(StylesheetConfig.RESOURCE_PATH)
                    .map(resource -> StylesheetConfig.fromProjectResource(Resource.fromProjectResource(resource)).getStylesheet())
                    .orElse(null);

            return new PerspectiveProject(existingProjectConfig,
                                          existingProject.isRunnable(),
                                          existingStyles,
                                          existingSystemEvents,
                                          existingProject.getEffectiveSnapshot(),
                                          existingIdp,
                                          forceIdpAuth,
                                          autoIdpAuth,
                                          stylesheet);
        }

        /**
         * Copies the two mutable maps so the diff can edit them freely; the other fields are
         * shared references that the builder only ever replaces. Returns this so it chains onto
         * new ProjectBuilder().
         */
        ProjectBuilder beginDiff(PerspectiveProject project) {
            projectConfig = project.projectConfig;
            views = new HashMap<>(project.projectConfig.views);
            styles = new HashMap<>(project.compiledStyles);
            permissionsConfig = project.projectConfig.permissions;
            projectProps = project.projectConfig.props;
            pages = project.projectConfig.pageConfig;
            sessionProps = project.projectConfig.sessionProps;
            idleProps = project.projectConfig.idleProps;
            symbolProps = project.projectConfig.symbolProps;
            systemEvents = project.systemEvents;
            idp = project.idp;
            forceIdpAuth = project.forceIdpAuth;
            autoIdpAuth = project.autoIdpAuth;
            stylesheet = project.stylesheet;

            return this;
        }

        /**
         * beginDiff must have run first, since systemEvents is read here. The runnable flag and
         * the effective snapshot come from the given runtime project, everything else from the
         * builder's state.
         */
        PerspectiveProject finishDiff(RuntimeProject project) {
            // KeyEvent class is lightweight, and can be sent to client as a scaled back KeyEvent
            // derived from each handler key.
            Map<String, KeyEvent> keyEvents = new HashMap<>();
            for (Map.Entry<KeyEvent, String> entry : systemEvents.getKeyEventHandlerScripts().entrySet()) {
                KeyEvent keyEvent = entry.getKey();
                keyEvents.put(keyEvent.toString(), keyEvent);
            }
            ProjectConfig finalProjectConfig = new ProjectConfig(
                    project,
                    views,
                    permissionsConfig,
                    projectProps,
                    pages,
                    sessionProps,
                    idleProps,
                    symbolProps,
                    keyEvents,
                    componentRegistry
            );

            return new PerspectiveProject(
                    finalProjectConfig,
                    project.isRunnable(),
                    styles,
                    systemEvents,
                    project.getEffectiveSnapshot(),
                    idp,
                    forceIdpAuth,
                    autoIdpAuth,
                    stylesheet
            );
        }

        /**
         * Views are dropped by folder path and styles by full resource id, matching how each map
         * is keyed.
         */
        void onResourcesDeleted(List<ProjectResourceId> resourceIds) {
            resourceIds.stream()
                       .filter(id -> ViewConfig.RESOURCE_TYPE.equals(id.getResourceType()))
                       .map(ProjectResourceId::getFolderPath)
                       .forEach(views::remove);

            resourceIds.stream()
                       .filter(id -> StyleClassConfig.RESOURCE_TYPE.equals(id.getResourceType()))
                       .forEach(styles::remove);

            // Singleton types only need to be known once per batch, so the ids collapse into a set
            // of types.
            Set<ResourceType> types = resourceIds.stream()
                                                 .map(ProjectResourceId::getResourceType)
                                                 .collect(Collectors.toSet());

            // Each deleted singleton resets to its default instance; for the types getDiff also
            // handles, these are the same defaults it reports for a deletion.
            if (types.contains(SystemEventsConfig.RESOURCE_TYPE)) {
                systemEvents = new SystemEventsConfig();
            }
            if (types.contains(SessionPermissionsConfig.RESOURCE_TYPE)) {
                permissionsConfig = PermissionsConfig.DEFAULT;
            }
            if (types.contains(PerspectiveProjectProps.RESOURCE_TYPE)) {
                projectProps = new PerspectiveProjectProps();
            }
            if (types.contains(PagesConfig.RESOURCE_TYPE)) {
                pages = new PagesConfig();
            }
            if (types.contains(SessionPropsConfig.RESOURCE_TYPE)) {
                sessionProps = new SessionPropsConfig();
            }
            // Deleting GlobalProps clears the identity provider and turns off both auth flags
            // together.
            if (types.contains(GlobalProps.RESOURCE_TYPE)) {
                idp = null;
                forceIdpAuth = false;
                autoIdpAuth = false;
            }
            if (types.contains(IdleTimeoutProps.RESOURCE_TYPE)) {
                idleProps = new IdleTimeoutProps();
            }
            if (types.contains(StylesheetConfig.RESOURCE_TYPE)) {
                stylesheet = null;
            }
            if (types.contains(SymbolPropConfig.RESOURCE_TYPE)) {
                symbolProps = new SymbolPropConfig();
            }
        }

        void onResourcesCreated(List<ProjectResource> resources) {
            processChangedResources(resources);
        }

        void onResourcesModified(List<ProjectResource> resources) {
            processChangedResources(resources);
        }

        private void processChangedResources(List<ProjectResource> resources) {
            // parseViews and parseStyles pick their own types out of the batch, so the whole list
            // is passed to both.
            parseViews(resources, views);
            parseStyles(resources, styles);

            // The remaining non-folder resources are indexed by type; each type is expected at
            // most once per batch, because Collectors.toMap throws IllegalStateException on a
            // duplicate key.
            Map<ResourceType, ProjectResource> singles = resources.stream()
                    .filter(IS_NOT_VIEW_OR_STYLE)
                    .collect(Collectors.toMap(ProjectResource::getResourceType, Function.identity()));

            // Each singleton is replaced only when its type appears in this batch; otherwise the
            // value carried over from beginDiff is kept. System events are parsed here with Gson
            // through parseOrCreate, falling back to a new SystemEventsConfig.
            systemEvents = Optional.ofNullable(singles.get(SystemEventsConfig.RESOURCE_TYPE))
                                   .map(res -> PerspectiveProjectCacheImpl.this.parseOrCreate(res, SystemEventsConfig.class))
                                   .orElse(systemEvents);

            // Bad permissions data falls back to PermissionsConfig.DEFAULT, the same default
            // fromProject uses.
            permissionsConfig = Optional.ofNullable(singles.get(SessionPermissionsConfig.RESOURCE_TYPE))
                                        .map(res -> PerspectiveProjectCacheImpl.this.parseOrCreate(res,
                                                PermissionsConfig.class,
                                                () -> PermissionsConfig.DEFAULT))
                                        .orElse(permissionsConfig);

            projectProps = Optional.ofNullable(singles.get(PerspectiveProjectProps.RESOURCE_TYPE))
                                   .map(res -> PerspectiveProjectCacheImpl.this.parseOrCreate(res, PerspectiveProjectProps.class))
                                   .orElse(projectProps);

            idleProps = Optional.ofNullable(singles.get(IdleTimeoutProps.RESOURCE_TYPE))
                                   .map(res -> PerspectiveProjectCacheImpl.this.parseOrCreate(res, IdleTimeoutProps.class))
                                   .orElse(idleProps);

            symbolProps = Optional.ofNullable(singles.get(SymbolPropConfig.RESOURCE_TYPE))
                    .map(res -> PerspectiveProjectCacheImpl.this.parseOrCreate(res, SymbolPropConfig.class))
                    .orElse(symbolProps);

            // Pages and session props use their own resource parsers, and an exception from either
            // propagates out of the change callback.
            pages = Optional.ofNullable(singles.get(PagesConfig.RESOURCE_TYPE))
                            .map(PagesConfig::fromResource)
                            .orElse(pages);

            sessionProps = Optional.ofNullable(singles.get(SessionPropsConfig.RESOURCE_TYPE))
                                   .map(SessionPropsConfig::fromProjectResource).orElse(sessionProps);

            // A non-null GlobalProps updates idp and both flags together; a resource that decodes
            // to null leaves all three unchanged.
            GlobalProps globalProps = Optional.ofNullable(singles.get(GlobalProps.RESOURCE_TYPE))
                                              .map(this::getGlobalProps).orElse(null);

            if (globalProps != null) {
                idp = globalProps.getIdp();
                forceIdpAuth = globalProps.isForceIdpAuth();
                autoIdpAuth = globalProps.isAutoIdpAuth();
            }

            stylesheet = Optional.ofNullable(singles.get(StylesheetConfig.RESOURCE_TYPE))
                    .map(resource -> StylesheetConfig.fromProjectResource(Resource.fromProjectResource(resource)).getStylesheet())
                    .orElse(stylesheet);
        }

        private void parseViews(List<ProjectResource> resources, Map<String, ViewConfig> views) {
            resources.stream()
                    .filter(IS_VIEW)
                    .forEach(resource -> {
                        try {
                            ViewConfig viewConfig = ViewConfig.fromProjectResource(resource, gson);
                            // requireNonNull turns a null parse into an exception, so it takes the
                            // same path as bad data and any older version of the view is removed.
                            Objects.requireNonNull(viewConfig, "ViewConfig is null");
                            // views are tracked by path
                            views.put(resource.getFolderPath(), viewConfig);
                        } catch (Exception ex) {
                            log.warnf("Unable to deserialize view '%s'", resource.getResourceId(), ex);
                            // drop any previous version of a view that no longer parses
                            views.remove(resource.getFolderPath());
                        }
                    });
        }

        private void parseStyles(List<ProjectResource> resources, Map<ProjectResourceId, String> styles) {
            resources.stream()
                    .filter(IS_STYLE)
                    .forEach(resource -> {
                        try {
                            StyleClassConfig style = StyleClassConfig.fromProjectResource(resource, gson);
                            Objects.requireNonNull(style, "StyleClassConfig is null");
                            // The class name is escaped from the resource before compiling, so the
                            // stored value is ready CSS text.
                            styles.put(resource.getResourceId(), style.toCss(StyleClassConfig.getEscapedName(resource)));
                        } catch (Exception ex) {
                            log.warnf("Unable to deserialize style '%s'", resource.getResourceId(), ex);
                            // A style that no longer parses is removed so its previously compiled
                            // CSS is not kept.
                            styles.remove(resource.getResourceId());
                        }
                    });
        }

        /**
         * A null resource gives a fresh instance, and a decoding exception is logged and does the
         * same; decodeOrNull can still return null, which callers handle.
         */
        private GlobalProps getGlobalProps(ProjectResource resource) {
            if (resource == null) {
                return GlobalProps.newInstance();
            }
            try {
                return ResourceUtil.decodeOrNull(resource, IgnitionGateway.get().createDeserializer(), GlobalProps.class);
            } catch (Exception e) {
                log.error(String.format("Error deserializing %s", GlobalProps.RESOURCE_TYPE.getTypeId()), e);
                return GlobalProps.newInstance();
            }
        }

        /**
         * An absent GlobalProps resource passes null to the overload above and so yields a new
         * instance.
         */
        private GlobalProps getGlobalProps(Project project) {
            ProjectResource resource = project.getSingletonResource(GlobalProps.RESOURCE_TYPE).orElse(null);
            return getGlobalProps(resource);
        }

        /**
         * Both overloads fetch the project's singleton resource of the given type and delegate to
         * the outer parseOrCreate, so an absent resource gives the default.
         */
        private <T> T parseOrCreate(Project project, ResourceType resourceType, Class<T> type) {
            Optional<ProjectResource> resource = project.getSingletonResource(resourceType);
            return PerspectiveProjectCacheImpl.this.parseOrCreate(resource.orElse(null), type);
        }

        private <T> T parseOrCreate(Project project, ResourceType resourceType, Class<T> type, Supplier<T> defaultSupplier) {
            Optional<ProjectResource> resource = project.getSingletonResource(resourceType);
            return PerspectiveProjectCacheImpl.this.parseOrCreate(resource.orElse(null), type, defaultSupplier);
        }
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //+                        Utility Methods                      +
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private static <T> T create(Class<T> type) {
        // Needs a no-arg constructor that can be invoked reflectively; any reflective failure
        // becomes an IllegalStateException, which is not caught by parseOrCreate because the
        // supplier runs outside its try.
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private <T> T parseOrCreate(ProjectResource resource, Class<T> type) {
        // The default here is a new instance from the type's no-arg constructor.
        return parseOrCreate(resource, type, () -> create(type));
    }

    /**
     * A null resource, empty data or any parse failure gives the supplier's default. A parse failure is
     * logged, so bad data never stops the project from loading.
     */
    private <T> T parseOrCreate(ProjectResource resource, Class<T> type, Supplier<T> defaultSupplier) {
        if (resource != null) {
            try {
                T parsed = parse(resource, type);
                if (parsed != null) {
                    return parsed;
                }
            } catch (Exception e) {
                log.warnf("Unable to parse resource '%s' of type '%s'", resource.getResourceName(), resource.getResourceType(), e);
            }
        }
        return defaultSupplier.get();
    }

    private <T> T parse(ProjectResource resource, Class<T> type) {
        // Null data throws a NullPointerException with the resource id in its message, which
        // parseOrCreate catches and turns into the default.
        Preconditions.checkNotNull(resource.getData(), "Found null data in " + resource.getResourceId());

        // The resource bytes are decoded as UTF-8 JSON and mapped onto the requested class by the
        // shared Gson.
        Reader reader = new InputStreamReader(new ByteArrayInputStream(resource.getData()), StandardCharsets.UTF_8);
        return gson.fromJson(reader, type);
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //+                    Resource Filter Config                   +
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private static final ResourceFilter PERSPECTIVE_RESOURCES = ResourceFilter.newBuilder()
            .setApplicationScope(1)
            .addResourceType(ViewConfig.RESOURCE_TYPE)
            .addResourceType(SessionPermissionsConfig.RESOURCE_TYPE)
            .addResourceType(PerspectiveProjectProps.RESOURCE_TYPE)
            .addResourceType(PagesConfig.RESOURCE_TYPE)
            .addResourceType(SessionPropsConfig.RESOURCE_TYPE)
            .addResourceType(StyleClassConfig.RESOURCE_TYPE)
            .addResourceType(SystemEventsConfig.RESOURCE_TYPE)
            .addResourceType(IdleTimeoutProps.RESOURCE_TYPE)
            .addResourceType(SymbolPropConfig.RESOURCE_TYPE)
            .addResourceType(GlobalProps.RESOURCE_TYPE)
            .addResourceType(StylesheetConfig.RESOURCE_TYPE)
            .build();

    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
    //+              Resource Filter Predicate Utilities            +
    //+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    private static final Predicate<ProjectResource> IS_VIEW = res -> !res.isFolder() && ViewConfig.RESOURCE_TYPE.equals(res.getResourceType());
    /**
     * Folders are excluded so only actual style resources reach StyleClassConfig parsing.
     */
    private static final Predicate<ProjectResource> IS_STYLE = res -> !res.isFolder() && StyleClassConfig.RESOURCE_TYPE.equals(res.getResourceType());
    /**
     * IS_VIEW.negate() alone would accept folders, so the extra check keeps folders out of the
     * singleton map too.
     */
    private static final Predicate<ProjectResource> IS_NOT_VIEW_OR_STYLE = IS_VIEW.negate().and(IS_STYLE.negate()).and(res -> !res.isFolder());
}
