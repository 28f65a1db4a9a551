/*
 * Connects the Java designer to the JavaScript editor running in an embedded browser, in both
 * directions. Java-to-JS calls go through invokeFunction, which evaluates an object path such as
 * window._designerStore, calls a named method on it with the given arguments, and returns a future
 * of the wrapped result; most mutating methods serialize a change message with gson and pass the
 * JSON text. JS-to-Java calls arrive through the JsAccessible methods, which parse their JSON
 * arguments and forward to abstract *Internal hooks that subclasses implement. getForSave and the
 * onSaveComplete/onSaveError callbacks share a pending future and parse function. A disconnect
 * listener is registered on the designer event bus in the constructor and removed in shutdown.
 */
package com.garvozo.perspective.designer.workspace;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.events.SimulatedDisconnectEvent;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.PipeConfig;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.common.config.symbols.util.SymbolStylesUtil;
import com.garvozo.perspective.common.messages.BindingEditValueUpdate;
import com.garvozo.perspective.common.messages.ChildrenIndexesChange;
import com.garvozo.perspective.common.messages.DesignerInitMsg;
import com.garvozo.perspective.common.messages.EventConfigChange;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.messages.ScriptConfigChange;
import com.garvozo.perspective.common.messages.property.ApplyDrawingChange;
import com.garvozo.perspective.common.messages.property.InsertPropertyChange;
import com.garvozo.perspective.common.messages.property.RemovePropertyChange;
import com.garvozo.perspective.common.messages.property.RenamePropertyChange;
import com.garvozo.perspective.common.messages.property.ReorderPropertyChange;
import com.garvozo.perspective.common.messages.property.WritePropertiesChange;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.delegates.CoordinateContainerDesignDelegate;
import com.garvozo.perspective.designer.model.JxValue;
import com.garvozo.perspective.designer.model.ViewStructure;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionUpdateEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionPropertyUpdateEvent;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsObject;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import javax.swing.Action;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides java access for functions within javascript, and javascript access to java
 * through {@link JsAccessible} methods.
 * <p></p>
 * Values returned from JS calls are wrapped in {@link JxValue} objects, so underlying
 * code doesn't have to cast a bunch of things or rely on them being of a certain guaranteed type.
 */
public abstract class JavaJsBridge {

    /**
     * Embedded browser whose main frame every Java-to-JS call targets; invokeFunction checks
     * whether it is closed before touching the frame.
     */
    private final Browser browser;
    private final DesignerContext context;
    protected final LoggerEx log = PerspectiveModule.getLogger(JavaJsBridge.class.getSimpleName());
    protected final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
    /**
     * Kept as a single instance so that the object registered on the event bus in the constructor
     * is the same one shutdown unregisters.
     */
    private final SimulatedDisconnectListener sdl = new SimulatedDisconnectListener();

    /**
     * Pending save state shared between getForSave, which sets both fields, and
     * onSaveComplete/onSaveError, which complete saveFuture. Only one save is tracked at a time; a
     * new getForSave call replaces both fields.
     */
    private CompletableFuture saveFuture;
    private BiFunction saveParseFunction;

    public JavaJsBridge(Browser browser, DesignerContext context) {
        this.browser = browser;
        this.context = context;

        // A registration failure is logged and swallowed, so the bridge is still constructed, just
        // without simulated-disconnect forwarding.
        try {
            context.getEventBus().register(sdl);
        } catch (Exception e) {
            log.warnf("Could not register simulated disconnect listener", e);
        }
    }

    Browser getBrowser() {
        return browser;
    }

    /**
     * Get the description of the specific bridge.
     * @return A location based description of where the bridge exists - should be human readable
     */
    protected abstract String getBridgeDesc();

    /**
     * Asks the editor client to begin a save. The returned future resolves once the client reports
     * the saved json back through {@link #onSaveComplete(String)}, or fails on {@link #onSaveError(String)}.
     *
     * @param <T> The returned datatype
     * @param parse A {@link BiFunction<String, Gson, T>} used to parse the json response
     * @return a {@link CompletableFuture<T>} used to resolve once the parse function has completed
     */
    public <T> CompletableFuture<T> getForSave(BiFunction<String, Gson, T> parse) {
        // Both fields are set before beginSave is sent so that a completion callback coming back
        // from the editor finds the future and its parse function already in place.
        saveParseFunction = parse;
        saveFuture = new CompletableFuture<>();
        invokeStoreFunction("beginSave");
        return saveFuture;
    }

