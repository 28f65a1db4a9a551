/*
 * Implements the designer's Edit menu actions (delete, copy, cut, paste) for a view by forwarding
 * them to JavaJsBridge. Event-bus handlers record selection state in boolean flags, and the can*
 * methods answer from those flags without asking the bridge. Copy waits up to ten seconds for JSON
 * from the bridge. Paste parses clipboard text as a component list first and a pipe list second.
 * Cut copies, then deletes inside forceDelete so no confirmation dialog appears.
 */
package com.garvozo.perspective.designer;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.AbstractEditActionHandler;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.PipeConfig;
import com.garvozo.perspective.designer.model.JxValue;
import com.garvozo.perspective.designer.workspace.JavaJsBridge;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeModeChangeEvent;
import com.garvozo.perspective.designer.workspace.events.PipeSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;

import java.awt.Point;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Handles various "Edit" actions available from the "Edit" menu in the menu bar.
 */
public class JavaJsBridgeEditActionHandler extends AbstractEditActionHandler {

    private final Gson gson;
    private final JavaJsBridge bridge;

    /* True if the canDelete(), doDelete(), canCopy(), doCopy(), etc methods actually do something. */
    private boolean componentSelected = false;
    private boolean pipeSelected = false;
    private boolean multiplePipesSelected = false;

    /**
     * True when the last component selection is a view or includes the root path "0"; blocks
     * delete.
     */
    private boolean selectionContainsViewOrRoot;

    /**
     * True while the deep selection reports editable content; also blocks delete.
     */
    private boolean isEditingContent;
    private Point pastePosition;
    /**
     * Last mode from PipeModeChangeEvent; "move" makes delete remove whole pipes, and null clears
     * the pipe flags.
     */
    private String pipeMode;

    private static final LoggerEx logger = LoggerEx.newBuilder().build(JavaJsBridgeEditActionHandler.class);

    /**
     * Set only for the duration of forceDelete; makes doDelete skip its dialogs.
     */
    private boolean avoidDeleteConfirm = false;

    public JavaJsBridgeEditActionHandler(Gson gson, JavaJsBridge bridge) {
        this.gson = gson;
        this.bridge = bridge;
    }

