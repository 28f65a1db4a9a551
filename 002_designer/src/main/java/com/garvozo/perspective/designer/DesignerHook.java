/*
 * Connects the Perspective module to the Designer. A static initializer loads the message bundle
 * and the vector icons. startup creates an embedded browser engine, and only when one is obtained
 * does it build the project tree nodes, the view workspace, the menus, the search providers, a
 * gateway error listener and a theme suggestion source; shutdown takes these down again in order.
 * Three inner project resource listeners keep derived state current after each batch of resource
 * changes: a combined stylesheet that is pushed to the workspace, and script libraries and named
 * queries that are sent to the gateway over RPC. startup must run before the methods that read the
 * context or the style listener.
 */
package com.garvozo.perspective.designer;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.gateway_interface.FilteredPushNotificationListener;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.JxBrowserUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ChangeOperation.CreateResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.DeleteResourceOperation;
import com.garvozo.ignition.common.project.ChangeOperation.ModifyResourceOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ModuleLibrary;
import com.garvozo.ignition.common.script.ScriptLibrary;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.config.IdleTimeoutProps;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.common.config.PerspectiveProjectProps;
import com.garvozo.perspective.common.config.SessionPermissionsConfig;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;
import com.garvozo.perspective.common.config.tagdrop.TagDropConfig;
import com.garvozo.perspective.common.messages.ErrorNotification;
import com.garvozo.perspective.designer.action.DesignerActionRegistryImpl;
import com.garvozo.perspective.designer.api.ComponentDesignDelegateRegistry;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.api.PropertySuggestionSourceRegistry;
import com.garvozo.perspective.designer.binding.DesignerBindingRegistryImpl;
import com.garvozo.perspective.designer.delegates.ComponentDesignDelegateRegistryImpl;
import com.garvozo.perspective.designer.project.properties.PerspectiveCategory;
import com.garvozo.perspective.designer.project.properties.PerspectiveIdleTimeoutPropsPanel;
import com.garvozo.perspective.designer.project.properties.PerspectivePermissionsPropsPanel;
import com.garvozo.perspective.designer.project.properties.PerspectivePropsPanel;
import com.garvozo.perspective.designer.project.properties.PerspectiveSymbolStatePropsPanel;
import com.garvozo.perspective.designer.project.properties.OfflineModeConfigPanel;
import com.garvozo.perspective.designer.project.properties.TagDropConfigPropsPanel;
import com.garvozo.perspective.designer.search.ViewSearchProvider;
import com.garvozo.perspective.designer.search.script.PerspectiveGatewayEventsSearchProvider;
import com.garvozo.perspective.designer.search.styles.StylesSearchProvider;
import com.garvozo.perspective.designer.gatewayevents.PerspectiveGatewayEventScriptNode;
import com.garvozo.perspective.designer.sessionevents.SessionEventDialog;
import com.garvozo.perspective.designer.sessionevents.SessionEventScriptNode;
import com.garvozo.perspective.designer.styles.NamedStyleEditorFrame;
import com.garvozo.perspective.designer.styles.StyleClassFolderNode;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.propertyeditor.PropertySuggestionSourceRegistryImpl;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.engine.RenderingMode;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Module hook that the Designer finds under the module id "com.garvozo.perspective" (see get). It
 * creates its registries when it is constructed, so they exist before startup. Everything tied to
 * the browser engine stays null until startup gets an engine.
 */
public class DesignerHook extends AbstractDesignerModuleHook implements PerspectiveDesignerInterface {

    /**
     * Built once in the static block from the bundled JSON icon file and shared by every instance.
     */
    public static final VectorIcons ICONS;

    static {
        // Registers the "perspective" bundle with this class's loader. Keys such as
        // "perspective.res.PageConfig", which this class passes to BundleUtil.i18n, are looked up
        // in this bundle.
        BundleUtil.get()
            .addBundle(
                "perspective",
                DesignerHook.class.getClassLoader(),
                "perspective");

        // try-with-resources closes the reader and the underlying stream once the icons are
        // parsed, whether or not parsing succeeds.
        try (
            Reader reader = new InputStreamReader(
                DesignerHook.class.getResourceAsStream("/images/perspective-vector-icons.json"),
                StandardCharsets.UTF_8)
        ) {
            ICONS = VectorIcons.createFromJson(reader);
        } catch (IOException ex) {
            // A static initializer cannot throw a checked exception, so the IOException is
            // wrapped. The class then fails to initialize and cannot be used.
            throw new RuntimeException("Unable to create Perspective vector icon source.", ex);
        }
    }