    /**
     * Called from JS once a save finishes. Assumes getForSave ran first; otherwise saveFuture is
     * null. If the parse function throws, the future is completed exceptionally with that
     * exception.
     */
    @JsAccessible
    public void onSaveComplete(String json) {
        try {
            // The parse function receives the raw JSON from the editor together with this bridge's
            // Perspective-compatible gson, and its result becomes the future's value.
            saveFuture.complete(saveParseFunction.apply(json, gson));
        } catch (Exception e) {
            saveFuture.completeExceptionally(e);
        }
    }

    @JsAccessible
    public void onSaveError(String reason) {
        // For a reason of "timeout" the future fails with the message "Unable to get the view
        // config: timeout".
        saveFuture.completeExceptionally(new Exception(String.format("Unable to get the view config: %s", reason)));
    }

    @JsAccessible
    public String getOwnViewPath() {
        return getViewPathInternal();
    }

    protected abstract String getViewPathInternal();

    @JsAccessible
    public String getOwnViewConfig() {
        log.debugf("Collecting ViewConfig though Bridge for '%s'", getBridgeDesc());
        // Serializes whatever ViewConfig the subclass supplies, so the JS side receives it as JSON
        // text rather than as a Java object.
        return gson.toJson(getViewConfigInternal());
    }

    protected abstract ViewConfig getViewConfigInternal();

    protected abstract DesignerContext getContextInternal();

    @JsAccessible
    public String getSessionProps() {
        return gson.toJson(getSessionPropsInternal());
    }

    protected abstract SessionPropsConfig getSessionPropsInternal();

    @JsAccessible
    public String getInitMsg() {
        log.debugf("Creating init msg though bridge for '%s'", getBridgeDesc());
        // Bundles the view config with the designer's default tag provider and database names, so
        // the editor gets everything it needs to start in a single JSON string.
        DesignerInitMsg msg = new DesignerInitMsg();
        msg.viewConfig = getViewConfigInternal();
        msg.defaultTagProvider = getContextInternal().getDefaultTagProviderName();
        msg.defaultDatabase = getContextInternal().getDefaultDatasourceName();

        return gson.toJson(msg);
    }

    private ComponentRegistry getComponentRegistry() {
        return PerspectiveDesignerInterface.get(getContextInternal()).getDesignerComponentRegistry();
    }

    @JsAccessible
    public String getPropertyDefaults(String propertyType, String componentType, String variantId, boolean forInit) {
        log.debugf("Returning default properties for '%s' component type and %s property type.", componentType, propertyType);

        // Session and view props are handled before PropertyType.valueOf, because those two cases
        // do not go through the component registry at all; valueOf throws IllegalArgumentException
        // for any name that is not an enum constant.
        if ("session".equals(componentType) && "props".equals(propertyType)) {
            return PerspectiveModule.defaultSessionProps().toString();
        }

        if ("view".equals(componentType) && "props".equals(propertyType)) {
            return PerspectiveModule.defaultViewProps().toString();
        }

        // Only meta and props produce real defaults; every other property type yields an empty
        // JSON object "{}".
        switch (PropertyType.valueOf(propertyType)) {
            case meta -> {
                JsonObject meta = PerspectiveModule.defaultMetaProps();
                meta.addProperty("name", "");
                return meta.toString();
            }
            case props -> {
                // A component type that has no descriptor in the designer registry is logged and
                // answered with an empty object rather than an exception.
                ComponentDescriptor c = getComponentRegistry().get().get(componentType);

                if (c == null) {
                    log.errorf("Component descriptor for '%s' could not be found.  This component is not registered.", componentType);
                    return new JsonObject().toString();
                }

                // Initial props for the variant may fail to resolve; fall back to the default properties then
                JsonObject initialProps = null;
                try {
                    initialProps = c.getInitialProps(variantId);
                } catch (Exception e) {
                    log.errorf("Attempt to get component property defaults for '%s' component type was unsuccessful.", componentType);
                }

                // With forInit true and a variant that resolves, the variant's initial props are
                // returned; with forInit false, or when getInitialProps threw and left
                // initialProps null, the descriptor's defaultProperties are returned instead.
                return (forInit && initialProps != null) ? initialProps.toString() : c.defaultProperties().toString();
            }
            default -> {
                return new JsonObject().toString();
            }
        }
    }

    @JsAccessible
    public String getChildPositionDefaults(String componentType, boolean forInit) {
        log.debugf("Returning child position defaults for '%s' component type", componentType);

        ComponentDescriptor c = getComponentRegistry().get().get(componentType);
        // The example child-position defaults are used only for initial creation (forInit true);
        // otherwise the descriptor's childPositionDefaults are used, or "{}" when it has none.
        JsonObject exampleForInit = c.getExampleChildPositionDefaults().orElse(null);

        return (forInit && exampleForInit != null) ?
               exampleForInit.toString() :
               c.childPositionDefaults().orElseGet(JsonObject::new).toString();
    }

