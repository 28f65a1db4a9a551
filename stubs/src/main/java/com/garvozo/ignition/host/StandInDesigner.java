// Stand-in for the host program's designer (not in the repository): opens its main frame over a project folder and runs a module's designer hook in it.
package com.garvozo.ignition.host;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.gateway.HttpURL;
import com.garvozo.ignition.common.gateway.messages.PushNotification;
import com.garvozo.ignition.common.licensing.LicenseState;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ProjectFolder;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.findreplace.SearchProvider;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.gui.StatusBar;
import com.garvozo.ignition.designer.model.AbstractDesignerModuleHook;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.SaveContext;
import com.garvozo.ignition.designer.model.menu.MenuBarMerge;
import com.garvozo.ignition.designer.navtree.ProjectBrowserRoot;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.navtree.model.FolderNode;
import com.garvozo.ignition.designer.navtree.model.MutableNavTreeNode;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.gateway.servlets.GWSession;
import com.google.common.eventbus.EventBus;
import com.google.gson.Gson;
import com.jidesoft.action.CommandBar;
import com.jidesoft.docking.event.DockableFrameListener;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.plaf.LookAndFeelFactory;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.nimbus.NimbusLookAndFeel;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's designer: starts the stand-in gateway over the same project folder in this JVM, connects the module's
 * RPC to the gateway hook's {@code getRPCHandler}, opens the main frame (project browser tree, workspace area, menus,
 * status bar) and runs the module's designer hook: {@code startup} with an unlicensed state, {@code shutdown} when the
 * frame closes. Double clicking a node opens it; {@code -Ddesigner.open=<resource path>} opens that resource at start.
 * <p>
 * Usage: {@code StandInDesigner <project folder>}; the hook classes come from {@code designer.hook} and {@code gateway.hook}.
 */
public class StandInDesigner implements DesignerContext {

    private static final Logger log = LoggerFactory.getLogger("StandInDesigner");

