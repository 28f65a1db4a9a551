/*
 * Hosts a Perspective view resource in a designer tab, rendering it in an embedded browser panel
 * and converting between the project resource (view.json plus an optional thumbnail.png) and a
 * DesignerViewConfig. Callbacks from the browser bridge (selection, deep selection, pipe
 * selection, pipe mode) update this editor's fields and are rebroadcast on a per-editor EventBus.
 * The anonymous DesignAdapter exposes those same live fields to other designer code. Saving asks
 * the bridge for the view JSON, crops and halves a browser screenshot into a PNG thumbnail, and
 * bundles both. A project resource listener forwards changes to other views this editor has looked
 * up. The constructor fails unless init has already run, and shutdown unregisters the listener and
 * tears down the browser.
 */
package com.garvozo.perspective.designer.workspace;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.model.DelegatingEditActionHandler;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.EditActionHandler;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.perspective.common.SystemProps;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.DesignerViewConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.EmbeddedViewUpdated;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.design.BrowserPanel;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.EditorShutdownEvent;
import com.garvozo.perspective.designer.workspace.events.PipeModeChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.frames.DrawingEditorFrameKey;
import com.garvozo.perspective.designer.workspace.propertyeditor.AbstractDesignAdapter;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.js.JsObject;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapImage;
import com.twelvemonkeys.image.ResampleOp;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("JavadocLinkAsPlainText")
public class ViewResourceEditor extends ResourceEditor<DesignerViewConfig> {
    /**
     * Created by the first init call and reused afterward; getBridge and most browser-facing
     * methods dereference it, so they rely on init having created it.
     */
    private BrowserPanel browserPane;

    private ViewStructure structure;
    /**
     * Starts as an empty ComponentSelection built in the constructor and is replaced wholesale by
     * onSelectionChanged, so holders of an older reference keep the older selection.
     */
    private ComponentSelection selection;
    /**
     * deepSelection and designerComponentStore are written together by onDeepSelectionChange and
     * stay null until the browser reports a first deep selection.
     */
    private DeepSelection deepSelection;
    private boolean pipeSelected = false;
    private boolean pipesAreSiblings = false;
    private JsObject designerComponentStore;

    private Engine engine;

    private final EventBus eventBus;
    private final ComponentRegistry registry;

    /**
     * The handler instance never changes; init later points its delegate at the browser panel's
     * handler, so callers may keep the object from getEditActionHandler before the browser exists.
     */
    private DelegatingEditActionHandler editActionHandler = new DelegatingEditActionHandler(null);
    /**
     * Set by editorWillClose; once true, notifyDeactivated stops scheduling commits.
     */
    private boolean closed = false;

    // Stores only paths for CHILD views.
    private final Set<String> viewPathsOfInterest = new HashSet<>();

    /**
     * Only init(DesignerViewConfig) sets this; having no initializer, a true value written while
     * the superclass constructor runs is not reset by this class's field initializers.
     */
    private boolean init;

    /**
     * Cached PNG thumbnail: getThumbnailBytes returns it while another editor is selected, and
     * notifyActivated clears it so the next save recaptures.
     */
    private byte[] previewImage;

    public ViewResourceEditor(ViewWorkspace workspace, ResourcePath resourcePath) {
        super(workspace, resourcePath);
        // Checked right after super returns, before registry, engine or eventBus are assigned; if
        // init has not run, construction fails with an IllegalStateException.
        if (!init) {
            throw new IllegalStateException(
                    "ViewResourceEditor could not be initialized. See logs for details.");
        }

        registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();
        selection = new ComponentSelection(registry);

        engine = workspace.getEngine();

        // Exceptions thrown by subscribers are logged with this resource path instead of reaching
        // the code that posted the event.
        eventBus = new EventBus((throwable, context) -> {
            log.errorf("Uncaught exception in \"perspective-editor-%s\" event bus", resourcePath, throwable);
        });

        // Registered for the editor's lifetime and removed again in shutdown.
        workspace.getContext().getProject().addResourceListener(projChangeListener);
    }

    public Icon getTabIcon() {
        return resourceDescriptor().getSmallIcon();
    }