    @JsAccessible
    public String getComponentBaseName(String componentType) {
        // Returns the descriptor's default meta name, which the editor uses as the base name for
        // new components of this type.
        return getComponentRegistry().get().get(componentType).defaultMetaName();
    }

    @JsAccessible
    public void onStructureChange(String structureJson) {
        // The editor reports structure changes as JSON; it is deserialized into ViewStructure
        // before the subclass hook sees it.
        ViewStructure structure = gson.fromJson(structureJson, ViewStructure.class);
        onStructureChangeInternal(structure);
    }

    protected abstract void onStructureChangeInternal(ViewStructure structure);

    public void activateComponentTool(String componentType) {
        activateComponentTool(componentType, "");
    }

    public void activateComponentTool(String componentType, String variantId) {
        JsonObject payload = JsonUtilities.asJsonObject(
                "componentType", componentType,
                "variantId", variantId
        );
        // For componentType "x" and the one-argument overload, the payload sent is
        // {"componentType":"x","variantId":""}, because that overload passes an empty variant id.
        invokeFunction("window._designerStore", "activateComponentTool", payload.toString());
    }

    /**
     * This will invoke a javascript function with some number of arguments.
     * @param objectPath   A javascript expression evaluating to the object the function is in, for instance
     *                     "window._designerStore".
     * @param methodName the name of the function to call on the object found at the object path
     * @param args       any number of arguments either in serializable java objects or {@link JxValue} OR null. However, null
     *                   will result in a javascript function getting a "null" javascript value
     * @return A {@link CompletableFuture} of a {@link JxValue}, which wraps the underlying javascript object.
     * This allows you to convert or otherwise check the javascript object before attempting to read it in java.
     * This can be ignored if you don't need the return value of a call/expect none.
     */
    private CompletableFuture<JxValue> invokeFunction(String objectPath, String methodName, Object... args) {

        // The trace level adds the full Java call stack to each log entry, which makes it possible
        // to see which designer code triggered a given JS call; the debug level logs only the
        // target and its arguments.
        if (log.isDebugEnabled() || log.isTraceEnabled()) {
            if (log.isTraceEnabled()) {
                String stacktrace = Stream.of(Thread.currentThread().getStackTrace())
                        .map(ele -> "    " + ele.toString())
                        .collect(Collectors.joining("\n"));
                log.tracef("invokeFunction(\"%s\", \"%s\", %s), callstack:\n%s",
                        objectPath, methodName, Arrays.toString(args), stacktrace);
            } else {
                log.debugf("invokeFunction(\"%s\", \"%s\", %s)", objectPath, methodName, Arrays.toString(args));
            }
        }

        CompletableFuture<JxValue> future = new CompletableFuture<>();
        // A closed browser, a missing main frame, a path that does not evaluate to a JsObject, or
        // a JsObject without the method each complete the future exceptionally instead of
        // throwing.
        if (!browser.isClosed()) {
            browser.mainFrame().ifPresentOrElse(frame -> {
                // The object path is evaluated as a JavaScript expression, so
                // "window._designerStore.piping" resolves the nested store object first; the named
                // method is then looked up on that result.
                Object result = frame.executeJavaScript(objectPath);
                log.tracef("Result type of objectPath '%s' is '%s'", objectPath, result == null ? "null" : result.getClass());
                // If the object path does not resolve to a JsObject with this method, the future
                // is completed exceptionally.
                if (result instanceof JsObject && ((JsObject) result).hasProperty(methodName)) {
                    try {
                        // The cast to Object[] passes the varargs array as the full argument list;
                        // without it the array could be treated as a single argument.
                        Object returnedValue = ((JsObject) result).call(methodName, (Object[]) args);
                        JxValue wrappedValue = new JxValue(returnedValue);
                        future.complete(wrappedValue);
                    } catch (JsException | IllegalStateException jse) {
                        log.warnf("Exception when invoking '%s' on JsObject at %s", methodName, objectPath);
                        future.completeExceptionally(jse);
                    }
                }
                else {
                    log.debugf("Bridge target '%s' received unexpected return type '%s' ", objectPath,
                            (result == null ? "null" : result.getClass()));
                    future.completeExceptionally(new RuntimeException(
                            String.format("Function '%s' is not available on '%s'", methodName, objectPath)));
                }
            }, () -> {
                future.completeExceptionally(new RuntimeException("Browser Frame was not present!"));
            });
        } else {
            future.completeExceptionally(new RuntimeException("Functions cannot be executed on a closed browser!"));
        }
        // Every outcome handled above completes the future before this point, so callers that
        // chain onto it get a result or failure right away.
        return future;
    }

