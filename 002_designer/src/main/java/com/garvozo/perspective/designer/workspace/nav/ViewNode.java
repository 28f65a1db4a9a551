/*
 * Shows a Perspective view resource as a node in the designer navigation tree, mirrors the open
 * editor's component structure as child nodes, and keeps tree selection and editor selection in
 * step in both directions. When an editor opens, the node listens for its "structure" property and
 * joins its event bus. Structure changes update or rebuild the single root ComponentNode child.
 * Editor selection events select tree nodes inside runUpdate, which sets updatingSelection so the
 * resulting tree callbacks are not sent back. Tree clicks go out through the JavaJsBridge, and
 * lastComponentSelection and lastPipeSelection let the node drop repeated events and restore
 * selection when pipe mode toggles.
 */
package com.garvozo.perspective.designer.workspace.nav;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.tree.Badge;
import com.garvozo.ignition.client.util.gui.tree.BadgeFetcher;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.findreplace.SearchReplaceDialog;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.model.AbstractNavTreeNode;
import com.garvozo.ignition.designer.navtree.model.BadgeTreeCellRenderer;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.project.ResourceNotFoundException;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceNode;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.EventConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.search.ViewSearchProvider;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.PipeSelectionDetail;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.actioneditor.ActionEditorFrame;
import com.garvozo.perspective.designer.workspace.events.PipeModeChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.permissions.ViewPermissionsEditorFrame;

import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ConstantConditions")
public class ViewNode extends ResourceNode {

    /**
     * Used by Copy JSON to serialize the view, and by Paste JSON to check that clipboard text
     * parses as a ViewConfig.
     */
    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();

    /**
     * Set in onEditorOpened and cleared in detachFromEditor; while it is null the node has no open
     * editor, and most edit and selection methods return early.
     */
    private ViewResourceEditor editor;
    /**
     * Latest structure reported by the editor, or null when no editor is attached; it drives both
     * the badges and the child nodes.
     */
    private ViewStructure structure;
    /**
     * True only while runUpdate is running, so tree callbacks caused by programmatic selection are
     * ignored.
     */
    private boolean updatingSelection = false;
    /**
     * Last pipe mode seen while the editor was showing; null means pipe mode is off.
     */
    private String pipeMode;
    /**
     * Component paths last selected from either side; null or empty means nothing to restore.
     */
    private List<String> lastComponentSelection = null;
    private List<PipeSelectionDetail> lastPipeSelection = null;

