/*
 * Connects a view resource editor to the JavaScript running in its embedded browser. The
 * base-class hooks are answered from the editor: its context, its resource folder path, its view
 * configs, and session props read from the project's singleton resource. Callbacks from the page
 * are handed to the AWT event thread with EventQueue.invokeLater, either as direct editor calls or
 * as events posted on the editor's event bus. The JsAccessible drop handlers parse their JSON
 * arguments, then open an import dialog or push new components back to the page through
 * invokeStoreFunction. Permissions go to and from the page as JSON through store functions.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.messages.BindingEditValueUpdate;
import com.garvozo.perspective.designer.model.JxValue;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionUpdateEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionPropertyUpdateEvent;
import com.garvozo.perspective.designer.workspace.undo.UndoActionReceiver;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsObject;

import java.awt.EventQueue;
import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The bridge between the view resource editor and its browser.
 */
@SuppressWarnings("unused")
public class ViewEditorJsBridge extends JavaJsBridge {

    /**
     * Group 1 captures the MIME type, which is everything before the first semicolon, and group 2
     * captures the base64 payload. The pattern is anchored and needs ";base64," straight after the
     * type. A URL such as "data:image/svg+xml;charset=utf-8;base64,AAAA" therefore does not match
     * and falls through to the warning in onImageDropped.
     */
    private static final String EMBEDDED_IMAGE_URL_REGEX = "^data:([^;]+);base64,([A-Za-z0-9+/=]+)$";
    private static final Pattern EMBEDDED_IMAGE_URL_PATTERN = Pattern.compile(EMBEDDED_IMAGE_URL_REGEX);

    private final ViewResourceEditor editor;
    private final UndoActionReceiver undoActionReceiver;

    public ViewEditorJsBridge(Browser browser, ViewResourceEditor editor) {
        super(browser, editor.getWorkspace().getContext());
        this.editor = editor;
        // Undo changes reported by the page in onUndoableAction are forwarded to this receiver,
        // which is built around the same editor.
        this.undoActionReceiver = new UndoActionReceiver(editor);
    }

    @Override
    protected DesignerContext getContextInternal() {
        return editor.getContext();
    }

    @Override
    protected String getBridgeDesc() {
        // The description and the view path both come from the editor's resource folder path, so
        // they always share the same value.
        return editor.getResourcePath().getFolderPath();
    }

    @Override
    protected String getViewPathInternal() {
        return editor.getResourcePath().getFolderPath();
    }

    @Override
    protected ViewConfig getViewConfigInternal() {
        return editor.getViewConfig();
    }

    @Override
    protected SessionPropsConfig getSessionPropsInternal() {
        Project project = editor.getWorkspace().getContext().getProject();
        // A project with no session props resource passes null to fromProjectResource, and that
        // method decides what a missing resource turns into.
        Optional<ProjectResource> resource = project.getSingletonResource(SessionPropsConfig.RESOURCE_TYPE);
        Gson perspectiveCompatibleGson = PerspectiveModule.createPerspectiveCompatibleGson();

        return SessionPropsConfig.fromProjectResource(resource.orElse(null), perspectiveCompatibleGson);
    }

    @Override
    protected void onStructureChangeInternal(ViewStructure newStructure) {
        // Queued to the AWT event thread so that the editor's Swing state is only changed there,
        // not on the thread that delivered the callback.
        EventQueue.invokeLater(() -> editor.setStructure(newStructure));
    }

    @Override
    public void alterViewPermissions(PermissionsConfig permissionsConfig) {
        // Serialized against the declared PermissionsConfig type and sent to the page's store as a
        // single JSON string argument.
        invokeStoreFunction("alterViewPermissions", gson.toJson(permissionsConfig, PermissionsConfig.class));
    }

    @Override
    public CompletableFuture<PermissionsConfig> getViewPermissions() {
        // If the store returns no string, the result is PermissionsConfig.DEFAULT. JSON that Gson
        // reads as null, such as "null", also ends in DEFAULT, because Optional.map turns a null
        // result into an empty Optional.
        return invokeStoreFunction("getViewPermissions")
            .thenApply(JxValue::asString).thenApply((Optional<String> stringOptional) ->
                stringOptional.map(string ->
                    gson.fromJson(string, PermissionsConfig.class)
                ).orElse(PermissionsConfig.DEFAULT));
    }

    @Override
    protected void onBindingPreviewValueInternal(BindingEditValueUpdate bindingEditValueUpdate) {
        EventQueue.invokeLater(
            () -> editor.getEventBus().post(bindingEditValueUpdate));
    }

    @Override
    protected void onDeepSelectionChangeInternal(DeepSelection selection, JsObject storeObject) {
        EventQueue.invokeLater(
            () -> editor.onDeepSelectionChange(selection, storeObject));
    }

    @Override
    protected void onDeepSelectionPropsUpdatedInternal(DeepSelectionUpdateEvent selectionUpdate) {
        EventQueue.invokeLater(
            () -> editor.getEventBus().post(selectionUpdate));
    }

    @Override
    protected void onSelectionChangeInternal(String rootViewPath, List<ComponentDetails> changes) {
        // The try/catch sits inside the runnable, so any failure in the editor is logged here
        // instead of reaching the event thread's exception handler. The pipe and config handlers
        // below follow the same pattern.
        EventQueue.invokeLater(() -> {
            try {
                editor.onSelectionChanged(rootViewPath, changes);
            } catch (Exception ex) {
                log.errorf("Unexpected error dispatching selection change.", ex);
            }
        });
    }