    public static final String LIGHTWEIGHT_MODE = "perspective.browser.mode.lightweight";

    public static final String IN_MEMORY_CACHE = "perspective.browser.cache.useMemory";

    /**
     * Fallback value that startup passes to engine creation when the system property
     * "ignition.jxBrowser.license" is not set.
     */
    private static final String JXB_LICENSE = "JXBROWSER_LICENSE_KEY_PLACEHOLDER";

    public static final String CLEAR_CACHE_ON_PANEL_LOAD = "perspective.browser.cache.clearOnPanelLoad";

    /**
     * If this is set to any value, a notice is logged that browser logging to disk is no longer supported.
     */
    public static final String LOG_BROWSER_TO_DISK = "perspective.browser.logToDisk";

    /**
     * Created by the module's compatible Gson factory. It parses style class resources and the
     * symbol props resource.
     */
    private final Gson gson;
    private final LoggerEx logger = PerspectiveModule.getLogger("Designer");
    /**
     * Assigned in startup and null before it. The memoized dialog supplier, getSymbolProps and
     * shutdown all read it.
     */
    private DesignerContext context;
    /**
     * Stays null when no browser engine was obtained. The save callbacks and shutdown check for
     * null before using it.
     */
    private ViewWorkspace workspace;
    /**
     * Created in startup whether or not an engine is present. It is only added to the project
     * browser when an engine exists.
     */
    private PerspectiveNavNode navNode;
    private MenuBarMerge menuBarMerge;
    private final DesignerBindingRegistryImpl bindingRegistry = new DesignerBindingRegistryImpl();
    private final DesignerActionRegistryImpl actionRegistry = new DesignerActionRegistryImpl();
    private final ComponentDesignDelegateRegistryImpl componentDelegateRegistry = new ComponentDesignDelegateRegistryImpl();
    private final DesignerComponentRegistry componentRegistry = new DesignerComponentRegistry();
    private final PropertySuggestionSourceRegistryImpl suggestionSourceRegistry = new PropertySuggestionSourceRegistryImpl();
    private final PerspectiveModuleRpc rpc;
    /**
     * Memoized, so the dialog is built on the first getSessionEventDialog call and the same
     * instance is returned after that. The lambda reads context when it runs, so the first call
     * must come after startup.
     */
    private final Supplier<SessionEventDialog> sessionEventDialog = Suppliers.memoize(() -> new SessionEventDialog(context));
    /**
     * The three listeners are assigned only inside startup's engine branch. shutdown removes all
     * three from the project.
     */
    private StyleChangeListener styleHandler;
    private ScriptListener scriptHandler;
    private NamedQueryListener queryHandler;
    /**
     * Result of engine creation. When it is empty, startup skips all Perspective UI setup, and
     * shutdown has no engine to stop.
     */
    private Optional<Engine> jxBrowserEngine;

    /**
     * Builds the RPC proxy for PerspectiveModuleRpc under the module id. Every gateway call in
     * this class goes through this proxy.
     */
    public DesignerHook() {
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson();
        this.rpc = ModuleRPCFactory.create(
            "com.garvozo.perspective",
            PerspectiveModuleRpc.class);
    }

    /**
     * Casts whatever module the context holds under the Perspective id. A module of another type
     * causes a ClassCastException; a null result is returned as null.
     */
    public static DesignerHook get(DesignerContext context) {
        return (DesignerHook) context.getModule("com.garvozo.perspective");
    }

    @Override
    public ComponentDesignDelegateRegistry getComponentDesignDelegateRegistry() {
        return componentDelegateRegistry;
    }

    @Override
    public DesignerBindingRegistryImpl getBindingRegistry() {
        return bindingRegistry;
    }