    /**
     * Badges are fetched once and shared; addBadges shows each one only when the matching
     * structure flag is set.
     */
    private static final Badge PROPERTY_CHANGE_SCRIPT_BADGE =
        BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.PROPERTY_CHANGE_SCRIPT);

    private static final Badge PROPERTY_BADGE =
        BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.PROP_BINDING);

    private static final Badge EVENT_BADGE = BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.EVENT);

    private static final Badge VIEW_PERMISSIONS_BADGE =
        BadgeFetcher.getBadge(BadgeFetcher.BadgeKeys.VIEW_PERMISSIONS);



    /**
     * The thumbnail is loaded straight from the resource, so it appears before any editor is
     * opened.
     */
    public ViewNode(DesignerContext context, ViewWorkspace workspace, ProjectResource resource) {
        super(context, workspace, resource);
        updateThumbnail(resource);

        // Opens the find/replace dialog with the view search provider, limited to the views
        // selected in the tree.
        findReplaceAction =
            BaseAction.create("perspective.Actions.FindReplaceSelected", VectorIcons.get("find-replace"), () -> {
                SearchReplaceDialog.open(context,
                        context.getSearchProvider("com.garvozo.perspective.ViewSearchProvider"),
                        List.of(ViewSearchProvider.WhichViews.Selected));
            });
    }

    /**
     * Adds the base badges first, then one badge per structure flag; with no structure (no open
     * editor) only the base badges appear.
     */
    @Override
    public void addBadges(BadgeTreeCellRenderer renderer, boolean selected) {
        super.addBadges(renderer, selected);

        if (structure != null) {
            if (structure.hasBindings) {
                renderer.addBadge(PROPERTY_BADGE, selected);
            }
            if (structure.hasPermissions) {
                renderer.addBadge(VIEW_PERMISSIONS_BADGE, selected);
            }
            if (structure.hasPropertyChangeScripts) {
                renderer.addBadge(PROPERTY_CHANGE_SCRIPT_BADGE, selected);
            }
            if (structure.hasEvents) {
                renderer.addBadge(EVENT_BADGE, selected);
            }
        }
    }

    @Override
    protected void onResourceModified(ProjectResource resource) {
        super.onResourceModified(resource);

        // Reloads the thumbnail each time the resource data changes.
        updateThumbnail(resource);
    }

    /**
     * Takes the "thumbnail.png" data key; when the key is absent nothing happens and any earlier
     * thumbnail stays.
     */
    private void updateThumbnail(ProjectResource resource) {
        byte[] thumbnail = resource.getData("thumbnail.png");
        if (thumbnail != null) {
            // Decoding runs on a worker thread, and done() applies the image on the Swing event
            // thread.
            new SwingWorker<BufferedImage, Void>() {
                @Override
                protected BufferedImage doInBackground() throws Exception {
                    return ImageIO.read(new ByteArrayInputStream(thumbnail));
                }

                @Override
                protected void done() {
                    try {
                        // Decode or read errors are dropped, so a bad image leaves the previous
                        // thumbnail in place.
                        setThumbnail(get());
                    } catch (Exception ignore) {}
                }
            }.execute();
        }
    }

    /**
     * Registered for the editor's "structure" property; a null new value clears the structure and
     * rebuilds the children.
     */
    private final PropertyChangeListener structureChanged = (event) -> setStructure((ViewStructure) event.getNewValue());

    /**
     * The most recent pending view-selection task; it is replaced on each onSelected and cancelled
     * on copy or detach.
     */
    private DelayedOnSelect delayedOnSelect;

    @Subscribe
    public void onPipeModeChange(PipeModeChangeEvent event) {
        // Only a showing editor restores selection; a hidden one just forgets both remembered
        // selections, and pipeMode is not updated.
        if (editor.isShowing()) {
            // Same mode twice is ignored, for example null then null, or "a" then "a".
            if (event.pipeMode == null && pipeMode == null || event.pipeMode != null && event.pipeMode.equals(pipeMode)) {
                return;
            }

            pipeMode = event.pipeMode;
            // Leaving pipe mode restores the last component selection, or selects the root when
            // none was recorded.
            if (event.pipeMode == null) {
                if (lastComponentSelection == null || lastComponentSelection.size() == 0) {
                    runUpdate(() -> selectRoot());
                } else {
                    runUpdate(() -> selectChildren(lastComponentSelection, null));
                }
            } else {
                // Entering pipe mode restores the last pipe selection only if one exists.
                if (lastPipeSelection != null && lastPipeSelection.size() > 0) {
                    runUpdate(() -> selectChildren(null, lastPipeSelection));
                }
            }
        } else {
            lastComponentSelection = null;
            lastPipeSelection = null;
        }

    }

    @Subscribe
    public void onPipeSelectionChanged(PipeSelectionChangeEvent pipeSelectionChangeEvent)
    {
        // Skips the event when the pipe details equal the last ones and there is no component
        // selection to clear; for example equal details with replace set and last components ["0"]
        // still go through, to drop "0".
        if (pipeSelectionChangeEvent.details.equals(lastPipeSelection) &&
            (!pipeSelectionChangeEvent.replaceComponentSelection ||
                lastComponentSelection == null ||
                lastComponentSelection.isEmpty())) {
            return;
        }

        // Replacing passes null components, so only pipes end up selected; otherwise the current
        // components stay and the new pipes are appended.
        if (pipeSelectionChangeEvent.replaceComponentSelection) {
            runUpdate(() -> selectChildren(null, pipeSelectionChangeEvent.details));
        } else {
            runUpdate(() -> selectChildren(lastComponentSelection, pipeSelectionChangeEvent.details));
        }
    }

    @Subscribe
    public void onSelectionChanged(SelectionChangeEvent event) {
        List<String> selection = event.selection.getPaths();
        // An unchanged component selection is ignored, which also stops events this node caused
        // from coming back.
        if (selection.equals(lastComponentSelection)) {
            return;
        }

        // A single empty path stands for the view itself, the same value DelayedOnSelect sends, so
        // this node is selected instead of a component.
        if (selection.size() == 1 && "".equals(selection.get(0))) {
            runUpdate(this::select);
        } else if (!selection.isEmpty() && this.getChildCount() > 0) {
            runUpdate(() -> selectChildren(selection, lastPipeSelection));
        }
    }

    /**
     * Selects the root component and records "0" as the only component path with no pipes, so a
     * later pipe-mode change restores this state.
     */
    private void selectRoot() {
        ComponentNode root = ((ComponentNode) getChildAt(0));
        assert root != null;
        root.select();
        lastPipeSelection = null;
        lastComponentSelection = new ArrayList<>();
        lastComponentSelection.add("0");
    }

    /**
     * Records both lists as the last selection, then selects matching nodes; the first select
     * replaces the tree selection and each later one appends.
     */
    private void selectChildren(List<String> componentSelection, List<PipeSelectionDetail> pipeSelection) {
        ViewWorkspace workspace = (ViewWorkspace) this.workspace;
        ComponentNode root = ((ComponentNode) getChildAt(0));
        assert root != null;

        boolean append = false;

        lastComponentSelection = componentSelection;
        lastPipeSelection = pipeSelection;

        if (componentSelection != null) {
            // Each path is parsed into child indexes and resolved from the root; paths that match
            // no node are dropped silently.
            List<ComponentNode> children =
                componentSelection.stream()
                    .map(ComponentNode::parsePath)
                    .flatMap(path -> root.findChild(path).stream())
                    .collect(Collectors.toList());

            for (ComponentNode child : children) {
                child.select(append);
                append = true;
            }
        }

        if (pipeSelection != null && !pipeSelection.isEmpty()) {
            List<ComponentNode> pipeComponents =
                pipeSelection.stream()
                    .map((detail) -> ComponentNode.parsePath(detail.path))
                    .flatMap(path -> root.findChild(path).stream())
                    .collect(Collectors.toList());


            // When no pipe component resolves and the selection tool is off, falls back to the
            // pipes folder of the editor's deep-selected component.
            if (pipeComponents.size() == 0 && !workspace.viewWorkspaceActions.selectionToolAction.isSelected()) {
                List<Integer> parsedPath = ComponentNode.parsePath(editor.getDeepSelection().path);
                ComponentNode componentNode = root.findChild(parsedPath).orElse(null);
                if (componentNode != null) {
                    PipesFolderNode pipesFolderNode = componentNode.getPipesFolderNode();
                    if (pipesFolderNode != null) {
                        pipesFolderNode.select(append);
                    }
                }
            } else {
                // Pairs the i-th resolved component with the i-th pipe detail.
                for (int i = 0; i < pipeComponents.size(); i++) {
                    PipesFolderNode pipeFolder = pipeComponents.get(i).getPipesFolderNode();
                    if (pipeFolder != null) {
                        for (int selectedPipeIndex : pipeSelection.get(i).selectedPipes) {
                            // Pipe indexes past the folder's child count are skipped; with two
                            // pipes and selectedPipes [0, 3], only pipe 0 is selected.
                            if (selectedPipeIndex < pipeFolder.getChildCount()) {
                                pipeFolder.getChildAt(selectedPipeIndex).select(append);
                                append = true;
                            }
                        }
                    }
                }
            }
        }
    }

    private void setStructure(ViewStructure structure) {
        // True only on the change from no structure to a structure, which is when the tree should
        // auto-expand.
        boolean initial = structure != null && this.structure == null;
        this.structure = structure;

        // Updates the existing root child in place when there is one; otherwise recreate rebuilds
        // from loadChildren, which gives no children for a null structure.
        if (structure != null && getChildCount() > 0) {
            ((ComponentNode) getChildAt(0)).update(structure.root);
        } else {
            recreate();
        }

        if (initial) {
            // Expansion is queued on the event thread so it runs after the children above exist.
            EventQueue.invokeLater(() -> {
                expand();
                if (getChildAt(0) != null) {
                    getChildAt(0).expand();
                }
            });
        }
    }

    @Override
    public void onSelected() {
        // Not attached to an editor.
        if (editor == null) {
            return;
        }

        // A selection made by runUpdate came from the editor, so sending it back is skipped.
        if (updatingSelection) {
            return; // leave as is
        }

        // Send the view selection after a short delay; pending requests are coalesced and can be cancelled.
        delayedOnSelect = new DelayedOnSelect();
        // A new task replaces the field, so cancelDelayedSelection only needs to cancel the latest
        // one.
        EDTUtil.coalescingInvokeLater(delayedOnSelect, 250);
    }

    /**
     * Cancels any pending view selection so it does not fire after a copy.
     */
    void notifyCopied() {
        cancelDelayedSelection();
    }

    private void cancelDelayedSelection() {
        if (this.delayedOnSelect != null) {
            this.delayedOnSelect.cancel();
            this.delayedOnSelect = null;
        }
    }

    /**
     * The flag is cleared in finally, so an exception from the update cannot leave the node
     * ignoring later user selections.
     */
    private void runUpdate(@Nonnull Runnable r) {
        try {
            updatingSelection = true;
            r.run();
        } finally {
            updatingSelection = false;
        }
    }

    @Override
    public void onChildrenSelected(List<TreePath> paths) {
        ViewWorkspace workspace = (ViewWorkspace) this.workspace;
        JavaJsBridge bridge = editor.getBridge();
        // The base handling runs even for programmatic selections; only the bridge sync below is
        // skipped.
        super.onChildrenSelected(paths);
        if (updatingSelection) {
            return;
        }

        // if the user is navigating the tree, bring the selected view to the foreground
        if (workspace.isOpen(resourcePath) && workspace.getSelectedEditor() != editor) {
            runUpdate(() -> open());
        }

        // Only component nodes add paths; other node types are left out of the component list.
        List<String> selectedPaths = paths
            .stream()
            .map(TreePath::getLastPathComponent)
            .filter(ComponentNode.class::isInstance)
            .map((node) -> ((ComponentNode) node).getPath())
            .collect(Collectors.toList());

        // A selected pipe counts through its parent folder, and distinct keeps one entry per
        // folder when several of its pipes are selected.
        List<PipesFolderNode> pipesFolderNodes = paths
            .stream()
            .map(TreePath::getLastPathComponent)
            .filter((node) -> node instanceof PipeNode || node instanceof PipesFolderNode)
            .map((node) -> (node instanceof PipeNode) ? ((PipeNode) node).getParent() : (PipesFolderNode) node)
            .distinct()
            .collect(Collectors.toList());

        // Builds one detail per folder, holding the owning component's path and the folder's
        // selected pipe indexes.
        List<PipeSelectionDetail> pipeSelectionDetails = new ArrayList<>();
        for (PipesFolderNode pipesFolderNode : pipesFolderNodes) {
            PipeSelectionDetail details = new PipeSelectionDetail();
            details.path = pipesFolderNode.getComponentPath();
            details.selectedPipes = pipesFolderNode.getSelection();
            pipeSelectionDetails.add(details);
        }

        // Recorded before sending so the echoed editor events match and are ignored.
        lastPipeSelection = pipeSelectionDetails;
        lastComponentSelection = selectedPaths;

        bridge.setSelection(selectedPaths);
        bridge.setPipeSelection(pipeSelectionDetails);
    }

    @Nullable
    @Override
    protected List<AbstractNavTreeNode> loadChildren() {
        if (structure != null) {
            return Collections.singletonList(new ComponentNode(editor, structure.root));
        } else {
            return null;
        }
    }

    /**
     * Listener and bus registration happen right away; reading the structure and expanding are
     * queued in that order, so setStructure runs before expand.
     */
    @Override
    protected void onEditorOpened(ResourceEditor resourceEditor) {
        this.editor = (ViewResourceEditor) resourceEditor;
        this.editor.addPropertyChangeListener("structure", structureChanged);
        this.editor.getEventBus().register(this);

        EventQueue.invokeLater(() -> setStructure(((ViewResourceEditor) resourceEditor).getStructure()));
        EventQueue.invokeLater(this::expand);
    }

    @Override
    protected void onEditorClosed(ResourceEditor editor) {
        // Clearing the structure first removes the component children before the editor reference
        // is dropped.
        setStructure(null);
        detachFromEditor();
    }

    @Override
    protected void uninstall() {
        // Detaching here as well ensures an uninstalled node stops listening even if its editor
        // was never closed.
        super.uninstall();
        detachFromEditor();
    }

    /**
     * Cancels the pending selection first, since DelayedOnSelect reads the editor field; calling
     * again after detaching only repeats the cancel.
     */
    private void detachFromEditor() {
        cancelDelayedSelection();
        if (this.editor != null) {
            this.editor.removePropertyChangeListener("structure", structureChanged);
            this.editor.getEventBus().unregister(this);
            this.editor = null;
        }
    }

    @Override
    protected void initPopupMenu(JPopupMenu menu, TreePath[] paths, List<AbstractNavTreeNode> selection, int modifiers) {
        ViewWorkspace workspace = (ViewWorkspace) this.workspace;
        // Three menu layouts: an open editor gets close, permissions and event items; a closed
        // local view gets Open; an inherited view gets only the configuration explorer.
        Optional<ResourceEditor> editor = workspace.findEditor(resourcePath);
        if (editor.isPresent()) {
            menu.add(closeAndCommit);
            menu.add(closeAndRevert);

            ViewResourceEditor e = (ViewResourceEditor) editor.get();
            menu.add(new PermissionsAction(e));

            ComponentSelection componentSelection = e.getSelection();
            // View events are offered only when the editor's selection is the view itself rather
            // than a component.
            if (componentSelection.isView()) {
                menu.add(new ConfigureViewEvents(e, componentSelection.getAnchorEventConfig().orElse(null)));
            }

            menu.add(workspace.viewWorkspaceActions.configurationExplorer);
            menu.addSeparator();
        } else if (!isInherited()) {
            menu.add(openView);
            menu.add(workspace.viewWorkspaceActions.configurationExplorer);
            menu.addSeparator();
        } else {
            menu.add(workspace.viewWorkspaceActions.configurationExplorer);
        }

        super.initPopupMenu(menu, paths, selection, modifiers);

        menu.add(findReplaceAction);

        // Debug items appear only for a single selected node with Shift held; the mask test passes
        // for Shift alone or Shift with other modifiers.
        if (selection.size() == 1 && (modifiers & InputEvent.SHIFT_DOWN_MASK) == InputEvent.SHIFT_DOWN_MASK) {
            menu.addSeparator();
            menu.add(copyJsonAction);
            menu.add(pasteJsonAction);
            menu.add(refreshTabBrowserAction);
        }
    }

    private final Action openView = new BaseAction("Actions.Open") {
        @Override
        public void actionPerformed(ActionEvent e) {
            workspace.open(resourcePath);
        }
    };

    private final Action closeAndCommit =
        new BaseAction("Actions.CloseAndCommit", VectorIcons.get("close-commit")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Passes true to the workspace close call, unlike closeAndRevert, which passes
                // false.
                workspace.close(resourcePath, true);
            }
        };

    private final Action closeAndRevert =
        new BaseAction("Actions.CloseAndRevert", VectorIcons.get("close-revert")) {
            @Override
            public void actionPerformed(ActionEvent event) {
                workspace.close(resourcePath, false);
            }
        };

    /**
     * Opens the action editor for view-level events, using a single empty path for the view itself
     * and seeding it with the existing config, which may be null.
     */
    private static class ConfigureViewEvents extends BaseAction {
        final ViewResourceEditor editor;
        final EventConfig existingConfig;

        ConfigureViewEvents(ViewResourceEditor editor, EventConfig existingConfig) {
            super("perspective.Events.Menu");
            this.editor = editor;
            this.existingConfig = existingConfig;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ActionEditorFrame.openFrame(
                editor.getAdapter(),
                Collections.singletonList(""),
                existingConfig
            );
        }
    }

    /**
     * Start the {@link PermissionsAction} which will launch the Permissions Editor
     */
    private static class PermissionsAction extends AbstractAction {
        final ViewResourceEditor editor;
        /**
         * The menu label comes from the resource bundle.
         */
        PermissionsAction(ViewResourceEditor editor) {
            super(BundleUtil.i18n("perspective.ViewPermissions.Menu"));
            this.editor = editor;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            ViewPermissionsEditorFrame.openEditor(this.editor);
        }
    }

    /**
     * Runs after the onSelected delay; nothing is sent if it was cancelled or if this node is no
     * longer selected by then.
     */
    private class DelayedOnSelect implements Runnable {

        private boolean isCanceled = false;

        @Override
        public void run() {
            if (!isCanceled && isSelected()) {
                // Brings this view's editor to the front when it is open but another editor is
                // selected.
                if (workspace.isOpen(resourcePath) && workspace.getSelectedEditor() != editor) {
                    workspace.open(resourcePath);
                }

                // A single empty path means the whole view is selected, and recording it lets the
                // echoed SelectionChangeEvent be ignored.
                List<String> selection = Collections.singletonList("");
                lastComponentSelection = selection;

                // Before the browser has loaded, the selection is only recorded, not sent.
                if (editor.getBrowserPane().isBrowserLoaded()) {
                    editor.getBridge().setSelection(selection);
                }
            }
        }

        public void cancel() {
            isCanceled = true;
        }

        /**
         * Every instance equals every other, which lets the coalescing invoke treat a new request
         * as the same pending task.
         */
        @Override
        public boolean equals(Object obj) {
            return obj instanceof DelayedOnSelect;
        }

        @Override
        public int hashCode() {
            // Because equals ignores state, instances must never be used as keys in hash-based
            // collections; hashCode throws to make any such use fail at once.
            throw new IllegalStateException("Equals always returns true");
        }
    }

    private Action copyJsonAction = new AbstractAction("Copy JSON") {

        @Override
        public void actionPerformed(ActionEvent e) {

            JsonElement json;

            //if it's open, get it from the editor
            if (editor != null) {
                try {
                    json = editor.getViewAsJson();
                } catch (Exception ex) {
                    ErrorUtil.showError(ex);
                    return;
                }
            }
            else {
                //if it's closed, get the view data from the resource
                json = getProjectResource()
                    .map((resource -> resource.getDataKeys().contains("view.json")
                        ? resource.getData("view.json") : resource.getData()))
                    .map(bytes -> new String(bytes, StandardCharsets.UTF_8))
                    .map(string -> new JsonParser().parse(string))
                    .orElse(new JsonPrimitive("Error."));
            }

            // Serialized with the shared Gson and put on the system clipboard as plain text.
            String prettyString = GSON.toJson(json);

            Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .setContents(new StringSelection(prettyString), null);
        }
    };


    private Action pasteJsonAction = new AbstractAction("Paste JSON") {

        @Override
        public void actionPerformed(ActionEvent e) {
            DesignableProject project = workspace.getContext().getProject();
            Transferable t = Toolkit.getDefaultToolkit()
                .getSystemClipboard()
                .getContents(this);

            String json;
            try {
                // Only plain-string clipboard content is accepted; anything else shows an error
                // and stops.
                json = (String) t.getTransferData(DataFlavor.stringFlavor);
            } catch (Exception ex) {
                ErrorUtil.showError("Unable to get string from clipboard", ex);
                return;
            }

            try {
                // The parse result is discarded; it only rejects text that does not fit ViewConfig
                // before anything changes.
                GSON.fromJson(json, ViewConfig.class);
            } catch (Exception ex) {
                ErrorUtil.showError("Data in clipboard is not a valid view config.", ex);
                return;
            }

            // Called before the resource is changed, so the overwrite below comes after any
            // open-editor commit.
            commitIfOpen();

            try {
                // Replaces the resource's "view.json" data with the pasted text encoded as UTF-8.
                project.modifyResource(resourcePath,
                    builder -> builder.putData("view.json", json.getBytes(StandardCharsets.UTF_8)));
            }
            catch (ResourceNotFoundException unlikely) {
                ErrorUtil.showError(unlikely);
            }

        }
    };

    private Action refreshTabBrowserAction = new BaseAction("perspective.Designer.Toolbar.Refresh",
        new ImageIcon(DesignerHook.class.getClassLoader().getResource("toolbar/refresh.png"))) {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Acts on the workspace's selected editor, which need not be this node's view.
            if (workspace.getSelectedEditor() instanceof ViewResourceEditor) {
                ViewResourceEditor viewResourceEditor = (ViewResourceEditor) workspace.getSelectedEditor();
                if (viewResourceEditor.getBrowserPane() != null) {
                    log.trace("Refreshing browser on request from toolbar action.");
                    viewResourceEditor.getBrowserPane().reloadBrowserPage();
                }
            }
        }
    };

    /**
     * Final and set in the constructor, because it needs the designer context.
     */
    private final BaseAction findReplaceAction;


    //region ResourceNode stuff
    @Override
    public boolean isEditActionHandler() {
        // True so the tree sends edit actions to this node, and each call below defers to the
        // attached editor's handler.
        return true;
    }

    @Override
    public boolean canDelete(List<AbstractNavTreeNode> selectedChildren) {
        // Without an open editor nothing can be deleted from this node.
        if (editor == null) {
            return false;
        }

        // The root component can never be deleted; one root among the selected nodes blocks the
        // whole delete.
        boolean deletingRoot = selectedChildren.stream()
            .anyMatch(node -> node instanceof ComponentNode && StringUtils.equals(((ComponentNode) node).getPath(),
                structure.root.path));

        if (deletingRoot) {
            return false;
        }

        return editor.getEditActionHandler().canDelete();
    }

    @Override
    public boolean canCopy(List<AbstractNavTreeNode> selectedChildren) {
        if (editor == null) {
            return false;
        }

        return editor.getEditActionHandler().canCopy();
    }

    @Override
    public boolean canPaste(List<AbstractNavTreeNode> selectedChildren, Transferable data) {
        if (editor == null) {
            return false;
        }

        // The data argument is not used; the editor's handler checks the system clipboard
        // directly.
        return editor.getEditActionHandler().canPaste(Toolkit.getDefaultToolkit().getSystemClipboard());
    }

    @Override
    public void doDelete(List<? extends AbstractNavTreeNode> selectedChildren, DeleteReason reason) {
        if (editor != null) {
            // The handler takes no arguments and works on its own selection, which the tree keeps
            // in step through the sync above.
            editor.getEditActionHandler().doDelete();
        }
    }

    @Override
    public Transferable doCopy(List<? extends AbstractNavTreeNode> selectedChildren) {
        if (editor == null) {
            return null;
        }

        return editor.getEditActionHandler().doCopy();
    }

    @Override
    public Transferable doCut(List<? extends AbstractNavTreeNode> selectedChildren) {
        if (editor == null) {
            return null;
        }

        return editor.getEditActionHandler().doCut();
    }

    @Override
    public boolean doPaste(List<? extends AbstractNavTreeNode> selectedChildren,
                           Transferable clipboardContents, boolean isDrop) {
        // Any paste failure is logged at debug level and reported as false rather than shown to
        // the user.
        try {
            editor.getEditActionHandler().doPaste(clipboardContents);
            return true;
        } catch (Exception e) {
            log.debug("Unable to paste", e);
            return false;
        }
    }

    @Override
    public boolean confirmDelete(List<? extends AbstractNavTreeNode> selectedChildren) {
        // No extra confirmation is asked for deletes under this node.
        return true;
    }
    //endregion

}