    @Override
    protected void onSelectionPropertyChangeInternal(SelectionPropertyUpdateEvent selectionUpdate) {
        EventQueue.invokeLater(
            () -> editor.getEventBus().post(selectionUpdate));
    }

    @Override
    protected void onPipeModeChangeInternal(String pipeMode) {
        EventQueue.invokeLater(() -> {
            try {
                editor.onPipeModeChange(pipeMode);
            } catch (Exception ex) {
                log.errorf("Unexpected error dispatching pipe mode change.", ex);
            }
        });
    }

    @Override
    protected void onPipeSelectionChangeInternal(List<PipeSelectionDetail> details, boolean replaceComponentSelection) {
        EventQueue.invokeLater(() -> {
            try {
                editor.onPipeSelectionChanged(details, replaceComponentSelection);
            } catch (Exception ex) {
                log.errorf("Unexpected error dispatching pipe selection change.", ex);
            }
        });
    }

    @Override
    protected void onSelectionConfigUpdatedInternal(List<ComponentDetails> changes) {
        EventQueue.invokeLater(() -> {
            try {
                editor.onSelectionConfigChange(changes);
            } catch (Exception ex) {
                log.errorf("Unexpected error dispatching selection config change.", ex);
            }
        });
    }

    @Override
    protected void onContextMenuInternal(Point browserPoint, boolean canConvertToDrawing, boolean isDrawing,
                                         boolean isSvg, boolean isView) {
        EventQueue.invokeLater(
            () -> editor.getBrowserPane().onContextMenu(browserPoint, canConvertToDrawing, isDrawing, isSvg, isView));
    }

    /**
     * Shows a modal dialog to import the image which was dropped
     */
    @JsAccessible
    @Override
    public void onImageDropped(String droppedImageDefn, String dropLocationJson) {
        // The drop definition must hold definition.props.source as a string. If any part of that
        // path is missing, an exception is thrown here and the warning below is never reached.
        JsonObject defnObj = new JsonParser().parse(droppedImageDefn).getAsJsonObject();
        String source = defnObj.getAsJsonObject("definition").getAsJsonObject("props").get("source").getAsString();

        // if we're dragging in a (base 64 encoded) embedded image
        Matcher matcher = EMBEDDED_IMAGE_URL_PATTERN.matcher(source);
        // Worked case: a source of "data:image/png;base64,AAAA" matches, group 1 is "image/png",
        // and a plain ImageDropDialog is opened. Only "image/svg+xml" gets the SVG dialog.
        if (matcher.matches()) {
            String mimeType = matcher.group(1);

            // The matcher has already matched before it is captured, so reading group 2 later on
            // the event thread gives the same payload.
            EventQueue.invokeLater(() -> {
                ImageDropDialog dialog;
                if ("image/svg+xml".equals(mimeType)) {
                    // import the SVGs as a Path
                    String data = matcher.group(2);
                    // The base64 payload is decoded and read as UTF-8 text, so the SVG dialog
                    // receives markup rather than raw bytes.
                    String svgSource = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
                    dialog = new SvgImageDropDialog(this.editor.getWorkspace(), defnObj, dropLocationJson, svgSource);
                } else {
                    dialog = new ImageDropDialog(this.editor.getWorkspace(), defnObj, dropLocationJson);
                }

                dialog.open();
            });
        } else {
            log.warnf("Unknown embedded image source %s", source);
        }
    }

    /**
     * Parses in the SVG source, and add it to the view
     */
    @JsAccessible
    @Override
    public void onSvgDropped(String imgId, String svgSource, String dropLocationJson) {
        // The drop location JSON is the base object. Width and height are added to it when the
        // importer reports a size, and it is then sent as the second argument of addComponents.
        JsonObject defnObj = new JsonParser().parse(dropLocationJson).getAsJsonObject();

        new SvgImporterSingleComponent(imgId, svgSource)
            .start()
            .whenComplete((result, error) -> {
                // The result and the error are checked separately. If the import finishes with a
                // null result and no error, nothing is added and nothing is logged.
                if (result != null) {
                    result.getSize().ifPresent(size -> {
                        defnObj.addProperty("width", size.width);
                        defnObj.addProperty("height", size.height);
                    });
                    invokeStoreFunction(
                        "addComponents",
                        gson.toJson(Collections.singletonList(result.getComponent())),
                        defnObj.toString()
                    );
                }
                if (error != null) {
                    log.error("Unable to parse SVG.", error);
                }
            });
    }

    /**
     * Instantiates the list of tags which gets dropped
     */
    @JsAccessible
    @Override
    public void onTagsDropped(String path, String tagListJson, String dropLocationJson, String modifierKeysJson) {
        // The anonymous TypeToken subclass keeps the generic List element type, so Gson builds
        // NodeBrowseInfo objects rather than plain maps.
        List<NodeBrowseInfo> tags = gson.fromJson(tagListJson, new TypeToken<List<NodeBrowseInfo>>(){}.getType());
        // Gson fills Point's public x and y fields from matching keys in the JSON object.
        Point dropLocation = gson.fromJson(dropLocationJson, Point.class);

        EventQueue.invokeLater(() ->
            editor.getBrowserPane().onTagsDropped(path, tags, dropLocation)
        );
    }

    @JsAccessible
    @Override
    public void onUndoableAction(String type, String rawChange) {
        // Unlike the other callbacks, this one is not queued to the event thread and runs on the
        // calling thread.
        undoActionReceiver.receive(type, rawChange);
    }

    @Override
    protected ViewConfig getViewConfigInternal(String viewPath) {
        // This overload resolves any view path through the editor, not only the view being edited.
        return editor.findViewConfig(viewPath);
    }
}