    @Override
    public PropertySuggestionSourceRegistry getSuggestionSourceRegistry() {
        return suggestionSourceRegistry;
    }

    @Override
    public DesignerActionRegistryImpl getActionRegistry() {
        return actionRegistry;
    }

    @Override
    public DesignerComponentRegistry getDesignerComponentRegistry() {
        return componentRegistry;
    }

    /**
     * Order matters here. context is stored first, because later steps and the memoized dialog
     * read it. The nav node exists before the engine branch, and inside the branch the workspace
     * must exist before the menu merge and the gateway events node, because both capture it.
     */
    @Override
    public void startup(DesignerContext context, LicenseState activationState) {
        this.context = context;

        logger.infof("Starting up Perspective module.  Mode: %s", activationState.getLicenseMode());

        // The nav node gets a supplier rather than the workspace itself, because workspace is
        // assigned further down (and may stay null). The supplier returns the field's value at the
        // time it is called.
        navNode = new PerspectiveNavNode(() -> workspace);

        // Asks for an off-screen rendering engine. The license comes from the system property, or
        // from the fallback constant when the property is absent.
        jxBrowserEngine = JxBrowserUtil.getOrCreateEngine(
            context.getLaunchContext(),
            RenderingMode.OFF_SCREEN,
            System.getProperty("ignition.jxBrowser.license", JXB_LICENSE));

        jxBrowserEngine.ifPresent(engine -> {
            // Only checks whether the property is set; its value is ignored.
            if (System.getProperty(LOG_BROWSER_TO_DISK) != null) {
                logger.info("Browser logging to disk is no longer supported by JxBrowser 7.0 and higher.");
            }

            context.addPropertyEditor(PerspectiveCategory.class);
            context.addPropertyEditor(PerspectivePropsPanel.class);
            context.addPropertyEditor(PerspectivePermissionsPropsPanel.class);
            context.addPropertyEditor(TagDropConfigPropsPanel.class);
            context.addPropertyEditor(OfflineModeConfigPanel.class);

            context.addPropertyEditor(PerspectiveIdleTimeoutPropsPanel.class);
            context.addPropertyEditor(PerspectiveSymbolStatePropsPanel.class);

            // Adds the nav node to the project browser, then gives it the style folder and session
            // event children. The gateway events child is added after the workspace is built,
            // because that node takes the workspace.
            context.getProjectBrowserRoot().addChild(navNode);
            navNode.addChild(new StyleClassFolderNode(context));
            navNode.addChild(new SessionEventScriptNode(this, context));

            // The workspace renders through the engine just obtained and is registered so the
            // Designer can open resources in it.
            workspace = new ViewWorkspace(context, engine);
            workspace.setUI(new ViewWorkspace.TabbedPaneUI());
            context.registerResourceWorkspace(workspace);
            navNode.addChild(new PerspectiveGatewayEventScriptNode(workspace));

            // Must run after the workspace is created, because the New View action it builds holds
            // a reference to the workspace.
            menuBarMerge = initMenuBarMerge();

            DesignableProject project = context.getProject();
            // Only checked when assertions are enabled. Otherwise a null project fails at the next
            // call.
            assert project != null;

            // Each listener reads its starting state from the project in its constructor and is
            // then registered, so later changes are applied on top of that snapshot.
            styleHandler = new StyleChangeListener(project);
            project.addProjectResourceListener(styleHandler);
            scriptHandler = new ScriptListener(project);
            project.addProjectResourceListener(scriptHandler);
            queryHandler = new NamedQueryListener();
            project.addProjectResourceListener(queryHandler);
            // Tells the gateway the Designer has started before the full set of named queries is
            // queued. sendInitial schedules its RPC through the execution manager rather than
            // sending it inline.
            notifyGatewayOfDesignerStartup();
            queryHandler.sendInitial(project);

            context.registerSearchProvider(new ViewSearchProvider(context));
            context.registerSearchProvider(new PerspectiveGatewayEventsSearchProvider(context,
                BundleUtil.i18n("perspective.GatewayEvents.Name"), PerspectiveGatewayEventsConfig.RESOURCE_TYPE, null, workspace));
            context.registerSearchProvider(new StylesSearchProvider(context));

            // Catch gateway-sent ErrorNotifications and show them
            GatewayConnectionManager.getInstance().addPushNotificationListener(
                new FilteredPushNotificationListener(
                    "com.garvozo.perspective",
                    "show-error") {

                    @Override
                    protected void receive(PushNotification notification) {
                        ErrorNotification error = (ErrorNotification) notification.getMessage();
                        ErrorUtil.showError(error.message, error.throwable);
                    }
                }
            );

            // Suggestions for "theme-names" are fetched asynchronously. completeAsync runs the RPC
            // on the default async executor, so the caller is not blocked. Each theme becomes both
            // key and value, in the order the gateway returns them: ["light","dark"] gives
            // {"light":"light","dark":"dark"}. If the RPC throws, the future completes
            // exceptionally.
            suggestionSourceRegistry.registerSuggestionSource(
                "theme-names",
                (node, schema) -> {
                    CompletableFuture<Map<String, JsonElement>> future = new CompletableFuture<>();

                    future.completeAsync(() -> {
                        Map<String, JsonElement> map = new LinkedHashMap<>();

                        for (String theme : rpc.getAllAvailableThemes()) {
                            map.put(theme, new JsonPrimitive(theme));
                        }

                        return map;
                    });

                    return future;
                }
            );

        });

    }