    private final StandInGateway gateway;
    private final DesignableProject project;
    private final AbstractDesignerModuleHook hook;
    private final JFrame frame;
    private final BrowserRoot root = new BrowserRoot();
    /** The tree's in-place edit of a node's text ends at the node. */
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root) {
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {
            ((AbstractNavTreeNode) path.getLastPathComponent()).textEdited(String.valueOf(newValue));
        }
    };
    /** A node that isEditable is edited in place (the Rename item, F2). */
    private final JTree tree = new JTree(treeModel) {
        @Override
        public boolean isPathEditable(TreePath path) {
            return ((AbstractNavTreeNode) path.getLastPathComponent()).isEditable();
        }
    };
    private final CardLayout cards = new CardLayout();
    private final JPanel workspaceArea = new JPanel(cards);
    private final JPanel toolbars = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
    private final JMenuBar menuBar = new JMenuBar();
    private final StatusPanel statusBar = new StatusPanel();
    private final Map<String, ResourceWorkspace> workspaces = new LinkedHashMap<>();
    private final Map<String, SearchProvider> searchProviders = new LinkedHashMap<>();
    private final List<Class<?>> propertyEditors = new ArrayList<>();
    private final EventBus eventBus = new EventBus();
    private final ExecutionManager executionManager = new ExecutionManager();
    private final CountDownLatch closed = new CountDownLatch(1);
    private ResourceWorkspace activeWorkspace;
    /** Set while a reload puts back the selection it cleared: no node hears that as a new selection. */
    private boolean restoringSelection;
    private Timer notificationPoll;
    private final Path projectDir;
    /** The resources as last read from or written to the project folder. */
    private final Map<ResourcePath, ProjectResource> saved;

    private StandInDesigner(Path projectDir, StandInGateway gateway, String hookClass) throws Exception {
        this.gateway = gateway;
        this.projectDir = projectDir;
        this.project = new DesignableProject(projectDir.getFileName().toString());
        ProjectFolder.read(projectDir).forEach(project::createResource);
        saved = new HashMap<>(project.getAllResources());
        this.hook = (AbstractDesignerModuleHook) Class.forName(hookClass).getConstructor().newInstance();

        frame = new JFrame("Designer - " + project.getName());
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        IgnitionDesigner.setFrame(frame);
        for (String name : new String[] {"file", "edit", "project", "tools"}) {
            JMenu menu = new JMenu(Character.toUpperCase(name.charAt(0)) + name.substring(1));
            menu.setName(name);
            menuBar.add(menu);
        }
        menuBar.getMenu(0).add(menuAction("Save", KeyStroke.getKeyStroke("ctrl S"), this::save));
        menuBar.getMenu(0).add(new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });
        menuBar.getMenu(1).add(menuAction("Undo", KeyStroke.getKeyStroke("ctrl Z"), UndoManager.getInstance()::undo));
        menuBar.getMenu(1).add(menuAction("Redo", KeyStroke.getKeyStroke("ctrl Y"), UndoManager.getInstance()::redo));
        menuBar.getMenu(1).add(menuAction("Find/Replace", KeyStroke.getKeyStroke("ctrl F"), () -> SearchReplaceDialog.open(
            frame, new ArrayList<>(searchProviders.values()), null, List.of())));
        menuBar.getMenu(2).add(menuAction("Properties", null,
            () -> new ProjectPropertiesDialog(this, propertyEditors).setVisible(true)));
        frame.setJMenuBar(menuBar);

        tree.setRootVisible(false);
        tree.setEditable(true);
        tree.setShowsRootHandles(true);
        tree.setCellRenderer(new BadgeTreeCellRenderer());
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.addTreeExpansionListener(new TreeExpansionListener() {
            @Override
            public void treeExpanded(TreeExpansionEvent event) {
                ((AbstractNavTreeNode) event.getPath().getLastPathComponent()).expand();
            }

            @Override
            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });
        tree.addTreeSelectionListener(e -> {
            if (restoringSelection) {
                return;
            }
            if (e.getNewLeadSelectionPath() != null && e.isAddedPath()) {
                AbstractNavTreeNode node = (AbstractNavTreeNode) e.getNewLeadSelectionPath().getLastPathComponent();
                activateWorkspaceOf(node);
                node.onSelected();
            }
            // each node above the selection hears which of its descendants are selected
            Map<AbstractNavTreeNode, List<TreePath>> selectedBelow = new LinkedHashMap<>();
            for (TreePath path : tree.getSelectionPaths() == null ? new TreePath[0] : tree.getSelectionPaths()) {
                for (TreePath above = path.getParentPath(); above != null; above = above.getParentPath()) {
                    selectedBelow.computeIfAbsent((AbstractNavTreeNode) above.getLastPathComponent(), n -> new ArrayList<>()).add(path);
                }
            }
            selectedBelow.forEach(AbstractNavTreeNode::onChildrenSelected);
        });
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                if (path == null) {
                    return;
                }
                AbstractNavTreeNode node = (AbstractNavTreeNode) path.getLastPathComponent();
                if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
                    if (!tree.isPathSelected(path)) {
                        tree.setSelectionPath(path);
                    }
                    List<AbstractNavTreeNode> selection = new ArrayList<>();
                    for (TreePath p : tree.getSelectionPaths()) {
                        selection.add((AbstractNavTreeNode) p.getLastPathComponent());
                    }
                    // shown once what the new selection sets off on the event queue (an editor's selection) has run
                    SwingUtilities.invokeLater(() -> node.showPopupMenu(tree, e.getX(), e.getY(), e.getModifiersEx(),
                        tree.getSelectionPaths(), selection));
                } else if (e.getClickCount() == 2) {
                    open(node);
                }
            }
        });

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), workspaceArea);
        split.setDividerLocation(300);
        frame.getContentPane().add(toolbars, BorderLayout.NORTH);
        frame.getContentPane().add(split, BorderLayout.CENTER);
        frame.getContentPane().add(statusBar, BorderLayout.SOUTH);
        frame.setSize(1280, 800);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                shutdown();
            }
        });

        project.addProjectResourceListener(new ProjectResourceListener() {
            @Override
            public void onAfterChanges() {
                SwingUtilities.invokeLater(StandInDesigner.this::reloadTree);
            }
        });
    }

    /**
     * Starts the gateway and the designer over the project folder and shows the frame; returns once the hook has
     * started. Call on any thread but the event thread.
     */
    public static StandInDesigner start(Path projectDir) throws Exception {
        Path dir = projectDir.toAbsolutePath().normalize();
        StandInGateway gateway = new StandInGateway(dir,
            System.getProperty("gateway.hook", "com.garvozo.perspective.gateway.GatewayHook"));
        int port = gateway.start(0);
        String projectName = dir.getFileName().toString();
        GWSession session = connect(gateway, port, projectName);

        StandInDesigner[] designer = new StandInDesigner[1];
        Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                // The host's look and feel is a Synth one (module code installs Synth UIs); Nimbus is the JDK's.
                UIManager.setLookAndFeel(new NimbusLookAndFeel());
                LookAndFeelFactory.installJideExtension();
                // The JIDE extension leaves the tabbed pane's highlight unset under Nimbus.
                UIManager.put("JideTabbedPane.highlight", new ColorUIResource(Color.WHITE));
                designer[0] = new StandInDesigner(dir, gateway,
                    System.getProperty("designer.hook", "com.garvozo.perspective.designer.DesignerHook"));
                designer[0].startHook();
                designer[0].pollNotifications(session);
            } catch (Exception e) {
                failure[0] = e;
                if (designer[0] != null) {
                    designer[0].frame.dispose();
                }
            }
        });
        if (failure[0] != null) {
            gateway.stop();
            throw failure[0];
        }
        return designer[0];
    }

    /**
     * Opens a designer session on the gateway and registers, for the module, a handler that hands each RPC call to
     * the gateway hook's {@code getRPCHandler} for that session, as the gateway's designer servlet does over HTTP.
     */
    private static GWSession connect(StandInGateway gateway, int port, String projectName) {
        GWSession session = new GWSession(UUID.randomUUID().toString(), Locale.getDefault());
        session.setAttribute("projectName", projectName);
        session.setAttribute("remoteHost", "127.0.0.1");
        session.setAttribute("remoteAddr", "127.0.0.1");
        DesignerConnectionServlet.signIn(session);
        gateway.getContext().getGatewaySessionManager().addSession(session);
        GatewayConnectionManager connection = GatewayConnectionManager.getInstance();
        connection.setGatewayAddress(new HttpURL("127.0.0.1", port, 0, false));
        connection.getGatewayInterface().setCookie(session.getId());

        Object sample = gateway.getHook().getRPCHandler(session, projectName);
        if (sample == null) {
            log.info("the gateway module has no RPC handler");
            return session;
        }
        Object handler = Proxy.newProxyInstance(sample.getClass().getClassLoader(),
            ClassUtils.getAllInterfaces(sample.getClass()).toArray(new Class<?>[0]),
            (self, method, args) -> {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? self == args[0] : method.invoke(sample, args);
                }
                Object target = gateway.getHook().getRPCHandler(session, projectName);
                try {
                    return RpcDelegate.call(new RpcDelegate.RpcRequest(gateway.getContext(), session),
                        () -> method.invoke(target, args));
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        connection.registerRpcHandler(StandInGateway.MODULE_ID, handler);
        log.info("designer session {} on project '{}': module RPC goes to {}.getRPCHandler",
            session.getId(), projectName, gateway.getHook().getClass().getName());
        return session;
    }

    /**
     * Picks up the notifications the gateway queued on the designer's session every half second, as the host's
     * designer does with its requests, and pushes each to the module's listeners on the event thread.
     */
    private void pollNotifications(GWSession session) {
        notificationPoll = new Timer(500, e -> session.takeNotifications().forEach(n -> GatewayConnectionManager.getInstance()
            .push(new PushNotification(n.moduleId, n.type, (Serializable) n.payload))));
        notificationPoll.start();
    }

    private void startHook() throws Exception {
        log.info("startup: calling {}.startup with an unlicensed state", hook.getClass().getName());
        hook.startup(this, LicenseState.unlicensed());
        MenuBarMerge menus = hook.getModuleMenu();
        if (menus != null) {
            menus.install(menuBar);
        }
        reloadTree();
        for (int row = 0; row < tree.getRowCount(); row++) {
            tree.expandRow(row);
        }
        if (!workspaces.isEmpty()) {
            activate(workspaces.values().iterator().next());
        }
        frame.setVisible(true);

        String open = System.getProperty("designer.open");
        if (open != null && !open.isEmpty()) {
            AbstractNavTreeNode node = findResourceNode(root, open);
            if (node == null) {
                log.warn("no resource node '{}' in the project tree", open);
            } else {
                try {
                    open(node);
                } catch (RuntimeException e) {
                    log.error("could not open '{}'", open, e);
                }
            }
        }
    }

    /** Opens a node as a double click does, showing the workspace it belongs to. */
    public void open(AbstractNavTreeNode node) {
        activateWorkspaceOf(node);
        TreePath path = node.getTreePath();
        tree.expandPath(path.getParentPath());
        tree.setSelectionPath(path);
        node.onDoubleClick();
    }

    /** The first resource node (depth first) whose path within its type is the given one. */
    public AbstractNavTreeNode findResourceNode(AbstractNavTreeNode from, String folderPath) {
        for (int i = 0; i < from.getChildCount(); i++) {
            AbstractNavTreeNode child = from.getChildAt(i);
            if (child instanceof AbstractResourceNavTreeNode && child.isLeaf()
                && ((AbstractResourceNavTreeNode) child).getResourcePath() != null
                && folderPath.equals(((AbstractResourceNavTreeNode) child).getResourcePath().getFolderPath())) {
                return child;
            }
            AbstractNavTreeNode found = findResourceNode(child, folderPath);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void activateWorkspaceOf(AbstractNavTreeNode node) {
        for (AbstractNavTreeNode n = node; n != null; n = n.getParent()) {
            String key = n.getWorkspaceName();
            if (key != null && workspaces.containsKey(key)) {
                activate(workspaces.get(key));
                return;
            }
        }
    }

    private void activate(ResourceWorkspace workspace) {
        if (workspace == activeWorkspace) {
            return;
        }
        if (activeWorkspace != null) {
            activeWorkspace.onDeactivation();
        }
        activeWorkspace = workspace;
        cards.show(workspaceArea, workspace.getKey());
        workspace.onActivation();
    }

    /** Brings the folder nodes in line with the project and tells the tree, keeping the nodes that were expanded open. */
    private void reloadTree() {
        TreePath[] selected = tree.getSelectionPaths();
        syncFolders(root);
        treeModel.reload();
        expandMarked(root);
        // the selected nodes that are still in the tree are selected again, unheard; a removed resource's node leaves its
        // nearest ancestor in the tree selected, and that one is heard
        if (selected != null) {
            restoringSelection = true;
            try {
                tree.setSelectionPaths(Arrays.stream(selected).filter(this::inTree).toArray(TreePath[]::new));
            } finally {
                restoringSelection = false;
            }
            tree.addSelectionPaths(Arrays.stream(selected)
                .filter(p -> p.getLastPathComponent() instanceof AbstractResourceNavTreeNode && !inTree(p))
                .map(this::nearestInTree).distinct().toArray(TreePath[]::new));
        }
    }

    private TreePath nearestInTree(TreePath path) {
        TreePath p = path;
        while (!inTree(p)) {
            p = p.getParentPath();
        }
        return p;
    }

    private boolean inTree(TreePath path) {
        for (TreePath p = path; p.getParentPath() != null; p = p.getParentPath()) {
            if (treeModel.getIndexOfChild(p.getParentPath().getLastPathComponent(), p.getLastPathComponent()) < 0) {
                return false;
            }
        }
        return true;
    }

    private void syncFolders(AbstractNavTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            AbstractNavTreeNode child = node.getChildAt(i);
            if (child instanceof FolderNode) {
                ((FolderNode) child).syncChildren();
            } else {
                syncFolders(child);
            }
        }
    }

    private void expandMarked(AbstractNavTreeNode node) {
        for (int i = 0; i < node.getChildCount(); i++) {
            AbstractNavTreeNode child = node.getChildAt(i);
            if (child.isExpanded()) {
                tree.expandPath(child.getTreePath());
                expandMarked(child);
            }
        }
    }

    /** A menu action with its key stroke. */
    private static Action menuAction(String name, KeyStroke key, Runnable run) {
        Action action = new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                run.run();
            }
        };
        action.putValue(Action.ACCELERATOR_KEY, key);
        return action;
    }

    /**
     * File > Save: between the hook's save notifications (the hook commits its open editors at the start), removes
     * from the project folder each resource read or saved before that is no longer in the project (deleted, or renamed
     * away; the deepest first), and writes each resource that is new or changed since the last read or save back to it.
     */
    public void save() {
        hook.notifyProjectSaveStart(new SaveContext());
        int written = 0;
        try {
            List<ResourcePath> gone = new ArrayList<>(saved.keySet());
            gone.removeAll(project.getAllResources().keySet());
            gone.sort(Comparator.comparing((ResourcePath p) -> p.getFolderPath().length()).reversed());
            for (ResourcePath path : gone) {
                ProjectFolder.remove(projectDir, saved.remove(path));
            }
            for (ProjectResource resource : project.getAllResources().values()) {
                if (resource != saved.get(resource.getResourcePath())) {
                    ProjectFolder.write(projectDir, resource);
                    saved.put(resource.getResourcePath(), resource);
                    written++;
                }
            }
            statusBar.setMessage("Saved " + written + " resource(s) and removed " + gone.size() + " in " + projectDir, true);
        } catch (IOException e) {
            log.error("save failed", e);
            statusBar.setMessage("Save failed: " + e.getMessage(), true);
        } finally {
            hook.notifyProjectSaveDone();
        }
        log.info("save: {} resource(s) written to {}", written, projectDir);
    }

    /** Closes the frame as the window's close button does: the hook shuts down, then the gateway. */
    public void close() {
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    }

    private void shutdown() {
        if (closed.getCount() == 0) {
            return;
        }
        try {
            log.info("shutdown: calling {}.shutdown", hook.getClass().getName());
            hook.shutdown();
            log.info("shutdown: {}.shutdown returned", hook.getClass().getName());
        } catch (RuntimeException e) {
            log.error("hook shutdown failed", e);
        }
        notificationPoll.stop();
        GatewayConnectionManager.getInstance().removePushNotificationListeners();
        frame.dispose();
        executionManager.shutdown();
        try {
            gateway.stop();
        } catch (Exception e) {
            log.error("gateway shutdown failed", e);
        }
        closed.countDown();
    }

    /** Waits until the frame has closed and everything has shut down. */
    public void awaitClosed() throws InterruptedException {
        closed.await();
    }

    /** Waits at most the given time for the frame to close; true when everything has shut down. */
    public boolean awaitClosed(long timeout, TimeUnit unit) throws InterruptedException {
        return closed.await(timeout, unit);
    }

    public AbstractDesignerModuleHook getHook() {
        return hook;
    }

    public JTree getTree() {
        return tree;
    }

    public ResourceWorkspace getActiveWorkspace() {
        return activeWorkspace;
    }

    public List<Class<?>> getPropertyEditors() {
        return propertyEditors;
    }

    // ---- DesignerContext ----

    @Override
    public DesignableProject getProject() {
        return project;
    }

    @Override
    public Frame getFrame() {
        return frame;
    }

    @Override
    public StatusBar getStatusBar() {
        return statusBar;
    }

    @Override
    public DockingManager getDockingManager() {
        // Each call gives a new docking manager whose two listener methods drop the listener they
        // are given, so no dockable frame event ever reaches a module; a JIDE
        // DefaultDockingManager instead keeps the listeners added to it and notifies them as its
        // frames change.
        return new DockingManager() {
            @Override
            public void addDockableFrameListener(DockableFrameListener l) {
            }

            @Override
            public void removeDockableFrameListener(DockableFrameListener l) {
            }
        };
    }

    @Override
    public ProjectBrowserRoot getProjectBrowserRoot() {
        return root;
    }

    @Override
    public EventBus getEventBus() {
        return eventBus;
    }

    @Override
    public Action getCutAction() {
        return editAction("Cut", h -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(h.doCut(), null));
    }

    @Override
    public Action getCopyAction() {
        return editAction("Copy", h -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(h.doCopy(), null));
    }

    @Override
    public Action getPasteAction() {
        return editAction("Paste", h -> {
            Transferable contents = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (contents != null) {
                h.doPaste(contents);
            }
        });
    }

    @Override
    public Action getDeleteAction() {
        return editAction("Delete", EditActionHandler::doDelete);
    }

    /** An edit action that acts through the active workspace's edit handler. */
    private Action editAction(String name, Consumer<EditActionHandler> act) {
        return new AbstractAction(name) {
            @Override
            public void actionPerformed(ActionEvent e) {
                EditActionHandler handler = activeWorkspace == null ? null : activeWorkspace.getEditActionHandler();
                if (handler != null) {
                    act.accept(handler);
                }
            }
        };
    }

    @Override
    public String getDefaultTagProviderName() {
        return "default";
    }

    @Override
    public String getDefaultDatasourceName() {
        return null;
    }

    @Override
    public List<ModuleInfo> getModules() {
        return List.of(new ModuleInfo(StandInGateway.MODULE_ID, hook.getClass().getSimpleName(), new Version(0, 0, 0)));
    }

    @Override
    public SearchProvider getSearchProvider(String id) {
        return searchProviders.get(id);
    }

    @Override
    public Object getModule(String moduleId) {
        return StandInGateway.MODULE_ID.equals(moduleId) ? hook : null;
    }

    @Override
    public void addPropertyEditor(Class<?> editorClass) {
        propertyEditors.add(editorClass);
    }

    /**
     * Shows the workspace in the workspace area (with its toolbars, and its frames docked on the right), merges its
     * menu into the menu bar and shows its root node in the project tree.
     */
    @Override
    public void registerResourceWorkspace(ResourceWorkspace workspace) {
        workspaces.put(workspace.getKey(), workspace);
        Component area = workspace.getWorkspace();
        List<Component> frames = new ArrayList<>();
        workspace.getFrames().forEach(f -> frames.add((Component) f));
        if (!frames.isEmpty()) {
            Component docked = frames.get(frames.size() - 1);
            for (int i = frames.size() - 2; i >= 0; i--) {
                JSplitPane stack = new JSplitPane(JSplitPane.VERTICAL_SPLIT, frames.get(i), docked);
                stack.setResizeWeight(0.5);
                docked = stack;
            }
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, area, docked);
            split.setResizeWeight(1);
            area = split;
        }
        workspaceArea.add(area, workspace.getKey());
        if (workspace.getMenu() != null) {
            workspace.getMenu().install(menuBar);
        }
        for (CommandBar bar : workspace.getToolbars()) {
            if (bar != null) {
                toolbars.add(bar);
            }
        }
        if (workspace instanceof TabbedResourceWorkspace) {
            ((TabbedResourceWorkspace) workspace).getRootNode();
        }
    }

    @Override
    public void registerSearchProvider(SearchProvider provider) {
        searchProviders.put(provider.getId(), provider);
    }

    @Override
    public ExecutionManager getExecutionManager() {
        return executionManager;
    }

    @Override
    public Properties getLaunchContext() {
        return new Properties();
    }

    @Override
    public Gson createDeserializer() {
        return new Gson();
    }

    /** The host's own expression functions are not part of the stand-in: it knows none. */
    @Override
    public FunctionFactory getExpressionFunctionFactory() {
        return name -> null;
    }

    /** The project browser's root: the modules' top nodes hang under it. */
    public class BrowserRoot extends MutableNavTreeNode implements ProjectBrowserRoot {
        BrowserRoot() {
            setName("root");
            setText(project == null ? "Project" : project.getName());
        }

        @Override
        public void addChild(AbstractNavTreeNode child) {
            super.addChild(child);
            treeModel.nodeStructureChanged(this);
        }

        @Override
        public TreeSelectionModel getSelectionModel() {
            return tree.getSelectionModel();
        }

        @Override
        protected void changed(AbstractNavTreeNode node, boolean expand) {
            if (expand) {
                tree.expandPath(node.getTreePath());
            } else {
                treeModel.nodeStructureChanged(node);
                expandMarked(node);
            }
        }

        @Override
        protected void startEditing(AbstractNavTreeNode node) {
            tree.startEditingAtPath(node.getTreePath());
        }
    }

    /** The status bar: a message and the displays workspaces add on the right. */
    private static class StatusPanel extends JPanel implements StatusBar {
        private final JLabel message = new JLabel(" ");
        private final JPanel displays = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));

        StatusPanel() {
            super(new BorderLayout());
            add(message, BorderLayout.CENTER);
            add(displays, BorderLayout.EAST);
        }

        @Override
        public void addDisplay(JComponent display) {
            displays.add(display);
            displays.revalidate();
        }

        @Override
        public void removeDisplay(JComponent display) {
            displays.remove(display);
            displays.revalidate();
            displays.repaint();
        }

        @Override
        public void setMessage(String text, boolean clearOnNextChange) {
            message.setText(text);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StandInDesigner <project folder>");
            System.exit(2);
        }
        StandInDesigner designer = start(Paths.get(args[0]));
        // Ctrl-C (e.g. under Xvfb, where no window manager offers a close button) closes the frame the same way.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            designer.close();
            try {
                designer.awaitClosed(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        designer.awaitClosed();
        System.exit(0);
    }
}
