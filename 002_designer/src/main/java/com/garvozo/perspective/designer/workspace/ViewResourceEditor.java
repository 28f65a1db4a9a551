/*
 * Edits one Perspective view resource inside an embedded browser panel, stored in the project as
 * view.json plus an optional thumbnail.png. Callbacks from the browser bridge (selection, deep
 * selection, pipe selection, pipe mode) update this editor's state and then post matching events
 * on an event bus owned by this editor alone. The inner design adapter reads that same state when
 * it is called, so property editors and frames see the latest selection. A project listener
 * forwards changes to other views that this view has looked up through findViewConfig. Saving asks
 * the browser for the view JSON and renders a cropped thumbnail from the browser view.
 */
package com.garvozo.perspective.designer.workspace;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.DesignerViewConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.EmbeddedViewUpdated;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.design.BrowserPanel;
import com.garvozo.perspective.designer.workspace.design.WebDebugFrame;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.EditorShutdownEvent;
import com.garvozo.perspective.designer.workspace.events.PipeModeChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.frames.DrawingEditorFrameKey;
import com.garvozo.perspective.designer.workspace.propertyeditor.AbstractDesignAdapter;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.js.JsObject;
import com.twelvemonkeys.image.ResampleOp;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

/**
 * Resource editor for Perspective views.
 * <br><br>
 * The view is hosted in an embedded browser. Selection events coming from the browser are recorded here and
 * forwarded to other components through the editor's event bus.
 */
public class ViewResourceEditor extends ResourceEditor<DesignerViewConfig> {
    private BrowserPanel browserPane;
    private DesignerContext context;

    private ViewStructure structure;

    private ComponentSelection selection;
    private DeepSelection deepSelection;
    private boolean pipeSelected = false;
    private boolean pipesAreSiblings = false;