    public ViewWorkspace getWorkspace() {
        return workspace;
    }

    public PerspectiveModuleRpc getRpc() {
        return rpc;
    }

    /**
     * Builds the module's menu contribution: the File menu, at position 0, holds a New submenu,
     * and that submenu holds the New View action at position 20200. Integer.MIN_VALUE places the
     * File menu first within this merge. The root node supplier is evaluated when the action runs
     * and casts the workspace root to ResourceFolderNode.
     */
    private MenuBarMerge initMenuBarMerge() {
        JMenuMerge fileNew = new JMenuMerge("new");
        fileNew.add(20200, new ViewWorkspace.NewViewAction(workspace, () -> (ResourceFolderNode) workspace.getRootNode()));

        JMenuMerge fileMenu = new JMenuMerge("file");
        fileMenu.add(0, fileNew);

        MenuBarMerge newMenuBarMerge = new MenuBarMerge("com.garvozo.perspective");
        newMenuBarMerge.add(Integer.MIN_VALUE, fileMenu);

        return newMenuBarMerge;
    }

    public PerspectiveNavNode getNavNode() {
        return navNode;
    }

    public SessionEventDialog getSessionEventDialog() {
        return sessionEventDialog.get();
    }

    /**
     * Returns bundle keys, not translated text, for this module's resource types. System events
     * are grouped under the shared scripts category. Any other type falls back to the superclass.
     */
    @Override
    public String getResourceCategoryKey(ProjectResourceId id) {
        ResourceType resourceType = id.getResourceType();
        if (ViewConfig.RESOURCE_TYPE.equals(resourceType)) {
            return "perspective.res.Views.Category";
        } else if (StyleClassConfig.RESOURCE_TYPE.equals(resourceType)) {
            return "perspective.res.NamedStyles.Category";
        } else if (SystemEventsConfig.RESOURCE_TYPE.equals(resourceType)) {
            return "Exporter.Categories.Scripts";
        } else if (
            PagesConfig.RESOURCE_TYPE.equals(resourceType) ||
            IdleTimeoutProps.RESOURCE_TYPE.equals(resourceType) ||
            SessionPropsConfig.RESOURCE_TYPE.equals(resourceType) ||
            PerspectiveProjectProps.RESOURCE_TYPE.equals(resourceType) ||
            SessionPermissionsConfig.RESOURCE_TYPE.equals(resourceType) ||
            TagDropConfig.RESOURCE_TYPE.equals(resourceType)) {
            return "perspective.res.category";
        }

        return super.getResourceCategoryKey(id);
    }