    protected CompletableFuture<JxValue> invokeStoreFunction(String functionName, Object... args) {
        // Shortcut for calls on the root editor store object, which most of the mutating methods
        // use.
        return invokeFunction("window._designerStore", functionName, args);
    }

    public void notifyViewUpdated(String path) {
        invokeFunction("window._designerStore.page", "notifyViewUpdated", path);
    }

    @SuppressWarnings("unused")
    public CompletableFuture<JxValue> sendRaw(String protocol, String payloadJson) {
        // The protocol and payload are joined with a colon into one string, so protocol "abc" with
        // payload "{}" sends "abc:{}" over the editor's socket.
        return invokeFunction("window._designerStore.connection.webSocket", "send", protocol + ":" + payloadJson);
    }

    public CompletableFuture<ComponentDetails> getComponentDetails(String componentIndexPath) {
        CompletableFuture<JxValue> returnValue = invokeStoreFunction("getComponentDetailsJSON", componentIndexPath);
        // If the JS call returns something other than a string, the exception thrown in thenApply
        // makes the returned future complete exceptionally, wrapped in a CompletionException.
        return returnValue.thenApply(jsValue -> {
            if (jsValue.asString().isPresent()) {
                return gson.fromJson(jsValue.asString().get(), ComponentDetails.class);
            } else {
                throw new IllegalArgumentException(
                    String.format("Failed to collect details for component path '%s'", componentIndexPath)
                );
            }
        });
    }

    /**
     * Try to get the current effective appearance of pipe selection
     * @return CompletableFuture of text representing the effective pipe appearance. Completes exceptionally if
     * the JS call did not return a string.
     */
    public CompletableFuture<String> getEffectivePipeSelectionAppearance() {
        CompletableFuture<JxValue> returnValue = invokeFunction("window._designerStore.piping", "getEffectivePipeSelectionAppearance");
        return returnValue.thenApply(jsValue -> {
            if (jsValue.asString().isPresent()) {
                return jsValue.asString().get();
            } else {
                throw new IllegalArgumentException(
                        String.format("Failed to get effective pipe selection appearance")
                );
            }
        });
    }

    public void setChildrenIndexes(ChildrenIndexesChange change) {
        // Each change message is serialized to JSON text here and parsed again on the JS side; the
        // editor store method name matches the Java method name.
        invokeStoreFunction("setChildrenIndexes", gson.toJson(change));
    }

    public void writeProperty(WritePropertyChange change, boolean createUndoAction) {
        // The createUndoAction flag is passed to JS as a second argument, so the editor decides
        // whether the write creates an undo entry.
        invokeStoreFunction("writeProperty", gson.toJson(change), createUndoAction);
    }

    public void writeProperties(WritePropertiesChange change) {
        invokeStoreFunction("writeProperties", gson.toJson(change));
    }

    public void insertProperty(InsertPropertyChange change) {
        invokeStoreFunction("insertProperty", gson.toJson(change));
    }

    public void applyDrawing(ApplyDrawingChange change, boolean createUndoAction) {
        invokeStoreFunction("applyDrawing", gson.toJson(change), createUndoAction);
    }

    public void reorderProperty(ReorderPropertyChange change) {
        invokeStoreFunction("reorderProperty", gson.toJson(change));
    }

    public void renameProperty(RenamePropertyChange change, boolean createUndoAction) {
        invokeStoreFunction("renameProperty", gson.toJson(change), createUndoAction);
    }

    public void removeProperty(RemovePropertyChange change, boolean createUndoAction) {
        invokeStoreFunction("removeProperty", gson.toJson(change), createUndoAction);
    }

    public void alterPropertyConfig(PropertyConfigChange change, boolean createUndoAction) {
        invokeStoreFunction("alterPropertyConfig", gson.toJson(change), createUndoAction);
    }

    public void alterEventConfig(EventConfigChange change) {
        invokeStoreFunction("alterEventConfig", gson.toJson(change));
    }

    public void alterScriptConfig(ScriptConfigChange change) {
        invokeStoreFunction("alterScriptConfig", gson.toJson(change));
    }

    public void removeChildPropertyConfigs(String componentIndexPath, PropertyType scope, String propertyPath) {
        // The scope is sent by enum constant name, for example "props" for PropertyType.props.
        invokeStoreFunction("removeChildPropertyConfigs", componentIndexPath, scope.name(), propertyPath);
    }

    public abstract void alterViewPermissions(PermissionsConfig permissions);

    public abstract CompletableFuture<PermissionsConfig> getViewPermissions();

    @JsAccessible
    public void onBindingPreviewValue(String serializedMessage) {
        // BindingEditValueUpdate parses its own JSON instead of using this bridge's gson.
        BindingEditValueUpdate update = BindingEditValueUpdate.fromJson(serializedMessage);
        onBindingPreviewValueInternal(update);
    }