    private JsObject designerComponentStore;
    private Engine engine;
    private final EventBus eventBus;
    private final ComponentRegistry registry;
    private String debugUrl = "";
    private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);
    private boolean closed = false;
    private final Set<String> viewPathsOfInterest = new HashSet<>();
    /**
     * This field has no initializer. The value written by init() during the super constructor call
     * is therefore not reset afterwards, and the constructor can check it.
     */
    private boolean init;
    /**
     * Cached thumbnail bytes from the last successful render. They are reused only while another
     * editor is selected, and cleared when this editor is activated.
     */
    private byte[] previewImage;

    public ViewResourceEditor(ViewWorkspace workspace, ResourcePath resourcePath) {
        super(workspace, resourcePath);

        // the super constructor method will call init() before it returns.
        // if BrowserPanel construction fails, then the init instance field will be false.
        if (!init) {
            throw new IllegalStateException(
                "ViewResourceEditor could not be initialized. See logs for details."
            );
        }

        this.context = workspace.getContext();
        registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();
        selection = new ComponentSelection(registry);
        this.engine = workspace.getEngine();
        // Exceptions thrown by subscribers are logged together with this view's resource path, so
        // they never reach the code that posted the event.
        eventBus = new EventBus((throwable, context) ->
            log.errorf("Uncaught exception in \"perspective-editor-%s\" event bus", resourcePath, throwable)
        );

        // This listener stays registered until shutdown() removes it. Without that removal, closed
        // editors would keep forwarding updates.
        workspace.getContext().getProject().addProjectResourceListener(projChangeListener);
    }

    private final ProjectResourceListener projChangeListener = new ProjectResourceListener() {
        // Limits notifications to view resources, so changes to other resource types never reach
        // onAnyChange.
        final ResourceFilter filter = ResourceFilter.newBuilder().addResourceType(ViewConfig.RESOURCE_TYPE).build();

        private void onAnyChange(ResourcePath path) {
            // ignore changes to views if they have absolutely no chance of us caring
            if (path.equals(resourcePath) || !viewPathsOfInterest.contains(path.getFolderPath())) return;

            // The browser receives a raw notify-view-updated message first. whenComplete then runs
            // notifyViewUpdated whether that send succeeded or failed.
            getBridge().sendRaw(
                "notify-view-updated",
                ViewWorkspace.GSON.toJson(new EmbeddedViewUpdated(path.getFolderPath())))
                .whenComplete((ret, problem) -> getBridge().notifyViewUpdated(path.getFolderPath())
                );
        }

        @Override
        public void resourcesCreated(String projectName, @Nonnull List<ChangeOperation.CreateResourceOperation> resources) {
            resources.forEach(op -> onAnyChange(op.getResource().getResourcePath()));
        }

        @Override
        public void resourcesModified(String projectName, @Nonnull List<ChangeOperation.ModifyResourceOperation> resources) {
            resources.forEach(op -> onAnyChange(op.getResource().getResourcePath()));
        }

        @Override
        public void resourcesDeleted(String projectName, @Nonnull List<ChangeOperation.DeleteResourceOperation> signatures) {
            signatures.forEach(op -> onAnyChange(op.getResourceId().getResourcePath()));
        }

        @Nonnull
        @Override
        public ResourceFilter getResourceFilter() {
            return filter;
        }
    };

    public Engine getEngine() {
        return engine;
    }

    @Override
    protected boolean isOptimizeCommits() {
        return true;
    }


    public DesignAdapter getAdapter() {
        return adapter;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public BrowserPanel getBrowserPane() {
        return browserPane;
    }

    public DesignerContext getContext() {
        return context;
    }

    /**
     * Delegates to the browser panel, so it is only usable after init() has created browserPane.
     */
    public JavaJsBridge getBridge() {
        return browserPane.getBridge();
    }

    @Override
    protected DesignerViewConfig deserialize(ProjectResource resource) {
        ViewConfig viewConfig = ViewConfig.fromProjectResource(resource, ViewWorkspace.GSON);
        // Reads the thumbnail entry, which serializeResource writes only when a thumbnail exists.
        byte[] thumbnail = resource.getData("thumbnail.png");

        return new DesignerViewConfig(viewConfig, thumbnail);
    }

    @Override
    protected void serializeResource(ProjectResourceBuilder builder, DesignerViewConfig designerViewConfig) {
        // Clearing first means an entry from the previous save, such as an old thumbnail, does not
        // survive when the new config has no thumbnail.
        builder.clearData();
        builder.putData("view.json", ViewWorkspace.GSON.toJson(designerViewConfig.viewConfig).getBytes(StandardCharsets.UTF_8));
        if (designerViewConfig.thumbnail != null)
            builder.putData("thumbnail.png", designerViewConfig.thumbnail);
    }

    public ViewStructure getStructure() {
        return structure;
    }

    public void setStructure(ViewStructure structure) {
        var oldStructure = this.structure;
        this.structure = structure;
        // The field is already replaced before listeners run. A listener that throws is logged,
        // and setStructure itself never throws.
        try {
            firePropertyChange("structure", oldStructure, structure);
        } catch (Exception ex) {
            log.error("Error firing property change for 'structure'", ex);
        }
    }

    /**
     * When pipe mode is on, this waits up to 5 seconds for the deep-selected component's details.
     * It posts an event only if details arrive with a non-blank component type. If the lookup
     * fails or times out, it posts the same null/null event used for turning pipe mode off.
     */
    void onPipeModeChange(String pipeMode) {
        var deepSelectionPath = adapter.getDeepSelection().path;

        // is pipe mode on?
        if (pipeMode != null) {

            // broadcast the pipe mode change along with the deep-selected component
            try {
                // try to pull in the component information so we can set it as the active component for editing
                var details = adapter.getComponentDetails(deepSelectionPath).get(5L, TimeUnit.SECONDS);

                if (details != null && StringUtils.isNotBlank(details.componentType)) {
                    var detailsList = new ArrayList<ComponentDetails>();
                    detailsList.add(details);

                    // This local selection holds the single piped component. It shadows the field,
                    // so the editor's main component selection is left unchanged.
                    var selection = new ComponentSelection(
                        adapter,
                        adapter.getViewStructure().resourcePath,
                        detailsList,
                        registry);

                    eventBus.post(new PipeModeChangeEvent(pipeMode, selection));
                }
            } catch (Exception ex) {
                log.warnf("Unable to load component \"%s\" details", deepSelectionPath, ex);
                eventBus.post(new PipeModeChangeEvent(null, null));
            }
        } else {
            // pipe mode is off
            eventBus.post(new PipeModeChangeEvent(null, null));
        }
    }

    public boolean isPipeSelected() {
        return pipeSelected;
    }

    public boolean arePipesSiblings() {
        return pipesAreSiblings;
    }

    void onPipeSelectionChanged(List<PipeSelectionDetail> details, boolean replaceComponentSelection) {
        // pipeSelected is true when any entry has at least one selected pipe. pipesAreSiblings is
        // true only when exactly one entry exists: two entries give false, and an empty list gives
        // false for both.
        pipeSelected = details.stream().anyMatch(d -> d.selectedPipes.size() > 0);
        pipesAreSiblings = details.size() == 1;
        eventBus.post(new PipeSelectionChangeEvent(details, replaceComponentSelection));
    }

    public ComponentSelection getSelection() {
        return selection;
    }

    public DeepSelection getDeepSelection() {
        return deepSelection;
    }

    public void setDeepSelection(String path) {
        // Only asks the browser to change the selection. The deepSelection field updates later,
        // when the browser reports back through onDeepSelectionChange.
        getBridge().setDeepSelection(path);
    }

    /**
     * Records the new deep selection and forwards it on the event bus.
     */
    void onDeepSelectionChange(DeepSelection deepSelection, JsObject designerComponentStore) {
        // Both fields are stored before posting, so subscribers that query the adapter during the
        // event already read the new values.
        this.deepSelection = deepSelection;
        this.designerComponentStore = designerComponentStore;
        eventBus.post(new DeepSelectionChangeEvent(deepSelection, designerComponentStore));
        // Drawing and SVG components open the Drawing Editor
        if (deepSelection.type.equals("ia.container.drawing")
                || deepSelection.type.equals("ia.shapes.svg")) {
            try {
                // The event has already been posted at this point. A failure to open the drawing
                // editor is shown to the user and does not undo the selection change.
                getWorkspace().getDrawingEditorFrameManager()
                        .open(new DrawingEditorFrameKey(adapter, getWorkspace(), deepSelection.path));
            } catch (Exception e) {
                ErrorUtil.showError("Unable to open the Drawing Editor", e);
            }
        }
    }

    /**
     * Builds a new component selection and posts it on the event bus.
     */
    void onSelectionChanged(String rootViewPath, List<ComponentDetails> details) {
        // Replaces the selection object as a whole. onSelectionConfigChange instead updates the
        // configs of the current object in place.
        selection = new ComponentSelection(adapter, rootViewPath, details, registry);
        eventBus.post(new SelectionChangeEvent(selection));
    }

    void onSelectionConfigChange(List<ComponentDetails> details) {
        selection.updateConfigs(details);
    }

    @Nonnull
    String getDebugUrl() {
        return debugUrl;
    }

    @Override
    public ViewWorkspace getWorkspace() {
        return (ViewWorkspace) this.workspace;
    }

    public Optional<WebDebugFrame> debugFrame() {
        return ((ViewWorkspace) workspace).debugFrame();
    }

    public ViewConfig getViewConfig() {
        return this.getResource().viewConfig;
    }

    @Override
    protected void init(DesignerViewConfig designerViewConfig) {
        // The first call builds the browser panel. Any later call only reloads the page through
        // refresh(). Adding the panel, loading the URL and wiring the edit action delegate happen
        // later on the Swing event thread. Until then, debugUrl stays "" and the edit action
        // handler has a null delegate.
        if (browserPane == null) {
            setLayout(new BorderLayout());

            log.debugf("ViewConfig in Init is '%s'", designerViewConfig.viewConfig);
            browserPane = new BrowserPanel(this);
            SwingUtilities.invokeLater(() -> {
                add(browserPane, BorderLayout.CENTER);

                debugUrl = browserPane.loadViewUrl();

                log.infof("Perspective remote debugging port open at: %s", debugUrl);

                editActionHandler.setDelegate(browserPane.getEditActionHandler());

                updateDebugUrl(); // do it manually the first time.
            });
        } else {
            // already set up; just reload the view
            refresh();
        }

        init = true;
    }

    /**
     * Does nothing unless the workspace has a debug frame open and the browser reports a remote
     * debugging URL. The frame receives the URL together with this view's resource path.
     */
    private void updateDebugUrl() {
        // check to see if the debug panel exists
        ((ViewWorkspace) workspace).debugFrame().ifPresent(frame ->
            browserPane.getBrowser().devTools().remoteDebuggingUrl().ifPresent(url ->
                frame.setDebugUrl(url, getResourcePath().toString()))
        );
    }

    @Nullable
    private byte[] getThumbnailBytes(ViewSaveData saveConfig) {
        // A background editor returns its cached image instead of repainting. The selected editor
        // always renders afresh.
        if (previewImage != null && workspace.getSelectedEditor() != this) return previewImage;

        var browserView = browserPane.getBrowserView();

        // Paints the browser view at its current on-screen size into an RGB image.
        var bufferedImage = new BufferedImage(browserView.getWidth(), browserView.getHeight(), BufferedImage.TYPE_INT_RGB);
        browserView.paint(bufferedImage.getGraphics());

        // if available, select the saved configured size for the cropped thumbnail.
        // if there are no properties, just use the full width of the image
        int safeWidth = saveConfig.terminus == null
            ? bufferedImage.getWidth()
            : saveConfig.terminus.x;

        // match logic above for height
        int safeHeight = saveConfig.terminus == null
            ? bufferedImage.getHeight()
            : saveConfig.terminus.y;

        int offsetX = saveConfig.origin == null ? 0
            : saveConfig.origin.x;
        int offsetY = saveConfig.origin == null ? 0
            : saveConfig.origin.y;

        // keep the cropped area within the image's frame
        int safeEnclosedWidth = Math.min(safeWidth - offsetX, bufferedImage.getWidth() - offsetX);
        int safeEnclosedHeight = Math.min(safeHeight - offsetY, bufferedImage.getHeight() - offsetY);

        byte[] thumbnailBytes = null;

        try {
            // If the crop area falls outside the image or has no size, getSubimage throws. The
            // catch below logs it, returns null and leaves previewImage unchanged.
            bufferedImage = bufferedImage.getSubimage(offsetX, offsetY, safeEnclosedWidth, safeEnclosedHeight);
            var downScaledWidth = bufferedImage.getWidth() / 2;
            var downScaledHeight = bufferedImage.getHeight() / 2;

            var reSampler = new ResampleOp(downScaledWidth, downScaledHeight, ResampleOp.FILTER_LANCZOS);
            var resized = reSampler.filter(bufferedImage, null);

            var baos = new ByteArrayOutputStream();

            ImageIO.write(resized, "png", baos);
            // Output that writes no bytes leaves thumbnailBytes null. The cache is then set to
            // null too.
            if (baos.size() > 0)
                thumbnailBytes = baos.toByteArray();

            previewImage = thumbnailBytes;
        } catch (Exception e) {
            log.warnf(
                "Failed to save thumbnail for resource %s",
                resourcePath.toString(), e);
        }
        return thumbnailBytes;
    }

    /**
     * The shape of the JSON the browser returns for a save. origin and terminus are optional crop
     * corners in browser view pixels.
     */
    public static class ViewSaveData {
        public ViewConfig viewConfig;

        @Nullable
        public Point origin;

        @Nullable
        public Point terminus;
    }

    @Override
    public DesignerViewConfig getObjectForSave() throws Exception {
        // Thrown before any browser call. onCommitFailed recognises this type and ignores it.
        if (!browserPane.isBrowserLoaded()) throw new BrowserNotReadyException();

        // push any pending property edit before reading the view
        if (workspace.getSelectedEditor() == this) {
            getWorkspace()
                .getPropertyEditor()
                .commitEdit();
        }

        try {
            // The callback converts the browser's JSON and renders the thumbnail. The call then
            // waits at most 10 seconds for the result.
            var conf = browserPane.getBridge()
                .getForSave((json, gson) -> {
                    ViewSaveData savedView = gson.fromJson(json, ViewSaveData.class);
                    ViewConfig viewConfig = savedView.viewConfig;

                    var thumbnailBytes = getThumbnailBytes(savedView);

                    return new DesignerViewConfig(viewConfig, thumbnailBytes);
                })
                .get(10, TimeUnit.SECONDS);

            // The guard avoids building the config string when trace logging is off.
            if (log.isTraceEnabled()) {
                log.tracef("ViewConfig to be saved:\n%s", conf.toString());
            }

            return conf;
        } catch (TimeoutException ex) {
            // A timeout gets its own message, because the browser never returned the view data.
            // Both branches log and then rethrow, so the caller still sees the failure.
            log.warnf(
                "Unable to save the view. Could not retrieve view resource data.",
                ex);
            throw ex;
        } catch (Exception ex) {
            log.warnf(
                "Unable to save the view",
                ex);
            throw ex;
        }
    }

    @Override
    protected void onCommitFailed(Exception ex) {
        // a commit before the browser has loaded is expected while the view is opening; ignore it.
        if (ex instanceof ViewResourceEditor.BrowserNotReadyException) {
            log.trace("Commit happened when browser wasn't ready. Ignoring.");
        } else {
            super.onCommitFailed(ex);
        }
    }

    private static class BrowserNotReadyException extends Exception { }

    public JsonElement getViewAsJson() throws Exception {
        // Goes through the full save path: a property edit commit, a browser round trip and a
        // thumbnail render. It throws BrowserNotReadyException if the page has not loaded.
        return ViewWorkspace.GSON.toJsonTree(getObjectForSave().viewConfig);
    }

    /**
     * Called when the tab is closed. Tells the gateway that the designer tab for this view has closed.
     */
    void editorWillClose() {
        try {
            // The gateway is told, by the view's folder path, that this designer tab closed. A
            // failure is only logged, and closed is set either way.
            PerspectiveModuleRpc perspectiveRpc = ModuleRPCFactory.create(
                "com.garvozo.perspective",
                PerspectiveModuleRpc.class
            );
            perspectiveRpc.designerTabClosed(resourcePath.getFolderPath());
        } catch (Exception ex) {
            log.warnf(
                "Unable to shut down session for view \"%s\"",
                resourcePath, ex);
        }

        // indicate that the tab has been closed. persisting the resource on deactivation
        // is no longer necessary.
        closed = true;
    }

    /**
     * Free up any resources we held onto while this view was open.
     */
    void shutdown() {
        // Steps run in this order: drop the undo context, tell subscribers through
        // EditorShutdownEvent, remove the project listener, then schedule the browser shutdown.
        UndoManager.getInstance()
            .destroyContext(this);

        eventBus.post(new EditorShutdownEvent());

        if (context.getProject() != null) {
            context.getProject().removeProjectResourceListener(projChangeListener);
        }

        try {
            // The catch only covers scheduling the task. Exceptions from browserPane.shutdown()
            // itself happen later on the event thread.
            SwingUtilities.invokeLater(() ->
                browserPane.shutdown()
            );
        } catch (Exception ex) {
            log.error("Unable to shut down browser or debug panel", ex);
        }
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public void setPreview(boolean preview) {
        // Does nothing before init() has created the panel. The same holds for setPipeMode.
        if (browserPane != null)
            browserPane.setPreview(preview);
    }

    public void setPipeMode(String pipingMode) {
        if (browserPane != null)
            browserPane.setPipeMode(pipingMode);
    }

    @Override
    public void refresh() {
        // Assumes browserPane exists. init() calls this only after the first call has created it.
        browserPane.reloadBrowserPage();
        updateDebugUrl();
    }

    @Override
    public void notifyActivated() {
        // the undo manager needs to know we're active to accept undo commands.
        UndoManager.getInstance()
            .setSelectedContext(this);

        if (browserPane != null) {
            browserPane.onActivate();
            updateDebugUrl();
            // Clearing the cache forces the next save to render the thumbnail from the now-visible
            // view.
            previewImage = null;
        }
    }

    @Override
    public void notifyDeactivated() {
        getWorkspace().setPreviewing(false);

        // Once editorWillClose has set closed, deactivation no longer commits. A commit made
        // before the browser loads fails with BrowserNotReadyException, which onCommitFailed
        // ignores.
        if (!closed) {
            commit();
        }

        if (browserPane != null) {
            browserPane.onDeactivate();
        }
    }

    @Override
    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }

    ViewConfig findViewConfig(String resourcePathString) {
        ResourcePath resourcePath = ViewConfig.RESOURCE_TYPE.subPath(resourcePathString);
        // This editor's own view is answered from its in-memory resource, not from the project.
        if (this.resourcePath.equals(resourcePath)) {
            return getViewConfig();
        } else {
            // Recording the path lets projChangeListener forward later changes to this embedded
            // view. The set is only ever added to.
            viewPathsOfInterest.add(resourcePathString);

            // Returns null when the project has no resource at that path.
            return context.getProject().getResource(resourcePath)
                .map(pr -> ViewConfig.fromProjectResource(pr, ViewWorkspace.GSON))
                .orElse(null);
        }
    }

    /**
     * Each getter reads the editor's fields at call time, so callers always see current values.
     * This initializer runs after the super constructor returns, when workspace is already set.
     */
    private final DesignAdapter adapter = new AbstractDesignAdapter(this.workspace.getContext()) {
        @Override
        protected JavaJsBridge getBridge() {
            return ViewResourceEditor.this.getBridge();
        }

        @Override
        public EventBus getEventBus() {
            return ViewResourceEditor.this.eventBus;
        }

        @Override
        @Nullable
        public DeepSelection getDeepSelection() {
            return ViewResourceEditor.this.deepSelection;
        }

        @Override
        @Nullable
        public JsObject getDesignerComponentStore() {
            return ViewResourceEditor.this.designerComponentStore;
        }

        @Override
        public ComponentSelection getSelection() {
            return ViewResourceEditor.this.selection;
        }

        @Override
        public ViewStructure getViewStructure() {
            return ViewResourceEditor.this.structure;
        }
    };
}