    /**
     * Returns translated names, except for the idle timeout type, which returns the literal
     * "Inactivity" without a bundle lookup. Types not listed fall back to the superclass.
     */
    @Override
    public String getResourceDisplayName(ProjectResourceId id) {
        ResourceType resourceType = id.getResourceType();

        if (PagesConfig.RESOURCE_TYPE.equals(resourceType)) {
            return BundleUtil.i18n("perspective.res.PageConfig");
        } else if (SessionPropsConfig.RESOURCE_TYPE.equals(resourceType)) {
            return BundleUtil.i18n("perspective.res.SessionProps");
        } else if (PerspectiveProjectProps.RESOURCE_TYPE.equals(resourceType)) {
            return BundleUtil.i18n("perspective.res.ProjectProps");
        } else if (SystemEventsConfig.RESOURCE_TYPE.equals(resourceType)) {
            return BundleUtil.i18n("perspective.res.SystemEvents");
        } else if (SessionPermissionsConfig.RESOURCE_TYPE.equals(resourceType)) {
            return BundleUtil.i18n("perspective.res.Permissions");
        } else if (TagDropConfig.RESOURCE_TYPE.equals(resourceType)) {
            return BundleUtil.i18n("perspective.res.TagDrop");
        } else if (IdleTimeoutProps.RESOURCE_TYPE.equals(resourceType)) {
            return "Inactivity";
        }

        return super.getResourceDisplayName(id);
    }

    /**
     * Makes a gateway RPC on every call and returns only the library names, which are the keys of
     * the returned map.
     */
    public Collection<String> getIconLibraries() {
        return rpc.getAllAvailableIcons().keySet();
    }

    public MenuBarMerge getModuleMenu() {
        return menuBarMerge;
    }

    /**
     * Closes the style editor windows and the workspace before detaching the listeners and
     * notifying the gateway. The engine is stopped last, after the workspace has been shut down.
     */
    @Override
    public void shutdown() {
        super.shutdown();
        NamedStyleEditorFrame.closeAll();

        if (workspace != null) {
            workspace.shutdown();
        }

        DesignableProject project = context.getProject();
        assert project != null;
        project.removeProjectResourceListener(styleHandler);
        project.removeProjectResourceListener(scriptHandler);
        project.removeProjectResourceListener(queryHandler);
        notifyGatewayOfDesignerShutdown();

        jxBrowserEngine.ifPresent(engine -> JxBrowserUtil.shutdown(engine.options()));
    }

    /**
     * Does nothing when the gateway connection is down. Any exception is swallowed, so startup
     * continues even when this notification fails.
     */
    private void notifyGatewayOfDesignerStartup() {
        // Runs synchronously on the calling thread
        try {
            if (GatewayConnectionManager.getInstance().isConnectionUp()) {
                rpc.designerStartup();
            }
        } catch (Exception ignored) {
            // Failures notifying the gateway are ignored
        }
    }

    /**
     * Same pattern as the startup notice: it is skipped when disconnected, and errors never
     * interrupt shutdown.
     */
    private void notifyGatewayOfDesignerShutdown() {
        // Runs synchronously on the calling thread
        try {
            if (GatewayConnectionManager.getInstance().isConnectionUp()) {
                rpc.designerShutdown();
            }
        } catch (Exception ignored) {
            // Failures notifying the gateway are ignored
        }
    }

    /**
     * Both save callbacks only forward to the workspace, and they do nothing when no workspace was
     * built.
     */
    @Override
    public void notifyProjectSaveStart(SaveContext save) {
        if (workspace != null) {
            workspace.notifyProjectSaveStart();
        }
    }

    @Override
    public void notifyProjectSaveDone() {
        if (workspace != null) {
            workspace.notifyProjectSaveDone();
        }
    }

    /**
     * The project's symbol state settings, read from its symbol props resource on each call; the
     * defaults when the project has none.
     */
    public SymbolPropConfig getSymbolProps() {
        // The stored bytes are decoded as UTF-8 and parsed with the module's Gson. When no symbol
        // props resource exists, a new default config is returned instead.
        return context.getProject()
            .getSingletonResource(SymbolPropConfig.RESOURCE_TYPE)
            .map(resource -> gson.fromJson(new String(resource.getData(), StandardCharsets.UTF_8), SymbolPropConfig.class))
            .orElseGet(SymbolPropConfig::new);
    }

