/*
 * Decides whether delete, copy, cut and paste are enabled in the view editor and carries them out
 * through a JavaJsBridge, moving clipboard content as JSON text. The enablement flags are kept
 * current by event-bus subscriber methods for component selection, deep selection, pipe selection
 * and pipe mode. The two selection handlers also call the inherited fireChangeEvent. Copy asks the
 * bridge for JSON and waits up to ten seconds for it. Paste parses the clipboard string as a
 * component list first, then as a pipe list, and inserts at the position last given to
 * setPastePosition. Cut copies first, and deletes without confirmation only when the copy returned
 * content.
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

import javax.annotation.Nullable;

//handles delete, copy and paste for the JavaJsBridge
public class JavaJsBridgeEditActionHandler extends AbstractEditActionHandler {

    /**
     * Parses clipboard strings into lists of component or pipe configs.
     */
    private final Gson gson;
    private final JavaJsBridge bridge;

    /**
     * Both flags can be true at once, after a pipe selection that does not replace the component
     * selection; canCopy refuses in that case.
     */
    private boolean componentSelected = false;
    private boolean pipeSelected = false;

    /**
     * True when more than one pipe is selected, or when some selection detail has an empty
     * selectedPipes list; doDelete then removes whole pipes instead of a single connection.
     */
    private boolean multiplePipesSelected = false;
    /**
     * Set when the selection is a view or its paths include "0"; while true, delete is disabled.
     */
    private boolean selectionContainsViewOrRoot;

    /**
     * Mirrors the deep selection's isContentEditable; while true, delete is disabled.
     */
    private boolean isEditingContent;
    /**
     * Set through setPastePosition and passed unchanged to the bridge on paste; may be null.
     */
    private Point pastePosition;

    /**
     * Last mode from PipeModeChangeEvent; null clears the pipe flags, and "move" makes doDelete
     * remove whole pipes.
     */
    private String pipeMode;

    private static final LoggerEx logger = LoggerEx.newBuilder().build(JavaJsBridgeEditActionHandler.class);

    public JavaJsBridgeEditActionHandler(Gson gson, JavaJsBridge bridge) {
        this.gson = gson;
        this.bridge = bridge;
    }

    /**
     * A parse exception gives empty, and so does a null parse result, because Optional.of throws
     * on null and the catch handles it.
     */
    private Optional<List<ComponentConfig>> tryDeserializeComponent(String data) {
        try {
            return Optional.of(gson.fromJson(data, new TypeToken<List<ComponentConfig>>() {
            }.getType()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    private Optional<List<PipeConfig>> tryDeserializePipe(String data) {
        try {
            return Optional.of(gson.fromJson(data, new TypeToken<List<PipeConfig>>() {
            }.getType()));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Both parses may run, so a string matching either list shape counts as pasteable.
     */
    private boolean canDeserialize(String data) {
        return tryDeserializeComponent(data).isPresent() || tryDeserializePipe(data).isPresent();
    }

    @Override
    public boolean canDelete() {
        // Needs some component or pipe selection, and refuses while content is being edited or a
        // view or root is selected.
        return !selectionContainsViewOrRoot && !isEditingContent && (pipeSelected || componentSelected);
    }

    @Override
    public boolean canCopy() {
        // Exactly one of the two kinds must be selected; mixed or empty selections cannot be
        // copied.
        return (componentSelected && !pipeSelected ||
            !componentSelected && pipeSelected);
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        // Any exception while reading the clipboard yields false instead of propagating.
        try {
            return clipboard.isDataFlavorAvailable(DataFlavor.stringFlavor) &&
                canDeserialize((String) clipboard.getData(DataFlavor.stringFlavor));
        } catch (Exception e) {
            return false;
        }
    }

    // Set while forceDelete runs, so the delete happens without the confirmation dialog. Deleting via the UI
    // (edit | delete etc) always shows the confirmation dialog.
    private boolean avoidDeleteConfirm = false;

    /**
     * Runs r with avoidDeleteConfirm set, and resets it in finally even if r throws, so later UI
     * deletes prompt again.
     */
    public void forceDelete(Runnable r) {
        avoidDeleteConfirm = true;
        try {
            r.run();
        } finally {
            avoidDeleteConfirm = false;
        }
    }

    @Override
    public void doDelete() {
        // The forced path deletes both selected components and pipes with no dialog, and it does
        // not suspend editor events.
        if (avoidDeleteConfirm) {
            bridge.deleteSelected();
            bridge.deleteSelectedPipes();
        } else {
            try {
                // Editor events stay suspended around the dialogs and deletes, and finally
                // re-enables them whichever branch runs or throws.
                bridge.disableEditorEvents();

                boolean deleteComponents = componentSelected;
                // Whole pipes are removed in "move" mode, when several pipes are selected, or when
                // pipes and components are both selected; for example, one pipe alone in another
                // mode gives deletePipes false and deletePipeConnection true.
                boolean deletePipes = (pipeMode != null && pipeMode.equals("move")) ||
                    multiplePipesSelected ||
                    (pipeSelected && componentSelected);
                boolean deletePipeConnection = !deletePipes && pipeSelected;

                if (deleteComponents && deletePipes) {
                    //delete components and pipes selected
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete component(s) and pipe(s)?",
                        BundleUtil.i18n("phrase.Delete")))) {
                        bridge.deleteSelected();
                        bridge.deleteSelectedPipes();
                    }
                } else if (deleteComponents) {
                    //only components are to be deleted
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete component(s)?",
                        BundleUtil.i18n("phrase.Delete")))) {
                        bridge.deleteSelected();
                    }
                } else if (deletePipes) {
                    //prompt for deleting pipes
                    if (Boolean.TRUE.equals(ErrorUtil.showConfirm("Really delete pipe(s)?",
                        BundleUtil.i18n("phrase.Delete")))) {
                        bridge.deleteSelectedPipes();
                    }
                } else if (deletePipeConnection) {
                    // The single pipe connection is removed without a confirmation dialog.
                    bridge.deleteSelectedPipeConnection();
                }
            } finally {
                bridge.enableEditorEvents();
            }
        }
    }

    @Override
    public Transferable doCopy() {
        // Guarded so getOwnViewPath is called only when trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.tracef("doCopy() called on %s", bridge.getOwnViewPath());
        }
        try {
            JxValue maybeCopyJson;
            // The pipe copy is used whenever pipeSelected is true, even if components are also
            // selected.
            if (pipeSelected) {
                // Blocks the calling thread for up to 10 seconds; a timeout lands in the catch and
                // shows an error.
                maybeCopyJson = bridge.copySelectedPipe().get(10, TimeUnit.SECONDS);
            } else {
                maybeCopyJson = bridge.copySelection().get(10, TimeUnit.SECONDS);
            }
            // A null or non-string result is reported and null is returned, which also stops doCut
            // from deleting.
            if (maybeCopyJson != null && maybeCopyJson.asString().isPresent()) {
                return new StringSelection(maybeCopyJson.asString().get());
            } else {
                ErrorUtil.showError("Unable to copy, copy configuration not received from browser runtime.");
                return null;
            }
        } catch (Exception e) {
            ErrorUtil.showError("Unable to copy.", e);
            return null;
        }
    }

    @Override
    public Transferable doCut() {
        Transferable transferable = doCopy();
        if (transferable != null) {
            // Deletion goes through forceDelete, so no dialog appears, and the forced path removes
            // both selected components and selected pipes.
            forceDelete(this::doDelete);
        }
        return transferable;
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        try {
            String data = (String) clipboardContents.getTransferData(DataFlavor.stringFlavor);
            Optional<List<ComponentConfig>> componentConfigs = tryDeserializeComponent(data);
            Optional<List<PipeConfig>> pipeConfigs = tryDeserializePipe(data);
            // Component parsing wins when the string parses as both kinds.
            if (componentConfigs.isPresent()) {
                bridge.addComponents(componentConfigs.get(), pastePosition);
            } else if (pipeConfigs.isPresent()) {
                bridge.pastePipes(pipeConfigs.get(), pastePosition);
            } else {
                // Thrown so the catch below shows the same error dialog used for decoding
                // failures.
                throw new RuntimeException("Unable to de-serialize the clipboard data");
            }
        } catch (Exception e) {
            ErrorUtil.showError("Error decoding pasted data", e);
        }
    }

    @Subscribe
    public void onDeepSelectionChanged(DeepSelectionChangeEvent deepSelectionChangeEvent) {
        // Reset first, so a null event means no content is being edited.
        isEditingContent = false;
        if (deepSelectionChangeEvent != null) {
            isEditingContent = Boolean.TRUE.equals(deepSelectionChangeEvent.deepSelection.isContentEditable);
        }
    }

    @Subscribe
    public void onSelectionChanged(SelectionChangeEvent selectionChangeEvent) {
        // A null event or an empty selection clears componentSelected, and
        // selectionContainsViewOrRoot likewise defaults to false.
        componentSelected = (selectionChangeEvent != null) && !selectionChangeEvent.selection.isEmpty();
        selectionContainsViewOrRoot = Optional.ofNullable(selectionChangeEvent)
            .map(e -> e.selection)
            .map(s -> s.isView() || s.getPaths().contains("0"))
            .orElse(false);
        fireChangeEvent();
    }

    @Subscribe
    public void onPipeSelectionChanged(PipeSelectionChangeEvent event) {
        // A detail with an empty selectedPipes list counts as a multiple selection, so both flags
        // are set.
        boolean pipesFolderSelected = event.details.stream().anyMatch(d -> d.selectedPipes.size() == 0);
        if (pipesFolderSelected) {
            pipeSelected = true;
            multiplePipesSelected = true;
        } else {
            // Otherwise sums the counts across details; sizes 1 and 2 give 3, so pipeSelected and
            // multiplePipesSelected are both true.
            int numberOfPipesSelected = event.details.stream().map(d -> d.selectedPipes.size()).reduce(0, Integer::sum);
            pipeSelected = numberOfPipesSelected > 0;
            multiplePipesSelected = numberOfPipesSelected > 1;
        }

        if (event.replaceComponentSelection) {
            // the pipe selection replaces the component selection, so clear the component selection state here
            componentSelected = false;
            selectionContainsViewOrRoot = false;
        }
        fireChangeEvent();
    }

    @Subscribe
    public void onPipeModeChanged(PipeModeChangeEvent event) {
        // A null mode clears the pipe flags, and any other mode clears componentSelected. Unlike
        // the selection handlers, this one does not call fireChangeEvent.
        pipeMode = event.pipeMode;
        if (pipeMode == null) {
            pipeSelected = false;
            multiplePipesSelected = false;
        } else {
            //if in pipe edit mode, component selection should clear
            componentSelected = false;
        }
    }

    /**
     * Null is accepted and later passed to the bridge as the paste position.
     */
    public void setPastePosition(@Nullable Point pastePosition) {
        this.pastePosition = pastePosition;
    }
}