    protected abstract void onBindingPreviewValueInternal(BindingEditValueUpdate update);

    @JsAccessible
    public void onDeepSelectionChange(String json) {
        try {
            DeepSelection deepSelection = gson.fromJson(json, DeepSelection.class);
            // Blank or missing selection paths are ignored and only logged; the deep-selected
            // component store is looked up only for a non-blank path.
            if (StringUtils.isNotBlank(deepSelection.path)) {
                // This executeJavaScript overload delivers its result to a callback, so
                // onDeepSelectionChangeInternal runs there, outside the surrounding try, and only
                // when the result is a JsObject.
                browser.mainFrame().ifPresent(frame ->
                    frame.executeJavaScript("window._designerStore.selection.deepSelection.component",
                            designerCompStore -> {
                                if (designerCompStore instanceof JsObject)
                                    onDeepSelectionChangeInternal(deepSelection, (JsObject) designerCompStore);
                                else
                                    log.debug("designerComponentStore returned was not a JsObject");
                            })
                );
            } else {
                log.debugf("deepSelectionChange() had invalid selection path given %s", json);
            }

        } catch (Exception ex) {
            log.errorf("Received invalid deep selection details: \"%s\"", json, ex);
        }
    }

    protected abstract void onDeepSelectionChangeInternal(DeepSelection deepSelection, JsObject designerComponentStore);

    @JsAccessible
    public void onDeepSelectionPropsUpdated(String json) {
        try {
            // The JSON must be an object with "props" and "designerState" object members; a
            // missing or non-object member throws here and is logged by the catch below.
            JsonElement el = new JsonParser().parse(json);
            DeepSelectionUpdateEvent event = new DeepSelectionUpdateEvent(
                    el.getAsJsonObject().get("props").getAsJsonObject(),
                    el.getAsJsonObject().get("designerState").getAsJsonObject()
            );
            onDeepSelectionPropsUpdatedInternal(event);
        } catch (Exception ex) {
            log.errorf("Received invalid deep selection update: \"%s\"", json, ex);
        }
    }

    protected abstract void onDeepSelectionPropsUpdatedInternal(DeepSelectionUpdateEvent event);

    @JsAccessible
    public void onSelectionChange(String rootViewPath, String detailsJson) {
        try {
            // The anonymous TypeToken subclass keeps the generic List<ComponentDetails> type, so
            // gson builds ComponentDetails elements rather than generic maps.
            List<ComponentDetails> details = gson.fromJson(detailsJson, new TypeToken<List<ComponentDetails>>() {}.getType());
            onSelectionChangeInternal(rootViewPath, details);
        } catch (Exception ex) {
            log.errorf("Received invalid selection details: \"%s\"", detailsJson, ex);
        }
    }

    protected abstract void onSelectionChangeInternal(String rootViewPath, List<ComponentDetails> details);

    @JsAccessible
    public void onSelectionPropertyChange(String rootViewPath, String changesJson) {
        // Safe to assume this object type
        JsonObject changes = new JsonParser().parse(changesJson).getAsJsonObject();
        // This callback has no catch, so unlike the selection callbacks above it, JSON that is not
        // an object raises an exception out of this method.
        onSelectionPropertyChangeInternal(new SelectionPropertyUpdateEvent(rootViewPath, changes));
    }

    protected abstract void onSelectionPropertyChangeInternal(SelectionPropertyUpdateEvent event);

    @JsAccessible
    public void onSelectionConfigUpdated(String changesJson) {
        try {
            List<ComponentDetails> changes = gson.fromJson(changesJson, new TypeToken<List<ComponentDetails>>() {}.getType());
            onSelectionConfigUpdatedInternal(changes);
        } catch (Exception ex) {
            log.errorf("Received invalid selection config update: \"%s\"", changesJson, ex);
        }
    }

    protected abstract void onSelectionConfigUpdatedInternal(List<ComponentDetails> changes);

    @JsAccessible
    public void onContextMenu(String pointJson, boolean canConvertToDrawing, boolean isDrawing, boolean isSvg, boolean isView) {
        // The point arrives as JSON, for example {"x":5,"y":7}, and gson fills the x and y fields
        // of java.awt.Point.
        Point point = gson.fromJson(pointJson, Point.class);
        onContextMenuInternal(point, canConvertToDrawing, isDrawing, isSvg, isView);
    }

    protected abstract void onContextMenuInternal(Point point, boolean canConvertToDrawing, boolean isDrawing, boolean isSvg, boolean isView);