    /**
     * Returns the cached stylesheet, which is recomputed only in the style listener's
     * onAfterChanges. The style listener exists only when startup obtained an engine.
     */
    public String getCombinedStyles() {
        return styleHandler.getStylesheet();
    }

    /**
     * Returns a message to display to the user if the Designer fails to load an embedded JxBrowser instance.
     * <p>
     * A Linux-specific message is returned when the OS is Linux.
     *
     * @return a user-friendly message to display
     */
    public static String getBrowserFailedMessage() {
        // The Linux-specific banner is chosen for exactly four platforms: ARM, AArch64, x64 and
        // x86 Linux. Every other platform gets the generic banner.
        Platform platform = Platform.getCurrent();

        if (Platform.LINUX_ARM.equals(platform) ||
            Platform.LINUX_AARCH64.equals(platform) ||
            Platform.LINUX_X64.equals(platform) ||
            Platform.LINUX_X86.equals(platform)) {
            return BundleUtil.i18n("perspective.FallbackEditor.LinuxBanner");
        } else {
            return BundleUtil.i18n("perspective.FallbackEditor.GenericBanner");
        }
    }

    /**
     * Keeps a map from each style class's escaped name to its CSS, plus a combined stylesheet. The
     * stylesheet is the CSS values sorted as text and joined by newlines, so values "b{}" and
     * "a{}" give "a{}\nb{}" whatever the HashMap order.
     */
    private class StyleChangeListener implements ProjectResourceListener {

        /**
         * Limits this listener's callbacks to style class resources.
         */
        private final ResourceFilter filter =
            ResourceFilter.newBuilder()
                .addResourceType(StyleClassConfig.RESOURCE_TYPE)
                .build();

        private final Map<String, String> styleMap;
        private String stylesheet;

        StyleChangeListener(Project project) {
            this.styleMap = compileStyles(project);
            this.stylesheet = combineStyles();
        }

        /**
         * Folder resources are skipped, so only actual style classes produce CSS. A duplicate
         * escaped name keeps the last one processed.
         */
        private Map<String, String> compileStyles(Project project) {
            Map<String, String> styles = new HashMap<>();

            project.getResourcesOfType(StyleClassConfig.RESOURCE_TYPE).stream()
                .filter(resource -> !resource.isFolder())
                .forEach(projectResource ->
                    styles.put(
                        StyleClassConfig.getEscapedName(projectResource),
                        toCss(projectResource)));

            return styles;
        }

        String getStylesheet() {
            return stylesheet;
        }

        /**
         * When the resource cannot be turned into a config, an empty default variant is used. The
         * class name still produces a CSS rule instead of being dropped.
         */
        private String toCss(ProjectResource projectResource) {
            StyleClassConfig styleClassConfig = StyleClassConfig.fromProjectResource(projectResource, gson);
            String escapedName = StyleClassConfig.getEscapedName(projectResource);

            return styleClassConfig != null ?
                styleClassConfig.toCss(escapedName) :
                new StyleClassConfig(new StyleVariantConfig()).toCss(escapedName);
        }

        private String combineStyles() {
            return styleMap.values().stream()
                .sorted()
                .collect(Collectors.joining("\n"));
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return filter;
        }

        /**
         * Created and modified styles are handled the same way: a put keyed by escaped name, so a
         * modification replaces the old CSS. The stylesheet itself is only rebuilt in
         * onAfterChanges.
         */
        @Override
        public void resourcesCreated(String projectName, List<CreateResourceOperation> resources) {
            resources.stream()
                .map(CreateResourceOperation::getResource)
                .filter(resource -> !resource.isFolder())
                .forEach(resource -> {
                    String name = StyleClassConfig.getEscapedName(resource);
                    String css = toCss(resource);
                    styleMap.put(name, css);
                });
        }

        @Override
        public void resourcesModified(String projectName, List<ModifyResourceOperation> resources) {
            resources.stream()
                .map(ModifyResourceOperation::getResource)
                .filter(resource -> !resource.isFolder())
                .forEach(resource -> {
                    String name = StyleClassConfig.getEscapedName(resource);
                    String css = toCss(resource);
                    styleMap.put(name, css);
                });
        }