    /**
     * Any parse exception is swallowed and reported as empty, which canPaste and doPaste treat as
     * not this type.
     */
    private Optional<List<ComponentConfig>> tryDeserializeComponent(String data) {
        try {
            return Optional.of(
                gson.<List<ComponentConfig>>fromJson(data, new TypeToken<List<ComponentConfig>>() {}.getType())
            );
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    private Optional<List<PipeConfig>> tryDeserializePipe(String data) {
        try {
            return Optional.of(
                gson.<List<PipeConfig>>fromJson(data, new TypeToken<List<PipeConfig>>() {}.getType())
            );
        } catch (Exception ignored) {
        }
        return Optional.empty();
    }

    /**
     * Parses the full clipboard text up to twice on each call.
     */
    private boolean canDeserialize(String data) {
        return tryDeserializeComponent(data).isPresent() || tryDeserializePipe(data).isPresent();
    }

    /* Based on our event-driven updates, we should predict if delete can do anything useful */
    @Override
    public boolean canDelete() {
        // Example: one component selected with no view, root or content editing gives true; adding
        // the root path "0" to the selection gives false regardless of pipes.
        boolean isPermissive = (!selectionContainsViewOrRoot && !isEditingContent);

        if (isPermissive) {
            return (pipeSelected || componentSelected);
        }
        /* FIXME: revise this. The use case is preventing deletion of root and content
         * nodes, however Pipes must always be deletable. For this reason we really probably want to check
         * if a hovered entity (pipe/component/row/root) is deletable and revise the canDelete logic here accordingly */
        return false;
    }

    @Override
    public boolean canCopy() {
        // True when exactly one of the two kinds is selected; both or neither gives false,
        // matching doCopy's single choice between pipe copy and selection copy.
        return (componentSelected && !pipeSelected) || (!componentSelected && pipeSelected);
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        // Any clipboard exception, such as the clipboard being unavailable, is reported as cannot
        // paste.
        try {
            return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) &&
                canDeserialize((String) clipboard.getData(DataFlavor.stringFlavor));
        }
        catch (Exception e) {
            return false;
        }
    }

    public void forceDelete(Runnable r) {
        avoidDeleteConfirm = true;
        try {
            r.run();
        }
        finally {
            // Reset in finally so a failing delete cannot leave later deletes unconfirmed.
            avoidDeleteConfirm = false;
        }
    }

    @Override
    public void doDelete() {
        // The forced path deletes both components and pipes without checking the selection flags.
        if (avoidDeleteConfirm) {
            bridge.deleteSelected();
            bridge.deleteSelectedPipes();
        }
        else {
            try {
                boolean deleteComponents = componentSelected;
                // Example: one pipe selected alone with pipeMode null gives deletePipes false and
                // deletePipeConnection true, so only the pipe connection is removed, with no
                // dialog; the same pipe in "move" mode asks before deleting the pipe.
                boolean deletePipes = (pipeMode != null && pipeMode.equals("move")) || multiplePipesSelected || (pipeSelected && componentSelected);
                boolean deletePipeConnection = !deletePipes && pipeSelected;

                if (deleteComponents || deletePipes) {
                    bridge.disableEditorEvents();
                }

                if (deleteComponents && deletePipes) {
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete component(s) and pipe(s)?", BundleUtil.i18n("phrase.Delete")))) {
                        bridge.deleteSelected();
                        bridge.deleteSelectedPipes();
                    }
                }
                else if (deleteComponents) {
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete component(s)?", BundleUtil.i18n("phrase.Delete")))) {
                        bridge.deleteSelected();
                    }
                }
                else if (deletePipes) {
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete pipe(s)?", BundleUtil.i18n("phrase.Delete")))) {
                        bridge.deleteSelectedPipes();
                    }
                }
                else if (deletePipeConnection) {
                    bridge.deleteSelectedPipeConnection();
                }
            }
            finally {
                // Runs on every non-forced path, so editor events come back on even if a dialog or
                // bridge call throws.
                bridge.enableEditorEvents();
            }
        }
    }

    @Override
    public Transferable doCopy() {
        if (logger.isTraceEnabled()) {
            logger.tracef("doCopy() called on %s", bridge.getOwnViewPath());
        }

        try {
            // A pipe selection takes priority; each future gets at most 10 seconds, and a timeout
            // lands in the catch below.
            JxValue maybeCopyJson = pipeSelected
                ? bridge.copySelectedPipe().get(10, TimeUnit.SECONDS)
                : bridge.copySelection().get(10, TimeUnit.SECONDS);

            if (maybeCopyJson != null && maybeCopyJson.asString().isPresent()) {
                return new StringSelection(maybeCopyJson.asString().get());
            }

            // Returning null here or in the catch tells doCut not to delete anything.
            ErrorUtil.showError("Unable to copy, copy configuration not received from browser runtime.");
            return null;
        }
        catch (Exception ioe) {
            ErrorUtil.showError("Unable to copy.", ioe);
            return null;
        }
    }

    @Override
    public Transferable doCut() {
        Transferable transferable = doCopy();
        if (transferable != null) {
            this.forceDelete(this::doDelete);
        }
        return transferable;
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        try {
            // Both parses run, but a successful component parse wins; pastePosition may be null
            // and is passed to the bridge as is.
            String data = (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
            Optional<List<ComponentConfig>> componentConfigs = tryDeserializeComponent(data);
            Optional<List<PipeConfig>> pipeConfigs = tryDeserializePipe(data);
            if (componentConfigs.isPresent()) {
                bridge.addComponents(componentConfigs.get(), pastePosition);
            } else if (pipeConfigs.isPresent()) {
                bridge.pastePipes(pipeConfigs.get(), pastePosition);
            } else {
                throw new RuntimeException("Unable to de-serialize the clipboard data");
            }
        }
        catch (Exception e) {
            ErrorUtil.showError("Error decoding pasted data", e);
        }
    }

    @Subscribe
    public void onDeepSelectionChanged(DeepSelectionChangeEvent deepSelectionChangeEvent) {
        // Cleared first so a null event leaves content editing off; unlike the other handlers this
        // one does not fire a change event.
        isEditingContent = false;

        if (deepSelectionChangeEvent != null) {
            isEditingContent = Boolean.TRUE.equals(deepSelectionChangeEvent.deepSelection.isContentEditable);
        }
    }

    @Subscribe
    public void onSelectionChanged(SelectionChangeEvent selectionChangeEvent) {
        // A null event or an empty selection clears the component flag.
        componentSelected = (selectionChangeEvent != null && !selectionChangeEvent.selection.isEmpty());

        // Root is recognised by the selection path "0"; a null event gives false.
        selectionContainsViewOrRoot = Optional.ofNullable(selectionChangeEvent)
            .map(event -> event.selection)
            .map(selection -> (selection.isView() || selection.getPaths().contains("0")))
            .orElse(false);

        fireChangeEvent();
    }

    @Subscribe
    public void onPipeSelectionChanged(PipeSelectionChangeEvent event) {
        // A detail with no selected pipes is treated as the pipes folder, which counts as several
        // pipes, so delete asks before removing pipes.
        var pipesFolderSelected = event.details.stream()
                .anyMatch(d -> d.selectedPipes.isEmpty());
        if (pipesFolderSelected) {
            pipeSelected = true;
            multiplePipesSelected = true;
        }
        else {
            // Otherwise sizes are summed: details with 1 and 2 pipes give 3, so both flags are
            // true; a single detail with 1 pipe leaves multiplePipesSelected false; no details
            // give 0.
            int numberOfPipesSelected = event.details.stream()
                    .map(d -> d.selectedPipes.size())
                    .reduce(0,
                            (subtotal, size) -> subtotal + size);
            pipeSelected = numberOfPipesSelected > 0;
            multiplePipesSelected = numberOfPipesSelected > 1;
        }

        // A pipe selection that replaces the component selection clears the component flags, so
        // delete and copy act on pipes only.
        if (event.replaceComponentSelection) {
            componentSelected = false;
            selectionContainsViewOrRoot = false;
        }
        fireChangeEvent();
    }

    @Subscribe
    public void onPipeModeChanged(PipeModeChangeEvent event) {
        pipeMode = event.pipeMode;
        // Leaving pipe mode clears the pipe flags; entering any mode clears the component flag
        // instead. No change event is fired here.
        if (pipeMode == null) {
            pipeSelected = false;
            multiplePipesSelected = false;
        }
        else {
            componentSelected = false;
        }
    }

    /**
     * Stored for the next doPaste; null is allowed.
     */
    public void setPastePosition(@Nullable Point pastePosition) {
        this.pastePosition = pastePosition;
    }
}