    @SuppressWarnings({"JSUnusedGlobalSymbols", "unused"})
    @JsAccessible
    public void onImageDropped(String imageSource, String dropPoint) {
    }

    @SuppressWarnings({"JSUnusedGlobalSymbols", "unused"})
    @JsAccessible
    public void onConvertToDrawing(String path, String name, String position, String svgSource, boolean pipeMode) {
    }

    @JsAccessible
    public void onSvgDropped(String name, String svgSource, String dropPoint) {
    }

    @JsAccessible
    public void onTagsDropped(String path, String tagsJson, String dropPointJson, String modifiers) {
    }

    @JsAccessible
    public void onUndoableAction(String key, String json) {
    }

    @JsAccessible
    public void onErrorMessage(String message) {
        ErrorUtil.showError(message);
    }

    @JsAccessible
    public void flattenSvg(String svg, String position, String name) {
        // The SVG is flattened through SvgUnionHelper and then handed to onSvgDropped, which a
        // subclass can override; if flattening throws, the error is logged and nothing is dropped.
        SvgUnionHelper svgUnionHelper = new SvgUnionHelper(log);
        try {
            String flatSvg = svgUnionHelper.union(svg);
            onSvgDropped(name, flatSvg, position);
        } catch (Exception e) {
            log.error("Unable to flatten SVG", e);
        }
    }

    public void setSelection(List<String> selection) {
        // The list is sent as JSON array text, so ["a","b"] becomes the single string argument to
        // setSelectionJson.
        JsonArray array = new JsonArray();
        selection.forEach(array::add);
        invokeFunction("window._designerStore.selection", "setSelectionJson", array.toString());
    }

    public void setDeepSelection(String path) {
        invokeFunction("window._designerStore.selection", "setDeepSelection", path);
    }

    public void deleteSelected() {
        invokeStoreFunction("deleteSelectedComponents");
    }

    public void deleteComponents(String[] indexPaths, boolean createUndoAction) {
        // The index paths are sent as one JSON array string, together with the undo flag as a
        // second argument.
        invokeStoreFunction("deleteComponents", gson.toJson(indexPaths), createUndoAction);
    }


    public void convertComponentToDrawing(String path) {
        invokeStoreFunction("convertComponentToDrawing", path);
    }

    public void convertPipesToDrawing(String path) {
        invokeStoreFunction("convertPipesToDrawing", path);
    }

    public void convertSelectionToDrawing() {
        invokeStoreFunction("convertSelectionToDrawing");
    }

    public void flattenSelectedSvg() {
        invokeStoreFunction("flattenSelectedSvg");
    }

    public void alignSelectedComponents(CoordinateContainerDesignDelegate.AlignType type, Integer padding) {
        JsonObject payload = new JsonObject();
        payload.addProperty("action", type.getTypeKey());
        // Padding is optional; when null the key is left out and the editor gets only the
        // alignment action key.
        if (padding != null)
            payload.addProperty("padding", padding);
        invokeStoreFunction("alignSelectedComponents", gson.toJson(payload));
    }

    public void reorderSelectedComponents(ViewWorkspaceActions.ReorderType type) {
        invokeStoreFunction("reorderSelectedComponents", gson.toJson(type));
    }

    public void replaceComponent(String path, ComponentConfig component, boolean replaceAtLocation, boolean createUndoAction) {
        JsonObject payload = new JsonObject();
        payload.addProperty("path", path);
        // The component is serialized to JSON text and stored as a string property, so the payload
        // holds JSON nested inside a JSON string.
        payload.addProperty("component", gson.toJson(component));
        invokeStoreFunction("replaceComponent", gson.toJson(payload), replaceAtLocation, createUndoAction);
    }

    public void replaceComponentFromClipboard(String path, String clipboardContents) {
        try {
            List<ComponentConfig> configs = gson.fromJson(clipboardContents, ComponentConfig.COMPONENT_LIST_TYPE_TOKEN);

            // Only the first clipboard component is used, and it replaces the component in place
            // with an undo entry; an empty list throws on get(0), which is logged by the catch
            // below.
            replaceComponent(path, configs.get(0), true, true);
        } catch (Exception ex) {
            log.warn("Unable to de-serialize the clipboard data.", ex);
        }
    }

    public void wrapComponent(String path, ViewWorkspaceActions.WrapInType type) {
        JsonObject payload = new JsonObject();
        payload.addProperty("type", type.name());
        // Without a path only the wrap type is sent.
        if (path != null)
            payload.addProperty("path", path);
        invokeStoreFunction("wrapComponent", gson.toJson(payload));
    }