        /**
         * Rebuilds a key from the path parts joined with "\/". For example, parts
         * ["buttons","primary"] give "buttons\/primary". An entry is removed only when this string
         * equals the key getEscapedName produced for that resource.
         */
        @Override
        public void resourcesDeleted(String projectName, List<DeleteResourceOperation> signatures) {
            signatures.stream()
                .map(signature -> signature.getResourceId().getResourcePath().getPath().getParts())
                .map(pathParts -> String.join("\\/", pathParts))
                .forEach(styleMap::remove);
        }

        /**
         * Comparing with the null-safe StringUtils.equals means the workspace is notified only
         * when the combined CSS actually changed, such as after a deletion or an edit.
         */
        @Override
        public void onAfterChanges() {
            // Recombine all the stylesheets after applying any changes

            String newStylesheet = combineStyles();
            if (!StringUtils.equals(newStylesheet, stylesheet)) {
                stylesheet = newStylesheet;
                workspace.stylesUpdated(stylesheet);
            }
        }
    }

    /**
     * Tracks module script libraries keyed by folder path, plus the single legacy project script
     * library. The change callbacks are synchronized because onAfterChanges reads this state from
     * a task run by the execution manager.
     */
    private class ScriptListener implements ProjectResourceListener {
        private final ResourceFilter filter =
            ResourceFilter.newBuilder()
                .addResourceType(ModuleLibrary.RESOURCE_TYPE)
                .addResourceType(ScriptLibrary.RESOURCE_TYPE)
                .build();

        private final Map<String, ProjectResource> scripts;
        private ProjectResource legacyAppScripts;

        ScriptListener(Project project) {
            scripts = new HashMap<>();

            project.getResourcesOfType(ModuleLibrary.RESOURCE_TYPE)
                .forEach(resource -> scripts.put(resource.getFolderPath(), resource));

            // Null when the project has no legacy script library. That null is then passed to the
            // gateway as-is.
            legacyAppScripts = project.getSingletonResource(ScriptLibrary.RESOURCE_TYPE).orElse(null);
        }

        @Override
        public synchronized void resourcesCreated(String projectName, List<CreateResourceOperation> resources) {
            // Only the first legacy-library operation in a batch is applied, since that resource
            // is a singleton. Module libraries are each stored by folder path, and a repeated path
            // replaces the earlier entry.
            resources.stream()
                .filter(is(ScriptLibrary.RESOURCE_TYPE))
                .findFirst()
                .ifPresent(op -> legacyAppScripts = op.getResource());

            resources.stream()
                .filter(is(ModuleLibrary.RESOURCE_TYPE))
                .forEach(op -> scripts.put(op.getResourceId().getFolderPath(), op.getResource()));
        }

        @Override
        public synchronized void resourcesModified(String projectName, List<ModifyResourceOperation> resources) {
            resources.stream()
                .filter(is(ScriptLibrary.RESOURCE_TYPE))
                .findFirst()
                .ifPresent(op -> legacyAppScripts = op.getResource());

            resources.stream()
                .filter(is(ModuleLibrary.RESOURCE_TYPE))
                .forEach(op -> scripts.put(op.getResourceId().getFolderPath(), op.getResource()));
        }

        @Override
        public synchronized void resourcesDeleted(String projectName, List<DeleteResourceOperation> signatures) {
            // Any deletion of the legacy library type in the batch clears it.
            if (signatures.stream().anyMatch(is(ScriptLibrary.RESOURCE_TYPE))) {
                legacyAppScripts = null;
            }

            signatures.stream()
                .filter(is(ModuleLibrary.RESOURCE_TYPE))
                .map(op -> op.getResourceId().getFolderPath())
                .forEach(scripts::remove);
        }

        /**
         * Matches a change operation by the type of the resource it affects. The id is expected to
         * be non-null; this is checked only when assertions are enabled.
         */
        private Predicate<? super ChangeOperation> is(ResourceType type) {
            return op -> {
                ProjectResourceId id = ChangeOperation.getResourceIdFromChange(op);
                assert id != null;
                return type.equals(id.getResourceType());
            };
        }

