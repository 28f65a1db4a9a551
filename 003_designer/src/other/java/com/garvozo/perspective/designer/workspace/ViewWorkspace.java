/*
 * Builds the Designer workspace that edits Perspective views, stylesheets and event scripts as
 * tabs, with a fixed settings tab at index 0 holding the project root configuration. Opening a
 * resource path goes through newResourceEditor, which picks a browser-backed view editor, a
 * read-only fallback when no browser engine exists, or a script or stylesheet editor. Script and
 * stylesheet tabs can be moved into a floating frame, and open, window focus and tab menus send
 * selection events so listeners follow whichever editor is showing. Tab selection is passed to
 * design adapter listeners through a deduplicating change listener. Project saves run before-save
 * hooks and commit the root config and all editors.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.execution.TPC;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.ZoomIndicator;
import com.garvozo.ignition.designer.location.Location;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.FloatingFrameEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.drawingeditor.DrawingEditorFrame;
import com.garvozo.perspective.designer.gatewayevents.PerspectiveGatewayEventScriptNode;
import com.garvozo.perspective.designer.sessionevents.SessionEventScriptNode;
import com.garvozo.perspective.designer.workspace.design.ViewDropTargets;
import com.garvozo.perspective.designer.workspace.design.WebDebugFrame;
import com.garvozo.perspective.designer.workspace.frames.NewViewDialog;
import com.garvozo.perspective.designer.workspace.nav.ViewFolderNode;
import com.garvozo.perspective.designer.workspace.pageconfig.SessionPropsAdapter;
import com.garvozo.perspective.designer.workspace.pageconfig.WorkspaceRootConfig;
import com.garvozo.perspective.designer.workspace.palette.PaletteFrame;
import com.garvozo.perspective.designer.workspace.propertyeditor.PropertyEditorFrame;
import com.garvozo.perspective.designer.workspace.scriptseditor.PerspectiveGatewayEventScriptType;
import com.garvozo.perspective.designer.workspace.scriptseditor.SessionEventScriptType;
import com.garvozo.perspective.designer.workspace.undo.FallbackReadOnlyEditor;
import com.jidesoft.action.CommandBar;
import com.jidesoft.plaf.synthetica.SyntheticaJideTabbedPaneUI;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.os.Environment;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class ViewWorkspace extends TabbedResourceWorkspace {

    public static final String WORKSPACE_KEY = "perspective-workspace";
    private final Engine jxBrowserEngine;
    private final WorkspaceRootConfig rootConfig;

    DesignerToolbar viewDesignerToolbar;
    private WebDebugFrame debugFrame;

    /**
     * Listeners told when the selected tab's design adapter changes; notified only by
     * bridgeAdapterChangeListener and only for a new, non-null adapter.
     */
    private final List<Consumer<DesignAdapter>> onAdapterChangedListeners = new ArrayList<>();
    /**
     * Hooks run in order at the start of notifyProjectSaveStart, before any editor or root config
     * commit.
     */
    private final List<Runnable> onBeforeSave = new ArrayList<>();
    public final ViewWorkspaceActions viewWorkspaceActions;
    private MenuBarMerge menu;

    private static final LoggerEx log = LoggerEx.newBuilder()
        .build("Perspective", ViewWorkspace.class.getSimpleName());

    private final PaletteFrame paletteFrame = new PaletteFrame(this);
    private final PropertyEditorFrame propertyEditor;
    /**
     * Handler returned by getEditActionHandler; built with a null argument and not replaced
     * anywhere in this class.
     */
    private final DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);

    /**
     * Menu action under the project menu that opens the session event scripts node, migrating
     * legacy configuration first.
     */
    private final Action sessionEventsScriptAction = new BaseAction(
        "perspective.PerspectiveSessionEvents",
        IconUtil.getRootIconScaled("nav/event-scripts-client.png", 16)
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            showSystemEventScripts();
        }
    };

    /**
     * Menu action under the project menu that expands and selects the gateway event scripts node.
     */
    private final Action perspectiveGatewayEventsScriptAction = new BaseAction(
        "perspective.PerspectiveGatewayEvents",
        IconUtil.getRootIconScaled("nav/event-scripts-client.png", 16)
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            showGatewayEventScripts();
        }
    };

    /**
     * Pool of three threads, named through the TPC factory, reached by other code through
     * getExecutor; UpdateStyleRunnable looks it up through the open view editors.
     */
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(
        3,
        TPC.newThreadFactory("Perspective-ViewWorkspace", "Perspective")
    );

    public static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * True from notifyProjectSaveStart until notifyProjectSaveDone; read through isSaving.
     */
    private boolean saving = false;
    /**
     * Set by the first onActivation and never cleared, so saves commit the root config only once
     * the workspace has been shown.
     */
    private boolean everActivated = false;

    ComponentDesignDelegate.@Nullable DeepSelectToolbar deepSelectToolbar;
    ZoomIndicator zoomIndicator;
    private ViewDropTargets viewDropTargets;

    /**
     * Static cache filled by getJxbPlatform, so every instance shares the platform detected on
     * first use.
     */
    private static JxBrowserPlatform jxbPlatform;
    private ComponentDescriptor lastContainerType;
    /**
     * Separate window that holds editors removed from the tabs by floatEditor; open consults it
     * before opening a tab.
     */
    private final FloatingFrameEditor floatingTabFrame;
    private final DrawingEditorFrame.DrawingEditorFrameManager drawingEditorFrameManager =
        new DrawingEditorFrame.DrawingEditorFrameManager();
    public enum JxBrowserPlatform {
        WINDOWS,
        MAC,
        LINUX,
        UNKNOWN
    }

    /**
     * Order matters: rootConfig must exist before the settings tab is added, and
     * viewWorkspaceActions must exist before initToolbar reads its zoom, tool and z-index actions.
     */
    public ViewWorkspace(DesignerContext context, Engine jxBrowserEngine) {
        super(context, createResourceDescriptor());
        this.jxBrowserEngine = jxBrowserEngine;
        this.rootConfig = new WorkspaceRootConfig(this);
        this.rootConfig.init();
        this.viewWorkspaceActions = new ViewWorkspaceActions(this);

        // When the floating frame loses focus and the main tab selection is not one of its floated
        // editors, listeners are re-sent the main selection so they follow the docked editor
        // again.
        this.floatingTabFrame = new FloatingFrameEditor(this);
        this.floatingTabFrame.addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowDeactivated(WindowEvent e) {
                    ResourceEditor<?> selected = getSelectedEditor();
                    if (selected != null && !floatingTabFrame.getEditors().contains(selected)) {
                        for (TabbedWorkspaceListener listener : listeners) {
                            listener.editorSelected(selected);
                        }
                    }
                }
            }
        );

        initToolbar();

        Insets i = getTabInsets();
        // Adds 2 to the top tab inset and keeps the other three sides unchanged.
        setTabInsets(new Insets(i.top + 2, i.left, i.bottom, i.right));

        // The root config tab has an empty title and is made non-closable, so index 0 always
        // refers to it; notifyProjectSaveStart relies on this.
        addTab("", PropertyEditorFrame.SETTINGS_ICON, rootConfig);
        setTabClosableAt(0, false);

        // Without a browser engine the menu, drop targets, adapter listener and workspace listener
        // are left unset, so getMenu and getViewDropTargets return null and view resources open in
        // FallbackReadOnlyEditor.
        if (jxBrowserEngine != null) {
            menu = initMenuBarMerge();
            // The same listener is registered on both the model and the pane; its
            // previousSelection check keeps a selection reported by both from notifying twice.
            getModel().addChangeListener(this.bridgeAdapterChangeListener);
            this.addChangeListener(this.bridgeAdapterChangeListener);
            this.viewDropTargets = new ViewDropTargets(context);
            addTabbedWorkspaceListener(new PerspectiveWorkspaceListener(this));
        } else {
            log.warn("Browser engine null, could not create Perspective View workspace.");
        }

        propertyEditor = new PropertyEditorFrame(this);


        // Runs after the property editor exists so action enablement reflects the finished
        // workspace.
        viewWorkspaceActions.updateEnabled();
        this.drawingEditorFrameManager.startup(context,jxBrowserEngine);
    }

    /**
     * Detects the platform on the first call and returns the cached value afterward; the result is
     * never null since currentPlatform falls back to UNKNOWN.
     */
    public @NonNull JxBrowserPlatform getJxbPlatform() {
        if (jxbPlatform == null) {
            jxbPlatform = currentPlatform();
        }
        return jxbPlatform;
    }

    /**
     * Migration runs before selection so the node shows the migrated configuration when it is
     * expanded.
     */
    public void showSystemEventScripts() {
        SessionEventScriptNode scriptNode = DesignerHook.get(context).getSessionEventScriptNode();
        migrateSystemEventScripts();

        scriptNode.expandAndSelect();
    }

    /**
     * Migrates the legacy session event script configuration if the script node reports that it needs migration.
     */
    public void migrateSystemEventScripts() {
        SessionEventScriptNode scriptNode = DesignerHook.get(context).getSessionEventScriptNode();

        if (scriptNode.needsMigration()) {
            scriptNode.migrateLegacyConfig();
        }
    }

    public void showGatewayEventScripts() {
        PerspectiveGatewayEventScriptNode node = DesignerHook.get(context).getGatewayEventScriptNode();
        node.expandAndSelect();
    }

    /**
     * Preview state lives in the toggle action shared by the toolbar and project menu, so both
     * stay in sync.
     */
    public boolean isPreviewing() {
        return previewAction.isSelected();
    }

    public void setPreviewing(boolean preview) {
        previewAction.setSelected(preview);
    }

    /**
     * Checks Windows (either variant) first, then Linux, then Mac; any other OS yields UNKNOWN.
     */
    private static @NonNull JxBrowserPlatform currentPlatform() {
        JxBrowserPlatform platform = JxBrowserPlatform.UNKNOWN;

        if (Environment.isWindows64() || Environment.isWindows()) {
            platform = JxBrowserPlatform.WINDOWS;
        } else if (Environment.isLinux()) {
            platform = JxBrowserPlatform.LINUX;
        } else if (Environment.isMac()) {
            platform = JxBrowserPlatform.MAC;
        }

        return platform;
    }

    /**
     * Makes the workspace track view resources plus each resource type keyed in
     * SessionEventScriptType.BY_RESOURCE_TYPE.
     */
    @Override
    protected ResourceFilter createResourceFilter() {
        return ResourceFilter.newBuilder()
            .addResourceType(descriptor.getResourceType())
            .addResourceTypes(SessionEventScriptType.BY_RESOURCE_TYPE.keySet())
            .build();
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {
        return Optional.of(rootConfig);
    }

    /**
     * Treats viewPath as a child path under the view resource type, so "folder/MyView" opens the
     * view stored at that path.
     */
    @SuppressWarnings("WeakerAccess")
    public void open(String viewPath) {
        open(ViewConfig.RESOURCE_TYPE.subPath(viewPath));
    }

    /**
     * Reports the selected tab's adapter to listeners only when it is non-null and differs from
     * the last one reported. Example: switching view A, then a stylesheet tab (adapter null), then
     * back to view A notifies once, because null does not reset previousSelection.
     */
    private final ChangeListener bridgeAdapterChangeListener = new ChangeListener() {

        private DesignAdapter previousSelection = null;

        @Override
        public void stateChanged(ChangeEvent e) {
            final DesignAdapter adapter = ViewWorkspace.this.getSelectedBridgeAdapter();

            if (adapter != null && adapter != previousSelection) {
                previousSelection = adapter;
                onAdapterChangedListeners.forEach(listener -> listener.accept(adapter));
            }
        }
    };

    public void addDesignAdapterChangeListener(Consumer<DesignAdapter> listener) {
        onAdapterChangedListeners.add(listener);
    }

    /**
     * Removes a listener added through addDesignAdapterChangeListener; an unknown listener leaves
     * the list unchanged.
     */
    public void removeBridgeAdapterChangeListener(Consumer<DesignAdapter> listener) {
        onAdapterChangedListeners.remove(listener);
    }

    public ViewDropTargets getViewDropTargets() {
        return viewDropTargets;
    }

    /**
     * Describes the view resource type, its nav tree icons and noun key for the base workspace;
     * called before the super constructor so it must be static.
     */
    private static @NonNull ResourceDescriptor createResourceDescriptor() {
        return ResourceDescriptor.builder()
            .resourceType(ViewConfig.RESOURCE_TYPE)
            .rootFolderText(BundleUtil.i18n("perspective.nouns"))
            .rootIcon(NavTreeIcon.createIcon(ViewWorkspace.class, "perspective-icon.png"))
            .icon(NavTreeIcon.createIcon(ViewWorkspace.class, "view-icon.png"))
            .openIcon(NavTreeIcon.createIcon(ViewWorkspace.class, "view-active-icon.png"))
            .nounKey("perspective.noun")
            .scope(1)
            .build();
    }

    @SuppressWarnings("WeakerAccess")
    Optional<WebDebugFrame> debugFrame() {
        return Optional.ofNullable(debugFrame);
    }

    /**
     * Builds the menus merged into the Designer menu bar while this workspace is active: component
     * configuration items, a launch submenu under tools, event script entries and the preview
     * checkbox under project, and paste-and-replace and duplicate under edit.
     */
    private MenuBarMerge initMenuBarMerge() {
        JMenuMerge componentMenu = new JMenuMerge("component", "perspective.Menu.Component");
        componentMenu.add(viewWorkspaceActions.configureEvents);
        componentMenu.add(viewWorkspaceActions.configureScripts);
        componentMenu.addSeparator();
        componentMenu.add(viewWorkspaceActions.configurationExplorer);

        JMenuMerge toolsMenu = new JMenuMerge("tools");

        JMenuMerge launchMenu = new JMenuMerge("launch", "perspective.Actions.Launch.SubMenuName");

        launchMenu.add(new LaunchPerspectiveSessionAction(context, "perspective.Actions.Launch"));
        toolsMenu.add(40000, launchMenu);

        // Added after the submenu is placed in tools; it still ends up in the same launch submenu
        // object.
        launchMenu.add(new LaunchExternalDebuggerAction());

        JMenuMerge projectMenu = new JMenuMerge("project");

        projectMenu.add(500, perspectiveGatewayEventsScriptAction);
        projectMenu.add(500, sessionEventsScriptAction);

        projectMenu.addCheckBox(previewAction);

        JMenuMerge editMenu = new JMenuMerge("edit");
        editMenu.add(-300, viewWorkspaceActions.pasteAndReplace);
        editMenu.add(-300, viewWorkspaceActions.duplicate);

        MenuBarMerge menu = new MenuBarMerge("perspective");
        menu.add(Integer.MIN_VALUE + 1, editMenu);
        menu.add(componentMenu);
        menu.add(Integer.MAX_VALUE - 100, toolsMenu);
        menu.add(Integer.MIN_VALUE + 3, projectMenu);

        return menu;
    }

    @Override
    protected MutableNavTreeNode getNavTreeNodeParent() {
        return DesignerHook.get(context).getNavNode();
    }

    @Override
    public MenuBarMerge getMenu() {
        return menu;
    }

    ScheduledExecutorService getExecutor() {
        return executor;
    }

    /**
     * Adds a {@link Runnable} that is run at the start of every project save, before any edits are committed.
     *
     * @param r the {@link Runnable} that needs to be run before saving proceeds.
     */
    @SuppressWarnings("unused")
    public void addOnBeforeSaveListener(Runnable r) {
        onBeforeSave.add(r);
    }

    @SuppressWarnings("unused")
    public void removeOnBeforeSaveListener(Runnable r) {
        onBeforeSave.remove(r);
    }

    /**
     * Order: mark saving, run before-save hooks, flush the property editor only when the root
     * config tab (index 0) is selected, commit the root config, then commit every editor. The root
     * config steps are skipped until the workspace has been activated at least once.
     */
    public void notifyProjectSaveStart() {
        saving = true;

        onBeforeSave.forEach(Runnable::run);

        if (everActivated && rootConfig != null) {
            if (getSelectedIndex() == 0) {
                propertyEditor.commitEdit();
            }

            rootConfig.commit();
        }

        commitAll();
    }

    /**
     * Only clears the flag; nothing else is undone or notified.
     */
    public void notifyProjectSaveDone() {
        saving = false;
    }

    public boolean isSaving() {
        return saving;
    }

    public String getKey() {
        return WORKSPACE_KEY;
    }

    /**
     * Returns the selected editor only when it is a view editor; null for the root config, scripts
     * or stylesheets.
     */
    public @Nullable ViewResourceEditor getViewEditor() {
        Component current = this.getSelectedEditor();
        if (current instanceof ViewResourceEditor vre) {
            return vre;
        }
        return null;
    }

    /**
     * Chooses the editor by resource type, with views first, then stylesheets, then gateway event
     * scripts, then session event scripts; any other type throws IllegalArgumentException. Script
     * types look up their factory in the BY_RESOURCE_TYPE maps.
     */
    @Override
    protected ResourceEditor newResourceEditor(ResourcePath resourcePath) {
        ResourceType resourceType = resourcePath.getResourceType();
        if (ViewConfig.RESOURCE_TYPE.equals(resourceType)) {
            if (jxBrowserEngine != null) {
                return new ViewResourceEditor(this, resourcePath);
            } else {
                return new FallbackReadOnlyEditor(this, resourcePath);
            }
        } else if (StylesheetConfig.RESOURCE_TYPE.equals(resourceType)) {
            return new StylesheetResourceEditor(this);
        } else if (PerspectiveGatewayEventScriptType.BY_RESOURCE_TYPE.get(resourceType) != null) {
            PerspectiveGatewayEventScriptType editorType = PerspectiveGatewayEventScriptType.BY_RESOURCE_TYPE.get(
                resourceType);
            return editorType.createEditor(this, resourcePath);
        } else if (SessionEventScriptType.BY_RESOURCE_TYPE.get(resourceType) != null) {
            SessionEventScriptType editorType = SessionEventScriptType.BY_RESOURCE_TYPE.get(resourceType);
            return editorType.createEditor(this, resourcePath);
        } else {
            throw new IllegalArgumentException("Resource type not supported by this workspace: " + resourceType);
        }
    }

    /**
     * Uses the selected tab component rather than the selected editor, so the root config tab also
     * yields its adapter; every other tab type gives null.
     */
    public @Nullable DesignAdapter getSelectedBridgeAdapter() {
        Component selectedComponent = this.getSelectedComponent();
        if (selectedComponent instanceof ViewResourceEditor viewResourceEditor) {
            return viewResourceEditor.getAdapter();
        } else if (selectedComponent instanceof WorkspaceRootConfig rootConfig) {
            return rootConfig.getAdapter();
        } else {
            return null;
        }
    }

    public PropertyEditorFrame getPropertyEditor() {
        return propertyEditor;
    }

    /**
     * Returns the property editor and palette as the dockable frames tied to this workspace.
     */
    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        return Arrays.asList(propertyEditor, paletteFrame);
    }

    @Override
    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new ViewFolderNode(context, this);
    }

    /**
     * Adds a New View item to a folder's popup menu; the folder is supplied lazily when the action
     * runs.
     */
    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
        menu.add(new NewViewAction(this, () -> folder));
    }

    @SuppressWarnings("WeakerAccess")
    public static class NewViewAction extends AbstractAction {
        private final ViewWorkspace workspace;
        private final Supplier<ResourceFolderNode> folder;

        public NewViewAction(ViewWorkspace workspace, Supplier<ResourceFolderNode> folder) {
            super("New View...", IconUtil.getRootIconScaled(ViewWorkspace.class, "view-icon.png", 16));
            this.workspace = workspace;
            this.folder = folder;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Make sure Chromium was able to fire up properly
            if (workspace.jxBrowserEngine != null && !workspace.jxBrowserEngine.isClosed()) {
                new NewViewDialog(workspace, folder.get()).open();
            } else {
                ErrorUtil.showError(DesignerHook.getBrowserFailedMessage());
            }
        }
    }

    /**
     * Extends the base tab menu: script and stylesheet editors get Float at position 0 and Float
     * All at 1, and view editors get Close and Revert at position 1. Returns null unchanged when
     * the base class provides no menu.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    protected JPopupMenu getTabPopupMenu(@Nullable ResourceEditor resourceEditor) {
        JPopupMenu tabPopupMenu = super.getTabPopupMenu(resourceEditor);
        if (tabPopupMenu != null) {
            int insertIdx = 0;
            if (resourceEditor instanceof EventScriptTab || resourceEditor instanceof StylesheetResourceEditor) {
                tabPopupMenu.insert(new AbstractAction("Float") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        floatEditor(resourceEditor);
                    }
                }, insertIdx);

                tabPopupMenu.insert(new AbstractAction("Float All") {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        floatAllEditors();
                    }
                }, ++insertIdx);
            }
            if(resourceEditor instanceof ViewResourceEditor){
                tabPopupMenu.insert(
                    new BaseAction("Actions.CloseAndRevert", VectorIcons.get("close-revert")) {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            close(resourceEditor.getResourcePath(), false);
                        }
                    },
                    ++insertIdx
                );
            }

        }
        return tabPopupMenu;
    }

    /**
     * Adds the editor to the floating frame before removing its tab; index is -1 when it has no
     * tab, and then nothing is removed. Listeners are told the editor is selected so frames track
     * it in its new window.
     */
    private void floatEditor(ResourceEditor<?> editor) {
        floatingTabFrame.addEditor(editor);
        int index = indexOfComponent(editor);
        if (index >= 0) {
            removeTabAt(index);
        }
        floatingTabFrame.open();
        floatingTabFrame.selectEditor(editor);

        for (TabbedWorkspaceListener listener : listeners) {
            listener.editorSelected(editor);
        }
    }

    /**
     * Collects first and floats afterward because floatEditor removes tabs, which shifts indexes.
     * With tabs [root, scriptA, scriptB], removing index 1 inside the loop would move scriptB to
     * index 1 while i advances to 2, skipping it.
     */
    private void floatAllEditors() {
        List<ResourceEditor<?>> editorsToFloat = new ArrayList<>();
        for (int i = 0; i < getTabCount(); i++) {
            Component component = getComponentAt(i);
            if (component instanceof EventScriptTab || component instanceof StylesheetResourceEditor) {
                editorsToFloat.add((ResourceEditor<?>) component);
            }
        }
        for (ResourceEditor<?> editor : editorsToFloat) {
            floatEditor(editor);
        }
    }

    /**
     * A path whose editor is already floated is selected in the floating frame, which is brought
     * forward, instead of reopening it as a tab; listeners still get the selection event.
     */
    @Override
    public void open(ResourcePath path, Consumer<ResourceEditor> onNewResourceEditorConsumer) {
        ResourceEditor<?> editor = this.editors.get(path);
        if (editor != null && this.floatingTabFrame.getEditors().contains(editor)) {
            for (TabbedWorkspaceListener listener : this.listeners) {
                listener.editorSelected(editor);
            }
            this.floatingTabFrame.selectEditor(editor);
            this.floatingTabFrame.toFront();
        } else {
            super.open(path, onNewResourceEditorConsumer);
        }
    }

    /**
     * Closes the floating frame after the base disposal so floated editors do not keep a window
     * open.
     */
    @Override
    public void dispose() {
        super.dispose();
        floatingTabFrame.close();
    }

    public Engine getEngine() {
        return jxBrowserEngine;
    }

    /**
     * Exposes the single toolbar built in initToolbar for the Designer to host.
     */
    public List<CommandBar> getToolbars() {
        return Collections.singletonList(viewDesignerToolbar);
    }

    /**
     * Lays out the toolbar as preview toggle, zoom buttons, selection and pipe tool toggles, then
     * z-index buttons, separated into groups.
     */
    @SuppressWarnings("WeakerAccess")
    private void initToolbar() {

        viewDesignerToolbar = new DesignerToolbar(
            "com.garvozo.perspective",
            "perspective.Designer.Toolbar.Name"
        );
        viewDesignerToolbar.addToggleButton(previewAction);

        viewDesignerToolbar.addSeparator();

        for (Action action : viewWorkspaceActions.zoomActions) {
            viewDesignerToolbar.addButton(action);
        }

        viewDesignerToolbar.addSeparator();

        viewDesignerToolbar.addToggleButton(viewWorkspaceActions.selectionToolAction);
        viewDesignerToolbar.addToggleButton(viewWorkspaceActions.pipeDrawToolAction);
        viewDesignerToolbar.addToggleButton(viewWorkspaceActions.pipeMoveToolAction);

        viewDesignerToolbar.addSeparator();

        for (Action action : viewWorkspaceActions.zIndexActions) {
            viewDesignerToolbar.addButton(action);
        }

        viewDesignerToolbar.setVisible(true);

    }

    /**
     * Shared preview toggle. ItemEvent.SELECTED is 1, so a value of 1 means preview turned on.
     * Turning on affects only the selected view editor and disables undo actions; turning off
     * clears preview on every open view editor and refreshes undo actions. The icon switches
     * between preview and stop to match.
     */
    private final StateChangeAction previewAction = new StateChangeAction(
        "perspective.Designer.Toolbar.Preview",
        VectorIcons.get("preview")
    ) {

        @Override
        public void itemStateChanged(ItemEvent e) {
            final boolean isPreviewing = (1 == e.getStateChange());
            final ViewResourceEditor editor = getViewEditor();

            if (isPreviewing) {
                if (editor != null) {
                    editor.setPreview(true);
                    this.setIcon(VectorIcons.get("controls-stop"));
                    UndoManager.getInstance().disableActions();
                } else {
                    // Nothing is previewed here, but the palette below is still switched to
                    // preview mode.
                    log.warn("Resource editor was null, could not show preview.");
                }

            } else {
                editors.values().forEach(ed -> {
                    if (ed instanceof ViewResourceEditor vre) {
                        vre.setPreview(false);
                    }
                });

                this.setIcon(VectorIcons.get("preview"));
                UndoManager.getInstance().updateActions();
            }

            paletteFrame.setPreview(isPreviewing);

            //  Update actions, if this is called before fields are instantiated, we'll get an NPE
            if (viewWorkspaceActions != null) {
                viewWorkspaceActions.updateEnabled();
            }
        }
    };

    /**
     * Shows the toolbar and registers the zoom indicator in the status bar; also marks the
     * workspace as activated so later saves commit the root config.
     */
    public void onActivation() {
        everActivated = true;
        if (viewDesignerToolbar != null) {
            viewDesignerToolbar.setVisible(true);
        }

        if (zoomIndicator != null) {
            getContext().getStatusBar().addDisplay(zoomIndicator);
        }
    }

    /**
     * Reverses onActivation's toolbar and status bar changes; everActivated is left set.
     */
    public void onDeactivation() {
        if (viewDesignerToolbar != null) {
            viewDesignerToolbar.setVisible(false);
        }

        if (zoomIndicator != null) {
            getContext().getStatusBar().removeDisplay(zoomIndicator);
        }
    }

    /**
     * Tab UI that, for bottom-placed tabs, moves the label rectangle down 2 pixels when the tab is
     * selected and 1 otherwise before normal layout, and paints no focus indicator.
     */
    public static class TabbedPaneUI extends SyntheticaJideTabbedPaneUI {
        private static int LINE_HEIGHT = 2;

        @Override
        protected void layoutLabel(int tabPlacement, FontMetrics metrics, int tabIndex, String title, Icon icon,
                                   Rectangle tabRect, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
            if (tabPlacement == JTabbedPane.BOTTOM) {
                tabRect.y += isSelected ? LINE_HEIGHT : 1;
            }
            super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected);
        }

        @Override
        protected void paintFocusIndicator(Graphics graphics, int tabPlacement, Rectangle[] rectangles, int tabIndex,
                                           Rectangle iconRect, Rectangle textRect, boolean isSelected) {
            // The focus indicator is intentionally not painted.
        }
    }

    @Override
    public DelegatingEditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    /**
     * Action which opens the browser dev tools for the selected session props or view editor.
     */
    private class LaunchExternalDebuggerAction extends BaseAction {
        LaunchExternalDebuggerAction() {
            super(
                "perspective.Actions.Launch.Debugger",
                new ImageIcon(DesignerHook.class.getClassLoader().getResource("images/bug.png"))
            );
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (ViewWorkspace.this.getSelectedBridgeAdapter() != null) {
                DesignAdapter adapter = ViewWorkspace.this.getSelectedBridgeAdapter();
                if (adapter instanceof SessionPropsAdapter) {
                    ((SessionPropsAdapter) adapter).getBridge().getBrowser().devTools().show();
                } else if (getViewEditor() != null) {
                    ViewResourceEditor editor = getViewEditor();
                    editor.getBrowserPane().getBrowser().devTools().show();
                } else {
                    log.debug("Can not launch perspective debugger, bridge adapter not present.");
                }
            }
        }
    }

    /**
     * Shuts down the root config and closes all open editors.
     */
    public void shutdown() {
        if (rootConfig != null) {
            rootConfig.shutdown();
        }
        getEditors().forEach(e -> close(e.getResourcePath()));
    }

    @SuppressWarnings("SuspiciousMethodCalls")
    @Override
    public void close(ResourcePath path) {
        ResourceEditor<?> ed = editors.get(path);

        ed.dispose();
        super.close(path);
    }

    @Override
    public void locate(Location location) {
        if (location.getResourceType().equals(SystemEventsConfig.RESOURCE_TYPE)) {
            String project = location.resourceId().getResourceCollectionName();
            String function = location.get("function");
            String script = location.get("script");

            //@formatter:off
            ResourcePath path = switch (function) {
                case "onStartup" -> SystemEventsConfig.STARTUP_RESOURCE_TYPE.rootPath();
                case "onPageStartup" -> SystemEventsConfig.PageStartupScript.RESOURCE_TYPE.rootPath();
                case "onShutdown" -> SystemEventsConfig.SHUTDOWN_RESOURCE_TYPE.rootPath();
                case "onAuthChallengeCompleted" -> SystemEventsConfig.AuthChallengeScript.RESOURCE_TYPE.rootPath();
                case "onBarcodeDataReceived" -> SystemEventsConfig.BarcodeScript.RESOURCE_TYPE.rootPath();
                case "onBluetoothReceived" -> SystemEventsConfig.BluetoothScript.RESOURCE_TYPE.rootPath();
                case "onNdefDataReceived" -> SystemEventsConfig.NfcScanScript.RESOURCE_TYPE.rootPath();
                case "onAccelerometerDataReceived" -> SystemEventsConfig.AccelerometerScript.RESOURCE_TYPE.rootPath();
                case "keyHandlers" -> SystemEventsConfig.KeyEventScript.RESOURCE_TYPE.childPath(script);
                case "message-handler" -> SystemEventsConfig.MESSAGE_RESOURCE_TYPE.childPath(script);
                case null -> location.resourceId().getResourcePath();
                default -> null;
            };
            //@formatter:on

            if (path != null) {
                // Opens and migrates the session event scripts before locating, then rebuilds the
                // location from the project name and the mapped path.
                showSystemEventScripts();
                super.locate(new Location(TagReferenceLocation.builder(new ResourceId(project, path)).build()));
            }
        } else if (PerspectiveGatewayEventsConfig.RESOURCE_TYPE.equals(
            location.getResourceType())) {
            PerspectiveGatewayEventScriptNode scriptNode =
                DesignerHook.get(context).getGatewayEventScriptNode();
            if (scriptNode != null) {
                scriptNode.expandAndSelect();
            }
        } else {
            super.locate(location);
        }
    }

    /**
     * Wrapper whose instances are all equal with one shared hash code, so any equality-based
     * deduplication treats a newer style update as the same task as one still pending. run hands
     * the wrapped work to a workspace executor.
     */
    private final class UpdateStyleRunnable implements Runnable {
        private final Runnable wrapped;

        private UpdateStyleRunnable(Runnable wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof UpdateStyleRunnable;
        }

        @Override
        public int hashCode() {
            return -1;
        }

        @Override
        public void run() {
            // When no view editor is open no executor is found and the update is dropped.
            Optional.ofNullable(findWorkspaceExecutor()).ifPresent(ex -> ex.execute(wrapped));
        }

        /**
         * Returns the executor of the first open view editor whose workspace and executor are both
         * non-null.
         */
        @Nullable
        @SuppressWarnings("UnnecessaryFinalOnLocalVariableOrParameter")
        private Executor findWorkspaceExecutor() {
            for (ResourceEditor editor : getEditors()) {
                if (editor instanceof ViewResourceEditor vre) {
                    ViewWorkspace workspace = vre.getWorkspace();
                    if (workspace != null) {
                        ScheduledExecutorService exec = workspace.getExecutor();
                        if (exec != null) {
                            return exec;
                        }
                    }
                }
            }

            return null;
        }
    }

    /**
     * Pushes new styles to every open view editor's bridge through a coalesced, deduplicated task,
     * so bursts of updates collapse; non-view editors are skipped by catching the failed cast.
     */
    public void stylesUpdated(String styles) {

        Runnable droppable = new UpdateStyleRunnable(() -> {
            getEditors().forEach(editor -> {
                try {
                    ((ViewResourceEditor) editor).getBridge().stylesUpdated(styles);
                } catch (ClassCastException ignored) {
                    // Some editors of the same workspace are not view editors, so some casts will not succeed.
                    // This is fairly easy & safe, so we just do this and skip any ClassCasts that may occur.
                }
            });
        });

        EDTUtil.coalescingInvokeLater(droppable, 250);
    }

    /**
     * Asks every open view editor's bridge to reload symbol styles on the Swing event thread,
     * without coalescing; non-view editors are skipped by catching the failed cast.
     */
    public void symbolStylesUpdated() {
        SwingUtilities.invokeLater(() -> {
            getEditors().forEach(editor -> {
                try {
                    ((ViewResourceEditor) editor).getBridge().reloadSymbolStyles();
                } catch (ClassCastException ignored) {
                    // Some editors of the same workspace are not view editors, so some casts will not succeed.
                    // This is fairly easy & safe, so we just do this and skip any ClassCasts that may occur.
                }
            });
        });
    }

    /**
     * Swaps the indicator shown in the status bar: the old one is removed first, and passing null
     * leaves none shown.
     */
    public void setZoomIndicator(ZoomIndicator zoomIndicator) {
        if (this.zoomIndicator != null) {
            getContext().getStatusBar().removeDisplay(this.zoomIndicator);
        }

        this.zoomIndicator = zoomIndicator;

        if (this.zoomIndicator != null) {
            getContext().getStatusBar().addDisplay(this.zoomIndicator);
        }
    }

    /**
     * Returns the gateway URL for the design page.
     * @return the gateway url for the design page
     */
    public static String getDesignUrl() {
        String gatewayAddress = GatewayConnectionManager.getInstance().getGatewayAddress().toString();
        return gatewayAddress + "/data/perspective/design";
    }

    /**
     * Same gateway address as getDesignUrl with the drawing editor subpath added.
     */
    public static String getDrawingEditorUrl(){
        String gatewayAddress = GatewayConnectionManager.getInstance().getGatewayAddress().toString();
        return gatewayAddress + "/data/perspective/design/drawing-editor";
    }

    public PaletteFrame getPaletteFrame() {
        return paletteFrame;
    }

    /**
     * Only stores the descriptor for later reads through getLastContainerType; nothing in this
     * class reacts to it.
     */
    public void setLastContainerType(ComponentDescriptor lastContainerType) {
        this.lastContainerType = lastContainerType;
    }

    public ComponentDescriptor getLastContainerType() {
        return lastContainerType;
    }

    public DrawingEditorFrame.DrawingEditorFrameManager getDrawingEditorFrameManager() {
        return this.drawingEditorFrameManager;
    }
}