    private final ResourceListener projChangeListener = new ResourceListener() {
        // Only view resources reach this listener.
        final ResourceFilter filter = ResourceFilter.newBuilder()
                .addResourceType(ViewConfig.RESOURCE_TYPE)
                .build();

        // Changes to this editor's own resource are ignored; for other views, only folder paths
        // recorded by findViewConfig are forwarded. Example: after
        // findViewConfig("shared/header"), a change whose folder path equals shared/header is sent
        // to the browser.
        private void onAnyChange(ResourcePath path) {
            if (!path.equals(resourcePath)) {
                if (viewPathsOfInterest.contains(path.getFolderPath())) {
                    // whenComplete runs whether the raw message succeeded or failed, so
                    // notifyViewUpdated is called once the send finishes either way.
                    getBridge().sendRaw("notify-view-updated",
                            ViewWorkspace.GSON.toJson(new EmbeddedViewUpdated(path.getFolderPath())))
                            .whenComplete((ret, problem) ->
                                    getBridge().notifyViewUpdated(path.getFolderPath()));
                }
            }
        }

        @Override
        public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
            resources.forEach(op -> onAnyChange(op.getResource().getResourcePath()));
        }

        @Override
        public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
            resources.forEach(op -> onAnyChange(op.getResource().getResourcePath()));
        }

        @Override
        public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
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

    public JavaJsBridge getBridge() {
        return browserPane.getBridge();
    }

    /**
     * Reads the view config AND an optional thumbnail from the resource.
     * Both are carried together in the DesignerViewConfig type used by this ResourceEditor.
     */
    @Override
    protected DesignerViewConfig deserialize(Resource resource) {
        ViewConfig viewConfig = ViewConfig.fromProjectResource(resource, ViewWorkspace.GSON);
        // A missing thumbnail.png entry yields a null thumbnail rather than an error.
        byte[] thumbnail = resource.getData("thumbnail.png").map(ImmutableBytes::getBytes).orElse(null);
        return new DesignerViewConfig(viewConfig, thumbnail);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, DesignerViewConfig designerViewConfig) {
        // Clearing first means a config without a thumbnail removes any thumbnail.png stored by an
        // earlier save.
        builder.clearData();
        builder.putData("view.json", ViewWorkspace.GSON.toJson(designerViewConfig.viewConfig));
        if (designerViewConfig.thumbnail != null) {
            builder.putData("thumbnail.png", designerViewConfig.thumbnail);
        }
    }

    /**
     * @return The view structure for the current editor state. May be null if one has never been provided.
     */
    public ViewStructure getStructure() {
        return structure;
    }

    public void setStructure(ViewStructure structure) {
        ViewStructure oldStructure = this.structure;
        this.structure = structure;
        try {
            // The new structure is stored before listeners run, and listener failures are only
            // logged, so the assignment is never rolled back.
            firePropertyChange("structure", oldStructure, structure);
        } catch (Exception ex) {
            log.error("Error firing property change for 'structure'", ex);
        }
    }

    @SuppressWarnings("unused")
    void onPipeModeChange(String pipeMode) {
        String deepSelectionPath = adapter.getDeepSelection().path;
        if (pipeMode != null) {
            try {
                // Blocks the calling thread up to five seconds; a timeout or any other failure
                // lands in the catch, which posts a cleared pipe mode event.
                ComponentDetails details = adapter.getComponentDetails(deepSelectionPath).get(5, TimeUnit.SECONDS);

                // With null details or a blank component type nothing is posted, so subscribers
                // keep their previous pipe mode.
                if (details != null && StringUtils.isNotBlank(details.componentType)) {
                    ArrayList<ComponentDetails> detailsList = new ArrayList<>();
                    detailsList.add(details);
                    // This selection wraps only the deep-selected component and is local; the
                    // editor's own selection field is untouched.
                    ComponentSelection selection = new ComponentSelection(adapter, adapter.getViewStructure().resourcePath, detailsList, registry);
                    eventBus.post(new PipeModeChangeEvent(pipeMode, selection));
                }
            } catch (Exception ex) {
                log.warnf("Unable to load component \"%s\" details", deepSelectionPath, ex);
                eventBus.post(new PipeModeChangeEvent(null, null));
            }
        } else {
            eventBus.post(new PipeModeChangeEvent(null, null));
        }
    }

    public boolean isPipeSelected(){
        return this.pipeSelected;
    }

    public boolean arePipesSiblings() {
        return this.pipesAreSiblings;
    }

    @SuppressWarnings("unused")
    void onPipeSelectionChanged(List<PipeSelectionDetail> details, boolean replaceComponentSelection) {
        // pipeSelected is true when any entry has a selected pipe; pipesAreSiblings is true only
        // for exactly one entry. Example: two entries, one with pipes, gives true and false; an
        // empty list gives false and false.
        pipeSelected = details.stream().anyMatch(d -> !d.selectedPipes.isEmpty());
        pipesAreSiblings = details.size() == 1;
        eventBus.post(new PipeSelectionChangeEvent(details, replaceComponentSelection));
    }

    public ComponentSelection getSelection() {
        return selection;
    }

    public void setSelection(List<String> selection) {
        // The selection setters only forward to the browser; fields change later when the browser
        // calls back through onSelectionChanged or onDeepSelectionChange.
        getBridge().setSelection(selection);
    }

    public DeepSelection getDeepSelection() {
        return deepSelection;
    }

    public void setDeepSelection(String path) {
        getBridge().setDeepSelection(path);
    }

    void onDeepSelectionChange(DeepSelection deepSelection, JsObject designerComponentStore) {
        // Fields are updated before posting so subscribers reading through the adapter already see
        // the new deep selection.
        this.deepSelection = deepSelection;
        this.designerComponentStore = designerComponentStore;
        eventBus.post(new DeepSelectionChangeEvent(deepSelection, designerComponentStore));
        // Drawing and SVG components open the Drawing Editor
        if (deepSelection.type.equals("ia.container.drawing")
                || deepSelection.type.equals("ia.shapes.svg")) {
            // A failure to open the frame is shown to the user but does not undo the deep
            // selection already stored and posted.
            try {
                getWorkspace().getDrawingEditorFrameManager()
                        .open(new DrawingEditorFrameKey(adapter, getWorkspace(), deepSelection.path));
            } catch (Exception e) {
                ErrorUtil.showError("Unable to open the Drawing Editor", e);
            }
        }
    }

    void onSelectionChanged(String rootViewPath, List<ComponentDetails> details) {
        // The new selection is stored before the event is posted; onSelectionConfigChange, by
        // contrast, updates the current selection in place and posts nothing.
        selection = new ComponentSelection(adapter, rootViewPath, details, registry);
        eventBus.post(new SelectionChangeEvent(selection));
    }

    void onSelectionConfigChange(List<ComponentDetails> details) {
        selection.updateConfigs(details);
    }

    public ViewWorkspace getWorkspace() {
        return (ViewWorkspace) workspace;
    }

    public ViewConfig getViewConfig() {
        return getResource().viewConfig;
    }

    @Override
    protected void init(DesignerViewConfig designerViewConfig) {
        // The first call builds the panel; later calls only reload the page through refresh.
        if (browserPane == null) {
            setLayout(new BorderLayout());
            log.debugf("ViewConfig in Init is '%s'", designerViewConfig.viewConfig);
            browserPane = new BrowserPanel(this);

            // Adding the panel, loading the view URL and wiring the edit-action delegate run later
            // on the Swing event thread, in that order.
            SwingUtilities.invokeLater(() -> {
                add(browserPane, BorderLayout.CENTER);

                browserPane.loadViewUrl();

                editActionHandler.setDelegate(browserPane.getEditActionHandler());
            });
        } else {
            refresh();
        }
        init = true;
    }

    public static class ViewSaveData {
        public ViewConfig viewConfig;

        public @Nullable
        Point origin;

        public @Nullable
        Point terminus;
    }

    /**
     * Return a PNG thumbnail of the view represented by this editor, captured from the browser and scaled to
     * half size. The previously captured thumbnail is reused if this editor is not the selected one.
     *
     * @return The PNG bytes, or null if the thumbnail could not be created.
     */
    private @Nullable
    byte[] getThumbnailBytes(ViewSaveData saveConfig) {
        // A background editor with a cached image reuses it; only the selected editor recaptures.
        if (previewImage != null && getWorkspace().getSelectedEditor() != this) {
            return previewImage;
        }

        byte[] thumbnailBytes = null;
        BufferedImage bufferedImage = BitmapImage.toToolkit(browserPane.getBrowser().bitmap());

        // terminus is the crop's far corner and origin its near corner, defaulting to the bitmap
        // bounds, and the size is clamped to the bitmap. Example: 800x600 bitmap, origin (100,50),
        // terminus (500,400) gives width min(400,700)=400, height min(350,550)=350, then a 200x175
        // thumbnail.
        int safeWidth = saveConfig.terminus == null ? bufferedImage.getWidth() : saveConfig.terminus.x;
        int safeHeight = saveConfig.terminus == null ? bufferedImage.getHeight() : saveConfig.terminus.y;
        int offsetX = saveConfig.origin == null ? 0 : saveConfig.origin.x;
        int offsetY = saveConfig.origin == null ? 0 : saveConfig.origin.y;
        int width = Math.min(safeWidth - offsetX, bufferedImage.getWidth() - offsetX);
        int height = Math.min(safeHeight - offsetY, bufferedImage.getHeight() - offsetY);

        try {
            // A crop outside the bitmap makes getSubimage throw; the catch logs it and null is
            // returned, leaving previewImage unchanged.
            bufferedImage = bufferedImage.getSubimage(offsetX, offsetY, width, height);

            int downScaledWidth = bufferedImage.getWidth() / 2;
            int downScaledHeight = bufferedImage.getHeight() / 2;

            BufferedImageOp reSampler = new ResampleOp(downScaledWidth,
                    downScaledHeight,
                    13);
            BufferedImage resized = reSampler.filter(bufferedImage, null);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(resized, "png", baos);
            // An empty encoding leaves thumbnailBytes null, and that null is also cached.
            if (baos.size() > 0) {
                thumbnailBytes = baos.toByteArray();
            }

            previewImage = thumbnailBytes;
        } catch (Exception e) {
            log.warnf("Failed to save thumbnail for resource %s",
                    resourcePath.toString(),
                    e);
        }

        return thumbnailBytes;
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public DesignerViewConfig getObjectForSave() throws Exception {
        // Thrown first so onCommitFailed can recognise the not-loaded case and ignore it.
        if (!browserPane.isBrowserLoaded()) {
            throw new BrowserNotReadyException();
        }

        // Commit any in-progress property edits before reading the view for save.
        if (getWorkspace().getSelectedEditor() == this) {
            getWorkspace().getPropertyEditor().commitEdit();
        }

        // The bridge future is awaited for at most the configured save timeout; exceeding it
        // throws TimeoutException, while exceptions thrown inside thenApply arrive wrapped in an
        // ExecutionException.
        DesignerViewConfig conf =  browserPane.getBridge()
                .getForSave()
                .thenApply(jxValue -> {
                    Object value = jxValue.value();
                    // Only a JSON string is accepted; it is parsed into ViewSaveData, whose origin
                    // and terminus bound the thumbnail crop.
                    if (value instanceof String json) {
                        ViewSaveData savedView = ViewWorkspace.GSON.fromJson(json, ViewSaveData.class);
                        ViewConfig viewConfig = savedView.viewConfig;
                        byte[] thumbnailBytes = getThumbnailBytes(savedView);
                        return new DesignerViewConfig(viewConfig, thumbnailBytes);
                    } else if (jxValue.value() == null) {
                        throw new IllegalArgumentException("Unexpected return type; expected string, got null");
                    } else {
                        throw new IllegalArgumentException("Unexpected return type; expected string, got " + jxValue.value());
                    }
                })
                .get(SystemProps.DESIGNER_SAVE_TIMEOUT.getValue(), TimeUnit.SECONDS);

        if (log.isTraceEnabled()) {
            log.tracef("ViewConfig to be saved:\n%s", conf.toString());
        }
        return conf;
    }

    // Sentinel for handling the case where the project is committed, but the browser isn't ready.
    private static class BrowserNotReadyException extends Exception {
    }

    @Override
    protected void onCommitFailed(Exception ex) {
        // Not-ready commits are logged at trace level only, a timeout shows a dialog naming the
        // property that sets the timeout, and anything else is logged and reported with the
        // resource path.
        if (ex instanceof BrowserNotReadyException) {
            log.trace("Commit happened when browser wasn't ready. Ignoring.");
        } else if (ex instanceof TimeoutException timeout) {
            log.error("Timeout saving view", ex);
            ErrorUtil.showError(
                    """
                                Unable to save view config in %s seconds.
                                Consider specifying a longer timeout via the '%s' Designer property.
                            """.formatted(
                            SystemProps.DESIGNER_SAVE_TIMEOUT.getValue(),
                            SystemProps.DESIGNER_SAVE_TIMEOUT.key),
                    timeout);
        } else {
            log.error("Unhandled exception in getObjectForSave()", ex);
            ErrorUtil.showError("Failed to commit changes to view '%s'".formatted(getResourcePath()), ex);
        }
    }

    public JsonElement getViewAsJson() throws Exception {
        // Runs the full save path, so it commits pending property edits, may recapture the
        // thumbnail, and fails with BrowserNotReadyException before the browser loads.
        return ViewWorkspace.GSON.toJsonTree(getObjectForSave().viewConfig);
    }

    void editorWillClose() {
        try {
            // A failed call is only logged; closed is set either way, so no commit is scheduled
            // afterward.
            DesignerHook.get(context).getRpc().designerTabClosed(resourcePath.getFolderPath());
        } catch (Exception ex) {
            log.warnf("Unable to shut down session for view \"%s\"", resourcePath, ex);
        }

        closed = true;
    }

    void shutdown() {
        // Order: undo context destroyed, subscribers told via EditorShutdownEvent, the project
        // listener removed so no further view updates are forwarded, then browser shutdown queued
        // on the Swing event thread.
        UndoManager.getInstance().destroyContext(this);
        eventBus.post(new EditorShutdownEvent());

        if (context.getProject() != null) {
            context.getProject().removeResourceListener(projChangeListener);
        }

        try {
            // The catch covers only the scheduling; errors in browserPane.shutdown itself happen
            // later on the event thread.
            SwingUtilities.invokeLater(() -> browserPane.shutdown());
        } catch (Exception ex) {
            log.error("Unable to shut down browser", ex);
        }
    }

    @Override
    public ResourcePath getResourcePath() {
        return resourcePath;
    }

    public void setPreview(boolean preview) {
        // Preview and pipe mode changes are dropped until init has created the panel.
        if (browserPane != null) {
            browserPane.setPreview(preview);
        }
    }

    public void setPipeMode(String pipingMode) {
        if (browserPane != null) {
            browserPane.setPipeMode(pipingMode);
        }
    }

    public void refresh() {
        browserPane.reloadBrowserPage();
    }

    public void notifyActivated() {
        UndoManager.getInstance().setSelectedContext(this);

        if (browserPane != null) {
            browserPane.onActivate();
            // Clearing the cached thumbnail makes the next save capture the browser as it now
            // appears.
            previewImage = null;
        }
    }

    public void notifyDeactivated() {
        getWorkspace().setPreviewing(false);
        if (!closed) {
            // Commit the view asynchronously on the workspace executor.
            getWorkspace().getExecutor().execute(this::commit);
        }
        if (browserPane != null) {
            browserPane.onDeactivate();
        }
    }

    public EditActionHandler getEditActionHandler() {
        return editActionHandler;
    }


    /**
     * Look up a view config by path. Paths of views other than this editor's own are remembered,
     * so that changes to those views are forwarded to the browser.
     */
    ViewConfig findViewConfig(String resourcePathString) {
        ResourcePath resourcePath = ViewConfig.RESOURCE_TYPE.subPath(resourcePathString);

        // The editor's own view comes from its in-memory resource rather than the project, and is
        // not recorded.
        if (this.resourcePath.equals(resourcePath)) {
            return getViewConfig();
        }

        // The string is recorded before the lookup, so a missing view still gets updates forwarded
        // if it appears later. Example: findViewConfig("a/b") for an absent view returns null yet
        // records "a/b".
        viewPathsOfInterest.add(resourcePathString);
        return context.getProject()
                .getResource(resourcePath)
                .map(pr -> ViewConfig.fromProjectResource(pr, ViewWorkspace.GSON))
                .orElse(null);
    }

    /**
     * Each getter reads this editor's fields at call time, so the adapter always reflects the
     * latest selection, deep selection, component store and structure.
     */
    private final DesignAdapter adapter = new AbstractDesignAdapter(context) {
        @Override
        protected JavaJsBridge getBridge() {
            return ViewResourceEditor.this.getBridge();
        }

        @Override
        public EventBus getEventBus() {
            return ViewResourceEditor.this.eventBus;
        }

        @Override
        public @Nullable
        DeepSelection getDeepSelection() {
            return ViewResourceEditor.this.deepSelection;
        }

        @Override
        public @Nullable
        JsObject getDesignerComponentStore() {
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