        /**
         * Takes a copy of the state under the lock, then makes the RPC outside it. This keeps the
         * lock short, and later callbacks cannot change the list once it has been copied. The
         * whole task is scheduled through executeOnce instead of running inline.
         */
        @Override
        public void onAfterChanges() {
            context.getExecutionManager().executeOnce(() -> {

                final List<ProjectResource> scriptModules;
                final ProjectResource legacy;

                // only hold the lock for a short time
                synchronized (ScriptListener.this) {
                    scriptModules = new ArrayList<>(scripts.values());
                    legacy = legacyAppScripts;
                }

                rpc.designerScriptsModified(scriptModules, legacy);
            });
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return filter;
        }
    }

    /**
     * Listens for changes to Named Queries in the current project, and notifies the gateway that
     * changes have occurred.
     */
    private class NamedQueryListener implements ProjectResourceListener {

        private final ResourceFilter filter =
            ResourceFilter.newBuilder()
                .addResourceType(NamedQuery.RESOURCE_TYPE)
                .build();

        /**
         * Replaced with a new map in onBeforeChanges, so a change callback that arrives before
         * onBeforeChanges has ever run finds it null. A null value marks a deleted path or a query
         * that failed to deserialize.
         */
        private Map<String, NamedQuery> changeMap;


        /**
         * Logs the failure and returns null, so one bad query does not stop the rest of the batch.
         * The gateway then receives null for that path, the same value a deletion sends.
         */
        @Nullable
        private NamedQuery fromResourceOrNull(ProjectResource resource) {
            try {
                return NamedQuery.fromResource(resource, context.createDeserializer());
            } catch (Exception e) {
                logger.warnf(
                    "Unexpected exception deserializing named query %s to send to the gateway",
                    resource.getFolderPath(), e);

                return null;
            }
        }

        /**
         * Sends every named query in the project, keyed by folder path, as one message. The map is
         * pre-sized to the number of resources.
         */
        void sendInitial(Project project) {
            List<ProjectResource> resources = project.getResourcesOfType(NamedQuery.RESOURCE_TYPE);
            Map<String, NamedQuery> queries = new HashMap<>(resources.size());

            for (ProjectResource resource : resources) {
                queries.put(resource.getFolderPath(), fromResourceOrNull(resource));
            }

            notifyNamedQueriesModified(queries);
        }

        /**
         * Starts an empty map for each batch, so the gateway receives only the paths touched in
         * that batch.
         */
        @Override
        public void onBeforeChanges() {
            changeMap = new HashMap<>();
        }

        @Override
        public void resourcesCreated(String projectName, List<CreateResourceOperation> resources) {
            resources.stream()
                .map(CreateResourceOperation::getResource)
                .forEach(resource -> changeMap.put(resource.getFolderPath(), fromResourceOrNull(resource)));
        }

        @Override
        public void resourcesModified(String projectName, List<ModifyResourceOperation> resources) {
            resources.stream()
                .map(ModifyResourceOperation::getResource)
                .forEach(resource -> changeMap.put(resource.getFolderPath(), fromResourceOrNull(resource)));
        }

        @Override
        public void resourcesDeleted(String projectName, List<DeleteResourceOperation> signatures) {
            // A deletion is recorded as a null entry rather than removed, so the gateway is told
            // the path no longer holds a query.
            signatures.stream()
                .map(op -> op.getResourceId().getFolderPath())
                .forEach(path -> changeMap.put(path, null));
        }

        /**
         * Sends the batch's map, even when it is empty. The map object itself is handed to the
         * scheduled task.
         */
        @Override
        public void onAfterChanges() {
            notifyNamedQueriesModified(changeMap);
        }

        /**
         * The RPC is scheduled through the execution manager's executeOnce, not run on the calling
         * thread. The map passed in is not copied first.
         */
        private void notifyNamedQueriesModified(@Nonnull Map<String, NamedQuery> namedQueryMap) {
            context.getExecutionManager()
                .executeOnce(() -> rpc.designerNamedQueriesModified(namedQueryMap));
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return filter;
        }
    }
}
