/*
 * Connects the browser-based view editor's JavaScript store to the Swing view editor. The internal
 * overrides supply context, view path, view config and session props from the editor. Store
 * callbacks are passed to the editor, its event bus or its browser pane through
 * EventQueue.invokeLater, and four of them log exceptions instead of throwing. The JsAccessible
 * methods handle image, SVG and tag drops, conversion to drawings and undoable actions coming from
 * JavaScript.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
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
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ViewEditorJsBridge extends JavaJsBridge {

    /**
     * Matches a whole base64 data URL: group 1 is the MIME type, such as "image/png", and group 2
     * is the base64 payload.
     */
    private static final String EMBEDDED_IMAGE_URL_REGEX = "^data:([^;]+);base64,([A-Za-z0-9+/=]+)$";
    private static final Pattern EMBEDDED_IMAGE_URL_PATTERN = Pattern.compile(EMBEDDED_IMAGE_URL_REGEX);

    private final ViewResourceEditor editor;

    private final UndoActionReceiver undoActionReceiver;

    public ViewEditorJsBridge(Browser browser, ViewResourceEditor editor) {
        super(browser, editor.getWorkspace().getContext());
        this.editor = editor;
        this.undoActionReceiver = new UndoActionReceiver(editor);
    }

    @Override
    protected DesignerContext getContextInternal() {
        return editor.getContext();
    }

    @Override
    protected String getBridgeDesc() {
        // The bridge description and the view path are both the editor resource's folder path.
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
        ResourceCollection project = editor.getWorkspace().getContext().getProject();

        // When the project has no session props resource, null is passed to fromProjectResource.
        return SessionPropsConfig.fromProjectResource(
            project.getSingletonResource(SessionPropsConfig.RESOURCE_TYPE).orElse(null),
            PerspectiveModule.createPerspectiveCompatibleGson()
        );
    }

    @Override
    protected void onStructureChangeInternal(ViewStructure structure) {
        // Swing components should only be touched on the event dispatch thread, so the structure
        // is handed over there.
        EventQueue.invokeLater(() -> editor.setStructure(structure));
    }

    @Override
    public void alterViewPermissions(PermissionsConfig permissionsConfig) {
        invokeStoreFunction("alterViewPermissions", gson.toJson(permissionsConfig, PermissionsConfig.class));
    }

    @Override
    public CompletableFuture<PermissionsConfig> getViewPermissions() {
        // Parses the permissions JSON that the store returns, and falls back to
        // PermissionsConfig.DEFAULT when no string comes back.
        return invokeStoreFunction("getViewPermissions")
            .thenApply(JxValue::asString)
            .thenApply(stringOptional -> stringOptional
                .map(string -> gson.fromJson(string, PermissionsConfig.class))
                .orElse(PermissionsConfig.DEFAULT));
    }

    @Override
    protected void onBindingPreviewValueInternal(BindingEditValueUpdate update) {
        EventQueue.invokeLater(() -> editor.getEventBus().post(update));
    }

    @Override
    protected void onDeepSelectionChangeInternal(DeepSelection deepSelection, JsObject storeObject) {
        EventQueue.invokeLater(() -> editor.onDeepSelectionChange(deepSelection, storeObject));
    }

    @Override
    protected void onDeepSelectionPropsUpdatedInternal(DeepSelectionUpdateEvent event) {
        EventQueue.invokeLater(() -> editor.getEventBus().post(event));
    }

    @Override
    protected void onSelectionChangeInternal(String rootViewPath, List<ComponentDetails> details) {
        // The try/catch logs errors from the editor instead of letting them escape on the event
        // thread.
        EventQueue.invokeLater(() -> {
            try {
                editor.onSelectionChanged(rootViewPath, details);
            } catch (Exception ex) {
                log.errorf("Unexpected error dispatching selection change.", ex);
            }
        });
    }

    @Override
    protected void onSelectionPropertyChangeInternal(SelectionPropertyUpdateEvent event) {
        EventQueue.invokeLater(() -> editor.getEventBus().post(event));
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
    protected void onPipeSelectionChangeInternal(List<PipeSelectionDetail> pipeSelectionDetails,
        boolean replaceComponentSelection) {

        EventQueue.invokeLater(() -> {
            try {
                editor.onPipeSelectionChanged(pipeSelectionDetails, replaceComponentSelection);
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
    protected void onContextMenuInternal(Point point, boolean canConvertToDrawing, boolean isDrawing, boolean isSvg,
        boolean isView) {
        EventQueue.invokeLater(() -> editor.getBrowserPane().onContextMenu(point, canConvertToDrawing, isDrawing, isSvg, isView));
    }

    @Override
    @JsAccessible
    public void onImageDropped(String imageJson, String dropPointJson) {
        // Expects definition.props.source to exist as a string; if a member is missing, these
        // chained calls throw.
        JsonObject jsonObject = JsonParser.parseString(imageJson).getAsJsonObject();
        String source = jsonObject
                .getAsJsonObject("definition")
                .getAsJsonObject("props")
                .get("source")
                .getAsString();

        Matcher matcher = EMBEDDED_IMAGE_URL_PATTERN.matcher(source);
        // Only data URLs open a dialog; any other source is just logged. SVG data is
        // base64-decoded as UTF-8 text for the SVG dialog, and every other MIME type gets the
        // plain image dialog.
        if (matcher.matches()) {
            String mimeType = matcher.group(1);
            EventQueue.invokeLater(() -> {
                ImageDropDialog dialog;
                if ("image/svg+xml".equals(mimeType)) {
                    String data = matcher.group(2);
                    String svgSource = new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8);
                    dialog = new SvgImageDropDialog(editor.getWorkspace(), jsonObject, dropPointJson, svgSource);
                } else {
                    dialog = new ImageDropDialog(editor.getWorkspace(), jsonObject, dropPointJson);
                }

                dialog.open();
            });
        } else {
            log.warnf("Unknown embedded image source %s", source);
        }
    }

    @Override
    @JsAccessible
    public void onConvertToDrawing(String path, String name, String position, String svgSource, boolean pipeMode) {
        // Parses asynchronously and then sets the drawing's position from the given JSON. In pipe
        // mode the drawing is added to the container at path; otherwise it replaces the component
        // at path.
        new SvgImporterSingleComponent(name, svgSource).start().whenComplete((parsed, problem) -> {
            if (parsed != null) {
                parsed.getComponent().position = JsonParser.parseString(position).getAsJsonObject();
                if (pipeMode) {
                    addComponentsToContainer(path, Collections.singletonList(parsed.getComponent()), null, null,
                            false);
                } else {
                    replaceComponent(path, parsed.getComponent(), false, false);
                }
            }
            if (problem != null) {
                log.error("Unable to parse SVG.", problem);
            }
        });
    }

    @Override
    @JsAccessible
    public void onSvgDropped(String name, String svgSource, String dropPointJson) {
        // The drop point is parsed before the asynchronous import starts, and it gains width and
        // height only when the SVG reports a size.
        JsonObject location = JsonParser.parseString(dropPointJson).getAsJsonObject();
        new SvgImporterSingleComponent(name, svgSource).start().whenComplete((parsed, problem) -> {
            if (parsed != null) {
                parsed.getSize().ifPresent(size -> {
                    location.addProperty("width", size.width);
                    location.addProperty("height", size.height);
                });

                invokeStoreFunction("addComponents",
                    gson.toJson(Collections.singletonList(parsed.getComponent())),
                    location.toString());
            }
            if (problem != null) {
                log.error("Unable to parse SVG.", problem);
            }
        });
    }


    @Override
    @JsAccessible
    public void onTagsDropped(String path, String tagJson, String dropPointJson, String modifiers) {
        // The anonymous TypeToken subclass captures the generic type List<NodeBrowseInfo> so Gson
        // can deserialize the list elements.
        Type tagListType = new TypeToken<List<NodeBrowseInfo>>() {
        }.getType();
        List<NodeBrowseInfo> tags = gson.fromJson(tagJson, tagListType);
        Point location = gson.fromJson(dropPointJson, Point.class);
        EventQueue.invokeLater(() -> editor.getBrowserPane().onTagsDropped(path, tags, location));
    }

    @Override
    @JsAccessible
    public void onUndoableAction(String key, String json) {
        // Passed on directly on the calling thread, with no invokeLater.
        undoActionReceiver.receive(key, json);
    }

    @Override
    protected ViewConfig getViewConfigInternal(String resourcePath) {
        // Looks up a view config by resource path through the editor, unlike the no-argument
        // overload, which returns the editor's own view config.
        return editor.findViewConfig(resourcePath);
    }
}