    public void addComponentsToContainer(String parentIndexPath, List<ComponentConfig> componentConfigs,
                                         @Nullable Rectangle location, @Nullable int[] childrenIndexes,
                                         boolean createUndoAction) {

        String componentConfigsJson = gson.toJson(componentConfigs);
        // A null location or null childrenIndexes is passed to JS as null.
        String preferredLocation = asPreferredLocation(location);
        String childIndexesJson = childrenIndexes == null ?
                                  null :
                                  gson.toJson(childrenIndexes);

        invokeStoreFunction("addComponentsToContainer", parentIndexPath, componentConfigsJson, preferredLocation,
                childIndexesJson, createUndoAction);
    }

    public void addComponents(List<ComponentConfig> componentConfigs, @Nullable Point point) {
        // A Rectangle built from a point has width and height 0, so asPreferredLocation sends only
        // x and y for it.
        Rectangle location = point == null ? null : new Rectangle(point);
        addComponents(componentConfigs, location);
    }

    /**
     * Adds new components to the top level of the view.
     *
     * @param componentConfigs the list of component configurations to be part of the components being added
     * @param location a location as something similar to a drop location where the add occurs (can be null)
     */
    public void addComponents(List<ComponentConfig> componentConfigs, Rectangle location) {
        String componentConfigsJson = gson.toJson(componentConfigs);
        String preferredLocation = asPreferredLocation(location);

        invokeStoreFunction("addComponents", componentConfigsJson, preferredLocation);
    }

    private String asPreferredLocation(@Nullable Rectangle location) {
        if (location == null)
            return null;

        JsonObject preferredLocation = new JsonObject();
        preferredLocation.addProperty("x", location.x);
        preferredLocation.addProperty("y", location.y);
        // Size is included only when both dimensions are positive: Rectangle(10,20,100,50) gives
        // {"x":10,"y":20,"width":100,"height":50}, while a 0x0 rectangle at (10,20) gives
        // {"x":10,"y":20}.
        if (location.width > 0 && location.height > 0) {
            preferredLocation.addProperty("width", location.width);
            preferredLocation.addProperty("height", location.height);
        }
        return preferredLocation.toString();
    }

    public CompletableFuture<JxValue> copySelection() {
        // The raw JxValue is returned unconverted, leaving the caller to decide how to read the JS
        // result.
        CompletableFuture<JxValue> result = invokeFunction("window._designerStore.selection",
                "selectedComponentsAsJson");

        return result;
    }

    public void disableEditorEvents() {
        invokeStoreFunction("disableEditorEvents");
    }

    public void enableEditorEvents() {
        invokeStoreFunction("enableEditorEvents");
    }

    @SuppressWarnings("unused")
    @JsAccessible
    public void copyJsonToClipboard() {
        Action copyAction = getContextInternal().getCopyAction();
        // Fires the designer's own copy action with this bridge as the event source, so a
        // JS-initiated copy goes through the same path as the designer's copy command.
        copyAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @JsAccessible
    public void pasteJsonFromClipboard() {
        Action pasteAction = getContextInternal().getPasteAction();
        pasteAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @SuppressWarnings("unused")
    @JsAccessible
    public void cutJsonToClipboard() {
        Action cutAction = getContextInternal().getCutAction();
        cutAction.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null));
    }

    @SuppressWarnings("unused")
    @JsAccessible
    public String getViewConfig(String resourcePath) {
        // A missing view is only logged at trace level, and the null config is still passed to
        // gson for serialization.
        ViewConfig config = getViewConfigInternal(resourcePath);
        if (config == null)
            log.tracef("A config was requested for view at '%s', but one was not found.", resourcePath);
        return gson.toJson(config, ViewConfig.class);
    }

    protected abstract ViewConfig getViewConfigInternal(String resourcePath);

    public void setPreview(boolean preview) {
        try {
            // The preview flag is passed to JS as a boolean argument; failures inside the JS call
            // come back on the future, which is not read here.
            invokeStoreFunction("setPreview", preview);
        } catch (Exception e) {
            log.warn("Exception thrown when trying to set new preview mode state in the bridge", e);
        }
    }

    /**
     * Gets the "symbolic path" of a component given some index path
     * @param indexPath the index path string
     * @return A future containing the symbolic path given
     */
    public CompletableFuture<List<String>> getSymbolicPath(String indexPath) {
        // When the JS result is not a string, "[]" is used, so the future yields an empty list
        // instead of failing.
        return invokeStoreFunction("getSymbolicPath", indexPath).thenApply(symbolicPath -> {
            return symbolicPath.asString().orElseGet(() -> {
                log.warnf("Symbolic path could not be determined for indexPath '%s'", indexPath);
                return "[]";
            });
        }).thenApply(sp -> {
            return ViewWorkspace.GSON.fromJson(sp, new TypeToken<List<String>>() {}.getType());
        });
    }

