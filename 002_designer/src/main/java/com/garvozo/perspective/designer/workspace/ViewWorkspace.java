/*
 * Hosts Perspective views, stylesheets and gateway event scripts in the Designer as tabs. It
 * builds the matching resource editor for each opened resource, keeps a settings tab at index 0,
 * and owns the property editor and palette frames, the toolbar and the merged menus. It also owns
 * the preview toggle and at most one web debug frame. When the selected tab's design adapter
 * changes, registered listeners are told. Parts that need a browser (menus, drop targets, the
 * workspace listener, editable views) exist only when the JxBrowser engine passed in is non-null.
 * A project save must call notifyProjectSaveStart and later notifyProjectSaveDone.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.action.StateChangeAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.gui.DesignerToolbar;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.ZoomIndicator;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.ignition.designer.model.menu.JMenuMerge;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.icon.NavTreeIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceDescriptor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.StylesheetConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.drawingeditor.DrawingEditorFrame;
import com.garvozo.perspective.designer.workspace.scriptseditor.PerspectiveGatewayEventScriptType;
import com.garvozo.perspective.designer.workspace.design.ViewDropTargets;
import com.garvozo.perspective.designer.workspace.design.WebDebugFrame;
import com.garvozo.perspective.designer.workspace.frames.NewViewDialog;
import com.garvozo.perspective.designer.workspace.nav.ViewFolderNode;
import com.garvozo.perspective.designer.workspace.pageconfig.SessionPropsAdapter;
import com.garvozo.perspective.designer.workspace.pageconfig.WorkspaceRootConfig;
import com.garvozo.perspective.designer.workspace.palette.PaletteFrame;
import com.garvozo.perspective.designer.workspace.propertyeditor.PropertyEditorFrame;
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
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ViewWorkspace extends TabbedResourceWorkspace {
    public static final String WORKSPACE_KEY = "perspective-workspace";

    public static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    private static final LoggerEx log = LoggerEx.newBuilder().build("Perspective", ViewWorkspace.class.getSimpleName());

    /**
     * May be null. When it is, getMenu and getViewDropTargets return null, and views open in
     * FallbackReadOnlyEditor instead of ViewResourceEditor.
     */
    private final Engine jxBrowserEngine;
    private final WorkspaceRootConfig rootConfig;
    /**
     * Built in initToolbar and returned as the only entry of getToolbars. It is shown on
     * activation and hidden on deactivation.
     */
    DesignerToolbar viewDesignerToolbar;
    /**
     * Holds at most one frame. launchDebugFrame sets it only when it is null, and removeDebugPanel
     * clears it once the frame reports closed.
     */
    private WebDebugFrame debugFrame;
    /**
     * Called with the new adapter only when the selected tab's adapter changes identity. The
     * adapter may be null.
     */
    private final List<Consumer<DesignAdapter>> onAdapterChangedListeners = new ArrayList<>();
    /**
     * Run in insertion order at the start of notifyProjectSaveStart, before any editor or root
     * config is committed.
     */
    private final List<Runnable> onBeforeSave = new ArrayList<>();

    public final ViewWorkspaceActions viewWorkspaceActions;

    private MenuBarMerge menu;
    private final PaletteFrame paletteFrame = new PaletteFrame(this);
    private final PropertyEditorFrame propertyEditor;

    private final DelegatingEditActionHandler editActionHandler =
        new DelegatingEditActionHandler(null);

    public enum JxBrowserPlatform {
        WINDOWS, MAC, LINUX, UNKNOWN
    }

    /**
     * Title given to the debug frame when the debugged adapter is the session props adapter rather
     * than a view editor.
     */
    private static final String sessionPropDebugResourceName = "Session Props";

    /**
     * True from notifyProjectSaveStart until notifyProjectSaveDone. Nothing here resets it in
     * between.
     */
    private boolean saving = false;
    /**
     * Set by the first onActivation and never cleared. It gates committing the root config during
     * a save.
     */
    private boolean everActivated = false;


    @Nullable
    ComponentDesignDelegate.DeepSelectToolbar deepSelectToolbar;
    /**
     * Swapped through setZoomIndicator. It sits in the status bar while the workspace is active.
     */
    ZoomIndicator zoomIndicator;
    private ViewDropTargets viewDropTargets;
    /**
     * Static, so one lazily computed value is shared by every instance.
     */
    private static JxBrowserPlatform jxbPlatform;
    private final DrawingEditorFrame.DrawingEditorFrameManager drawingEditorFrameManager =
        new DrawingEditorFrame.DrawingEditorFrameManager();

    /**
     * Placed in the project menu. It opens the session event dialog of the DesignerHook tied to
     * this context.
     */
    private final Action sessionEventsScriptAction = new BaseAction("perspective.SessionEvents",
        IconUtil.getRootIconScaled("nav/event-scripts-client.png", 16)
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            DesignerHook.get(context).getSessionEventDialog().open();
        }
    };

    /**
     * Order matters here. The actions must exist before initToolbar reads their zoom, tool and
     * z-index lists. previewAction and bridgeAdapterChangeListener are field initializers, so they
     * are already set when the body runs.
     */
    public ViewWorkspace(DesignerContext context, Engine jxBrowserEngine) {
        super(context, createResourceDescriptor());

        this.jxBrowserEngine = jxBrowserEngine;
        this.rootConfig = new WorkspaceRootConfig(this);
        rootConfig.init();
        viewWorkspaceActions = new ViewWorkspaceActions(this);

        initToolbar();

        Insets insets = getTabInsets();
        // Adds 2 pixels above every tab label and keeps the other insets.
        setTabInsets(new Insets(insets.top + 2, insets.left, insets.bottom, insets.right));

        // Added before any editor tab, so the settings page sits at index 0.
        // notifyProjectSaveStart relies on that when it checks getSelectedIndex.
        addTab("", PropertyEditorFrame.SETTINGS_ICON, rootConfig);
        setTabClosableAt(0, false); // configuration tab is 0 and may not be closed

        if (jxBrowserEngine != null) {
            menu = initMenuBarMerge();

            // notify adapter change listeners when the selected tab changes
            getModel().addChangeListener(bridgeAdapterChangeListener);
            // The same listener is registered on the model and on the pane, so one selection
            // change can arrive twice. The identity check inside the listener keeps listeners from
            // being told twice.
            addChangeListener(bridgeAdapterChangeListener);

            viewDropTargets = new ViewDropTargets(context);

            addTabbedWorkspaceListener(new PerspectiveWorkspaceListener(this));
        }
        else {
            log.warn("Browser engine null, could not create Perspective View workspace.");
        }

        // Assigned after the tabs and listeners are set up. Anything that runs earlier in the
        // constructor sees it as null.
        propertyEditor = new PropertyEditorFrame(this);

        // Runs once every part exists, so the enabled states match the initial, non-previewing
        // state.
        viewWorkspaceActions.updateEnabled();
        // The manager is started with the engine even when it is null.
        this.drawingEditorFrameManager.startup(context,jxBrowserEngine);
    }

    @Nonnull
    public JxBrowserPlatform getJxbPlatform() {
        // Computed on the first call and then reused for the process.
        if (jxbPlatform == null) {
            jxbPlatform = currentPlatform();
        }

        return jxbPlatform;
    }

    public boolean isPreviewing() {
        // The preview state is the selected state of previewAction. The actual switching happens
        // in its itemStateChanged.
        return previewAction.isSelected();
    }

    public void setPreviewing(boolean preview) {
        previewAction.setSelected(preview);
    }

    @Nonnull
    private static JxBrowserPlatform currentPlatform() {
        JxBrowserPlatform platform = JxBrowserPlatform.UNKNOWN;

        // The checks run in order: Windows (64-bit or any), then Linux, then Mac. Anything else
        // stays UNKNOWN.
        if (Environment.isWindows64() || Environment.isWindows()) {
            platform = JxBrowserPlatform.WINDOWS;
        } else if (Environment.isLinux()) {
            platform = JxBrowserPlatform.LINUX;
        } else if (Environment.isMac()) {
            platform = JxBrowserPlatform.MAC;
        }

        return platform;
    }

    @Override
    protected Optional<JComponent> createWorkspaceHomeTab() {
        // The home tab is the same root config component that fills the fixed settings tab.
        return Optional.of(rootConfig);
    }

    public void open(String viewPath) {
        // Builds a resource path of the view resource type with the given sub-path, then opens it
        // through the inherited resource-path overload.
        open(ViewConfig.RESOURCE_TYPE.subPath(viewPath));
    }

    private final ChangeListener bridgeAdapterChangeListener = new ChangeListener() {
        // Remembers the last adapter reported, compared by reference, so duplicate change events
        // cause no extra callbacks.
        private DesignAdapter previousSelection = null;

        @Override
        public void stateChanged(ChangeEvent e) {
            DesignAdapter adapter = getSelectedBridgeAdapter();
            if (adapter != previousSelection) {
                previousSelection = adapter;
                // The value passed is null when the selected tab is neither a view editor nor the
                // root config.
                onAdapterChangedListeners.forEach(l -> l.accept(adapter));
            }
        }
    };

    public void addDesignAdapterChangeListener(Consumer<DesignAdapter> listener) {
        // Duplicates are allowed. A listener added twice is called twice per change.
        onAdapterChangedListeners.add(listener);
    }

    public void removeBridgeAdapterChangeListener(Consumer<DesignAdapter> listener) {
        // ArrayList.remove drops only the first matching entry.
        onAdapterChangedListeners.remove(listener);
    }

    public ViewDropTargets getViewDropTargets() {
        // Null when the workspace was built without a browser engine.
        return viewDropTargets;
    }

    @Nonnull
    private static ResourceDescriptor createResourceDescriptor() {
        // The icons come from this class's resources. The root folder label is looked up in the
        // i18n bundle.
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

    Optional<WebDebugFrame> debugFrame() {
        // Empty while no debug frame is open, or once removeDebugPanel has cleared it.
        return Optional.ofNullable(debugFrame);
    }

    private MenuBarMerge initMenuBarMerge() {
        // Each JMenuMerge is named after a Designer menu, so its actions merge into that menu
        // rather than creating a new one.
        JMenuMerge componentMenu = new JMenuMerge("component", "perspective.Menu.Component");
        componentMenu.add(viewWorkspaceActions.configureEvents);
        componentMenu.add(viewWorkspaceActions.configureScripts);

        JMenuMerge toolsMenu = new JMenuMerge("tools");
        JMenuMerge launchMenu = new JMenuMerge("launch", "perspective.Actions.Launch.SubMenuName");
        launchMenu.add(new LaunchPerspectiveSessionAction(context, "perspective.Actions.Launch"));
        toolsMenu.add(40000, launchMenu);

        // Added after launchMenu went into toolsMenu. Because it is the same object, these entries
        // still appear in that submenu.
        launchMenu.add(new LaunchExternalDebuggerAction());
        launchMenu.add(new CopyDebuggerUrlToClipboardAction());

        JMenuMerge projectMenu = new JMenuMerge("project");
        projectMenu.add(500, sessionEventsScriptAction);
        // The same previewAction backs the toolbar toggle added in initToolbar.
        projectMenu.addCheckBox(previewAction);

        JMenuMerge editMenu = new JMenuMerge("edit");
        editMenu.add(-300, viewWorkspaceActions.duplicate);

        MenuBarMerge menu = new MenuBarMerge("perspective");
        menu.add(-2147483647, editMenu);
        menu.add(componentMenu);
        menu.add(2147483547, toolsMenu);
        menu.add(-2147483645, projectMenu);

        return menu;
    }

    @Override
    protected MutableNavTreeNode getNavTreeNodeParent() {
        // Nav tree nodes of this workspace hang under the node supplied by the module's
        // DesignerHook.
        return DesignerHook.get(context).getNavNode();
    }

    public MenuBarMerge getMenu() {
        // Null when the engine was null at construction.
        return menu;
    }

    public void addOnBeforeSaveListener(Runnable r) {
        onBeforeSave.add(r);
    }

    public void removeOnBeforeSaveListener(Runnable r) {
        onBeforeSave.remove(r);
    }

    /**
     * The sequence is: set the saving flag, run the before-save callbacks, commit workspace
     * settings, then commit every open editor through commitAll.
     */
    public void notifyProjectSaveStart() {
        saving = true;
        onBeforeSave.forEach(Runnable::run);

        // The root config is committed only once the workspace has been shown at least once.
        if (everActivated && rootConfig != null) {
            // An edit still pending in the property editor is committed only while the settings
            // tab is selected, so it reaches the root config before that config commits.
            if (getSelectedIndex() == 0) {
                propertyEditor.commitEdit();
            }
            rootConfig.commit();
        }

        commitAll();
    }

    public void notifyProjectSaveDone() {
        // The flag stays true until this is called. Callers must pair it with every
        // notifyProjectSaveStart.
        saving = false;
    }

    public boolean isSaving() {
        return saving;
    }

    @Override
    public String getKey() {
        return WORKSPACE_KEY;
    }

    @Nullable
    public ViewResourceEditor getViewEditor() {
        // Returns null for the settings tab, stylesheet editors, script editors and the read-only
        // fallback.
        ResourceEditor selectedEditor = getSelectedEditor();
        if (selectedEditor instanceof ViewResourceEditor) {
            return (ViewResourceEditor) selectedEditor;
        }
        return null;
    }

    @Override
    protected ResourceEditor newResourceEditor(ResourcePath resourcePath) {
        // The checks run in order: a gateway event script type registered for the resource type,
        // then stylesheets, then views. The resource path is converted to the resourcecollection
        // form for the script editor.
        PerspectiveGatewayEventScriptType scriptType = PerspectiveGatewayEventScriptType.BY_RESOURCE_TYPE.get(resourcePath.getResourceType());
        if (scriptType != null) {
            return scriptType.createEditor(this, com.garvozo.ignition.common.resourcecollection.ResourcePath.of(resourcePath));
        }
        if (StylesheetConfig.RESOURCE_TYPE.equals(resourcePath.getResourceType())) {
            return new StylesheetResourceEditor(this);
        }
        // Without an engine a view can only be shown read-only.
        if (jxBrowserEngine != null) {
            return new ViewResourceEditor(this, resourcePath);
        } else {
            return new FallbackReadOnlyEditor(this, resourcePath);
        }
    }

    @Nullable
    public DesignAdapter getSelectedBridgeAdapter() {
        // Looks at the selected tab component. Only view editors and the root config supply an
        // adapter, and any other tab yields null.
        Component selectedComponent = getSelectedComponent();
        if (selectedComponent instanceof ViewResourceEditor) {
            return ((ViewResourceEditor) selectedComponent).getAdapter();
        } else if (selectedComponent instanceof WorkspaceRootConfig) {
            return ((WorkspaceRootConfig) selectedComponent).getAdapter();
        }
        return null;
    }

    public PropertyEditorFrame getPropertyEditor() {
        return propertyEditor;
    }

    @Override
    public Collection<ResourceWorkspaceFrame> getFrames() {
        // A fixed list: the property editor first, then the palette.
        return Arrays.asList(propertyEditor, paletteFrame);
    }

    @Override
    protected AbstractNavTreeNode createRootNavTreeNode() {
        return new ViewFolderNode(context, this);
    }

    @Override
    public void addNewResourceActions(ResourceFolderNode folder, JPopupMenu menu) {
        // The supplier only returns the folder the popup was opened on, and the dialog is built
        // only when the action runs.
        menu.add(new NewViewAction(this, () -> folder));
    }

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
            // The dialog opens only when an engine exists and has not been closed. Otherwise the
            // browser-failure message from DesignerHook is shown.
            if (workspace.jxBrowserEngine != null && !workspace.jxBrowserEngine.isClosed()) {
                new NewViewDialog(workspace, folder.get()).open();
            } else {
                ErrorUtil.showError(DesignerHook.getBrowserFailedMessage());
            }
        }
    }

    @Override
    protected JPopupMenu getTabPopupMenu(@Nullable ResourceEditor resourceEditor) {
        // The superclass may return null. In that case no entry is added and null is returned.
        JPopupMenu tabPopupMenu = super.getTabPopupMenu(resourceEditor);

        // menu addition to allow closing without saving
        if (tabPopupMenu != null && resourceEditor instanceof ViewResourceEditor) {
            // Inserted at position 0 so it tops the tab menu. The false argument is what makes the
            // close skip saving.
            tabPopupMenu.insert(new BaseAction(
                "Actions.CloseAndRevert", VectorIcons.get("close-revert")) {
                public void actionPerformed(ActionEvent e) {
                    close(resourceEditor.getResourcePath(), false);
                }
            }, 0);
        }

        return tabPopupMenu;
    }

    public Engine getEngine() {
        return jxBrowserEngine;
    }

    @Override
    public List<CommandBar> getToolbars() {
        return Collections.singletonList(viewDesignerToolbar);
    }

    private void initToolbar() {
        // The groups, separated from each other, are: the preview toggle, the zoom buttons, the
        // selection and pipe tool toggles, and the z-index buttons.
        viewDesignerToolbar = new DesignerToolbar("com.garvozo.perspective",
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
     * Turning preview on affects only the current view editor. It swaps the icon to a stop icon
     * and disables undo and redo actions. Turning it off clears preview on every open view editor,
     * since the selected tab may have changed while previewing. The palette follows the new state
     * in both cases.
     */
    private final StateChangeAction previewAction = new StateChangeAction(
            "perspective.Designer.Toolbar.Preview", VectorIcons.get("preview")) {
            public void itemStateChanged(ItemEvent e) {
                boolean isPreviewing = ItemEvent.SELECTED == e.getStateChange();

                ViewResourceEditor editor = getViewEditor();

                if (isPreviewing) {
                    if (editor != null) {
                        editor.setPreview(true);

                        setIcon(VectorIcons.get("controls-stop"));

                        UndoManager.getInstance().disableActions();
                    } else {
                        log.warn("Resource editor was null, could not show preview.");
                    }
                } else {
                    editors.values().forEach(ed -> {
                        if (ed instanceof ViewResourceEditor) {
                            ((ViewResourceEditor) ed).setPreview(false);
                        }
                    });

                    setIcon(VectorIcons.get("preview"));
                    UndoManager.getInstance().updateActions();
                }

                paletteFrame.setPreview(isPreviewing);

                // This is a field initializer, so it can run before the constructor assigns the
                // actions. The check skips the update in that window.
                if (viewWorkspaceActions != null) {
                    viewWorkspaceActions.updateEnabled();
                }
            }
        };

    @Override
    public void onActivation() {
        everActivated = true;
        if (viewDesignerToolbar != null) {
            viewDesignerToolbar.setVisible(true);
        }

        if (zoomIndicator != null) {
            // Adds the indicator already set, which setZoomIndicator may have replaced while the
            // workspace was inactive.
            getContext().getStatusBar().addDisplay(zoomIndicator);
        }
    }

    @Override
    public void onDeactivation() {
        if (viewDesignerToolbar != null) {
            viewDesignerToolbar.setVisible(false);
        }

        if (zoomIndicator != null) {
            // Mirrors onActivation so the toolbar and zoom display leave with the workspace.
            getContext().getStatusBar().removeDisplay(zoomIndicator);
        }
    }


    /**
     * For tabs at the bottom, the label moves down by LINE_HEIGHT when selected and by 1
     * otherwise, before the superclass lays it out. Focus indicator painting is suppressed.
     */
    public static class TabbedPaneUI extends SyntheticaJideTabbedPaneUI {

        private static int LINE_HEIGHT = 2;

        @Override
        protected void layoutLabel(
            int tabPlacement,
            FontMetrics metrics,
            int tabIndex,
            String title,
            Icon icon,
            Rectangle tabRect,
            Rectangle iconRect,
            Rectangle textRect,
            boolean isSelected
        ) {
            if (tabPlacement == BOTTOM) {
                tabRect.y += isSelected ? LINE_HEIGHT : 1;
            }

            super.layoutLabel(tabPlacement, metrics, tabIndex, title, icon, tabRect, iconRect, textRect, isSelected);
        }


        protected void paintFocusIndicator(Graphics graphics, int tabPlacement,
                                           Rectangle[] rects, int tabIndex,
                                           Rectangle iconRect, Rectangle textRect, boolean isSelected) {
            // no-op, otherwise the focus border appears
        }
    }

    /**
     * Creates a debug frame for the given url, unless this workspace already has an open debug frame.
     *
     * @param url  the dev tools url
     * @param title the name of the resource being debugged
     */
    private void launchDebugFrame(@Nonnull String url, @Nonnull String title) {
        // While a frame is open, later calls do nothing, including calls with a different url. The
        // debugger action changes the url of an existing frame through setDebugUrl instead.
        if (debugFrame == null) {
            // removeDebugPanel is passed as the callback so the field is cleared once the frame
            // closes.
            debugFrame = new WebDebugFrame(getContext().getFrame(), jxBrowserEngine, url, title, this::removeDebugPanel);
        }
    }

    private void removeDebugPanel() {
        // The field is cleared only if the frame reports closed, so a callback fired early leaves
        // it in place.
        if (debugFrame != null && debugFrame.isClosed()) {
            debugFrame = null;
        }
    }

    @Override
    public DelegatingEditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    /**
     * The debug target depends on the selected adapter. The session props adapter uses its bridge
     * browser's remote debugging url. Otherwise the view editor's debug url is used, with the
     * view's folder path as the title.
     */
    private class LaunchExternalDebuggerAction extends BaseAction {

        LaunchExternalDebuggerAction() {
            super("perspective.Actions.Launch.Debugger", new ImageIcon(DesignerHook.class.getClassLoader().getResource("images/bug.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Does nothing when the selected tab has no adapter, such as a stylesheet editor.
            if (getSelectedBridgeAdapter() != null) {

                DesignAdapter adapter = getSelectedBridgeAdapter();
                if (adapter instanceof SessionPropsAdapter) {
                    ((SessionPropsAdapter) adapter).getBridge().getBrowser().devTools().remoteDebuggingUrl()
                        .ifPresentOrElse(
                            url -> launchDebugFrame(url, sessionPropDebugResourceName),
                            () -> {
                            log.warnf("Could not launch session props debug window, URL not found.");
                            });

                } else {
                    if (getViewEditor() != null) {
                        ViewResourceEditor editor = getViewEditor();

                        String debugUrl = editor.getDebugUrl();
                        // An empty url means the editor has none to offer, so the log warns
                        // instead.
                        if (debugUrl.length() > 0) {
                            // If our debug frame is still open, update the URL
                            debugFrame().ifPresentOrElse(debugFrame -> debugFrame.setDebugUrl(debugUrl, getViewEditor()
                                    .getResourcePath().getFolderPath()),
                                () -> {
                                    // Otherwise launch a new debug frame
                                    String path = editor.getResourcePath().getFolderPath();
                                    ((ViewWorkspace) getWorkspace()).launchDebugFrame(editor.getDebugUrl(), path);
                                });
                        } else {
                            log.warnf("Could not get debug url for view '%s'", getViewEditor().getResourcePath().getFolderPath());
                        }
                    } else {
                        log.debug("Can not launch perspective debugger, bridge adapter not present.");
                    }
                }

            }
        }
    }

    /**
     * Copies the selected view editor's debug url to the system clipboard so it can be opened in
     * an external browser.
     */
    private class CopyDebuggerUrlToClipboardAction extends BaseAction {
        CopyDebuggerUrlToClipboardAction() {
            super("perspective.Actions.Launch.CopyDebugUrl", new ImageIcon(DesignerHook.class.getClassLoader().getResource("images/copy-to-clipboard.png")));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // We'll just copy the url to the clipboard, you'll want to paste it into a browser
            if (getViewEditor() != null) {
                if (getViewEditor().getDebugUrl().length() > 0) {
                    StringSelection urlSelection = new StringSelection(getViewEditor().getDebugUrl());
                    // The StringSelection is passed as both the contents and the clipboard owner.
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(urlSelection, urlSelection);
                } else {
                    log.warnf("Could not get debug url for view '%s'", getViewEditor().getResourcePath().getFolderPath());
                }
            } else {
                log.debug("Cannot copy debug URL, view editor is not currently open");
            }
        }
    }

    public void shutdown() {
        // Shuts down the root config first, then closes each open editor through the one-argument
        // close.
        if (rootConfig != null) {
            rootConfig.shutdown();
        }

        getEditors().forEach(e -> close(e.getResourcePath()));
    }

    public void stylesUpdated(String styles) {
        // Runs later on the Swing event thread. Each editor is cast to ViewResourceEditor, and an
        // editor of another kind, such as a stylesheet editor, throws ClassCastException and is
        // skipped.
        SwingUtilities.invokeLater(() -> getEditors().forEach(editor -> {
            try {
                ((ViewResourceEditor) editor).getBridge().stylesUpdated(styles);
            } catch (ClassCastException e) {
                // in the paranoid case that it is possible to have non ViewResourceEditor open in this workspace
            }
        }));
    }

    public void setZoomIndicator(ZoomIndicator zoomIndicator) {
        // Removes the old indicator before storing the new one. Passing null just removes the
        // current display.
        if (this.zoomIndicator != null) {
            getContext().getStatusBar().removeDisplay(this.zoomIndicator);
        }

        this.zoomIndicator = zoomIndicator;

        if (this.zoomIndicator != null) {
            // Added to the status bar straight away, even if the workspace is not active at the
            // moment.
            getContext().getStatusBar().addDisplay(this.zoomIndicator);
        }
    }

    public static String getDesignUrl(DesignerContext context) {
        // Appends a fixed path to the gateway address. A gateway at <gateway> gives
        // <gateway>/data/perspective/design.
        String gatewayAddress = GatewayConnectionManager.getInstance().getGatewayAddress().toString();
        return gatewayAddress + "/data/perspective/design";
    }

    public static String getDrawingEditorUrl(){
        // The same construction as getDesignUrl with a drawing-editor sub-path, giving
        // <gateway>/data/perspective/design/drawing-editor.
        String gatewayAddress = GatewayConnectionManager.getInstance().getGatewayAddress().toString();
        return gatewayAddress + "/data/perspective/design/drawing-editor";
    }

    public PaletteFrame getPaletteFrame() {
        return paletteFrame;
    }

    public DrawingEditorFrame.DrawingEditorFrameManager getDrawingEditorFrameManager() {
        return this.drawingEditorFrameManager;
    }
}