    public void stylesUpdated(String styles) {
        invokeStoreFunction("stylesUpdated", styles);
    }

    public void reloadSymbolStyles() {
        invokeStoreFunction("reloadSymbolStyles");
    }

    @JsAccessible
    public String getStyles() {
        return DesignerHook.get(getContextInternal()).getCombinedStyles();
    }

    @JsAccessible
    public String getSymbolStyles(String theme) {
        // Builds the symbol stylesheet for the requested theme from the designer hook's current
        // symbol properties each time JS asks for it.
        return SymbolStylesUtil.createSymbolStyles(DesignerHook.get(getContextInternal()).getSymbolProps(), theme);
    }

    public void setPipeMode(String pipeMode) {
        try {
            // The subclass hook runs right after the JS call is issued, whether or not the JS side
            // accepted the mode, since a JS failure is reported only on the discarded future.
            invokeFunction("window._designerStore.piping", "setPipeMode", pipeMode);
            onPipeModeChangeInternal(pipeMode);
        } catch (Exception e) {
            log.warn("Exception thrown when trying to set new piping mode state in the bridge", e);
        }
    }

    @JsAccessible
    public void onPipeModeChange(String pipeMode) {
        // Mode changes that start in the editor go straight to the subclass hook, without sending
        // anything back to JS.
        onPipeModeChangeInternal(pipeMode);
    }

    protected abstract void onPipeModeChangeInternal(String pipeMode);

    public void setPipeSelection(List<PipeSelectionDetail> details) {
        try {
            String pipeJson = gson.toJson(details);
            invokeFunction("window._designerStore.piping", "setPipeSelection", pipeJson);
            // A selection set from Java is reported to the hook with replaceComponentSelection
            // false.
            onPipeSelectionChangeInternal(details, false);
        } catch (Exception e) {
            log.warn("Exception thrown when trying to set new pipe selection in the bridge", e);
        }
    }

    @JsAccessible
    public void onPipeSelectionChange(String pipeSelection, boolean replaceComponentSelection) {
        // The JSON is parsed into PipeSelectionDetail objects, and the editor's
        // replaceComponentSelection flag is passed along unchanged.
        List<PipeSelectionDetail> details = gson.fromJson(pipeSelection, new TypeToken<List<PipeSelectionDetail>>() {}.getType());
        onPipeSelectionChangeInternal(details, replaceComponentSelection);
    }

    protected abstract void onPipeSelectionChangeInternal(List<PipeSelectionDetail> details, boolean replaceComponentSelection);

    public CompletableFuture<JxValue> copySelectedPipe() {
        CompletableFuture<JxValue> result = invokeFunction("window._designerStore.piping", "selectedPipesAsJson");
        return result;
    }

    public void pastePipes(List<PipeConfig> pipe, @Nullable Point point) {
        String pipeJson = gson.toJson(pipe);
        // With a point, its x and y are passed as two extra numeric arguments; without one, only
        // the pipe JSON is sent.
        if (point == null) {
            invokeFunction("window._designerStore.piping", "pastePipes", pipeJson);
        } else {
            invokeFunction("window._designerStore.piping", "pastePipes", pipeJson, point.x, point.y);
        }
    }

    public void deleteSelectedPipes() {
        try {
            // The catch only covers exceptions raised while the call is being made, because JS
            // failures are recorded on the returned future.
            invokeFunction("window._designerStore.piping", "deleteSelectedPipes");
        } catch (Exception e) {
            log.warn("Exception thrown when trying to delete selected pipe in the bridge", e);
        }
    }

    public void deleteSelectedPipeConnection() {
        try {
            invokeFunction("window._designerStore.piping", "deleteSelectedPipeConnection");
        } catch (Exception e) {
            log.warn("Exception thrown when trying to delete selected pipe in the bridge", e);
        }
    }

    public void shutdown() {
        log.trace("Shutting down JavaJs bridge.");
        try {
            // Unregistering uses the same listener instance that was registered in the
            // constructor; a failure is logged and does not stop shutdown.
            context.getEventBus().unregister(sdl);
        } catch (Exception e) {
            log.warnf("Could not unregister simulated disconnect listener.", e);
        }
    }

    private class SimulatedDisconnectListener {

        @Subscribe
        public void onSimulatedDisconnect(SimulatedDisconnectEvent event) {

            // The timeout from the event is forwarded unchanged to the editor's
            // simulateLostConnection, and the log message treats it as a number of seconds.
            final int timeout = event.getTimeout();

            log.infof("Designer requesting lost connection simulation with a timeout of %d seconds.", timeout);

            invokeStoreFunction("simulateLostConnection", timeout);
        }
    }
}
