/*
 * Connects the drawing editor web page with the Designer in both directions. The page calls the
 * JsAccessible methods, which parse their JSON arguments with the Perspective Gson and mostly post
 * an event on this bridge's own Guava EventBus from the Swing event thread, so subscribers
 * obtained through getEventBus run there. Java pushes data into the page by calling methods on the
 * window.__bridgeStore object through invokeStoreFunction, each call returning a future of the
 * wrapped JavaScript result. Applying edits is a two-step handshake: getForApply asks the page to
 * begin, and the page answers later through onApplyComplete.
 */
package com.garvozo.perspective.designer.drawingeditor;

import com.google.common.eventbus.EventBus;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.reflect.TypeToken;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.designer.model.JxValue;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.SvgImporterSingleComponent;
import com.garvozo.perspective.designer.workspace.events.DrawingContextMenu;
import com.garvozo.perspective.designer.workspace.events.DrawingEnabledActionsEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingOpenBindingEditorEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingPromptForAlignmentPaddingEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingPromptForViewboxPaddingEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingPropertyConfigChangeEvent;
import com.garvozo.perspective.designer.workspace.events.DrawingUndoDescriptionEvent;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.js.JsObject;

import java.awt.EventQueue;
import java.awt.Point;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Methods marked JsAccessible are entry points for the page, while the unannotated public methods
 * further down are the Java-to-page calls.
 */
@SuppressWarnings("unused") // This is all accessed through JxBrowser interop
public class DrawingEditorJsBridge {
    
    /**
     * Matches a whole base64 data URL: group 1 captures the MIME type before the semicolon and
     * group 2 the payload. The payload may hold only standard base64 alphabet and padding
     * characters, so URL-safe or line-broken payloads do not match.
     */
    private static final String EMBEDDED_IMAGE_URL_REGEX = "^data:([^;]+);base64,([A-Za-z0-9+/=]+)$";
    private static final Pattern EMBEDDED_IMAGE_URL_PATTERN = Pattern.compile(EMBEDDED_IMAGE_URL_REGEX);
    /**
     * Reused target type so Gson builds a List<String> rather than a raw list when parsing the
     * binding editor's property keys.
     */
    private static final Type STRING_LIST_TYPE = new TypeToken<List<String>>() {}.getType();

    /**
     * Private bus per bridge; Guava delivers events synchronously on the posting thread, and every
     * post in this class is wrapped in EventQueue.invokeLater, so handlers run on the Swing event
     * thread.
     */
    private final EventBus eventBus = new EventBus();
    
    private final Browser browser;

    protected final LoggerEx log = PerspectiveModule.getLogger("DrawingEditorJsBridge");
    protected final Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
    
    /**
     * Last model handed over by setComponent, and null until then; editorIsReady resends it so a
     * reloaded page gets the current model again.
     */
    private ComponentDetails component = null;

    /**
     * Pending result of the most recent getForApply, completed by onApplyComplete; a new
     * getForApply replaces it, so only the latest request is answered.
     */
    private CompletableFuture applyFuture;

    /**
     * Parser supplied with that same request, applied to the page's raw JSON reply together with
     * this bridge's Gson.
     */
    private BiFunction applyParseFunction;

    DrawingEditorJsBridge(Browser browser) {
        this.browser = browser;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    @JsAccessible
    public void openBindingEditor(String keys, String editorConfig, String editorValue) {
        // A parse failure in any of the three JSON arguments lands in the catch, so no event is
        // posted and the user sees an error dialog instead.
        try {
            log.tracef("Opening binding editor. Keys: %s, Config: %s", keys, editorConfig);
            List<String> propertyKeysList = gson.fromJson(keys, STRING_LIST_TYPE);
            BindingConfig bindingConfig = gson.fromJson(editorConfig, BindingConfig.class);
            JsonElement value = gson.fromJson(editorValue, JsonElement.class);

            // Parsing happens on the calling thread; only the event post moves to the Swing event
            // thread.
            EventQueue.invokeLater(() ->
                eventBus.post(new DrawingOpenBindingEditorEvent(propertyKeysList, bindingConfig, value))
            );
        } catch (Exception e) {
            log.error("Failed to parse Binding Editor config from JS", e);
            EventQueue.invokeLater(() -> ErrorUtil.showError("Failed to parse Binding Editor config from JS", e, false));
        }
    }

    @JsAccessible
    public void editorIsReady() {
        // The page signals that it has loaded and receives the current model to initialise its
        // store.
        invokeStoreFunction("initModelStore", gson.toJson(component));
    }

    @JsAccessible
    public void showDevTools() {
        browser.devTools().show();
    }

    @JsAccessible
    public void promptForAlignmentPadding(String type, int defaultPadding) {
        EventQueue.invokeLater(() ->
            eventBus.post(new DrawingPromptForAlignmentPaddingEvent(type, defaultPadding))
        );
    }

    @JsAccessible
    public void promptForViewboxPadding(int defaultPadding) {
        EventQueue.invokeLater(() ->
            eventBus.post(new DrawingPromptForViewboxPaddingEvent(defaultPadding))
        );
    }

    @JsAccessible
    public void onContextMenu(String pointJson) {
        // Parsed reflectively by Gson, so {"x":10,"y":20} becomes a Point at (10, 20); malformed
        // JSON is not caught here, unlike in openBindingEditor.
        Point point = gson.fromJson(pointJson, Point.class);
        EventQueue.invokeLater(() -> eventBus.post(new DrawingContextMenu(point)));
    }

    @JsAccessible
    public void onEnabledActionsChange(String enabledActionsJson) {
        Set<String> enabledActions = gson.fromJson(enabledActionsJson, new TypeToken<Set<String>>() {}.getType());
        EventQueue.invokeLater(() -> eventBus.post(new DrawingEnabledActionsEvent(enabledActions)));
    }

    @JsAccessible
    public void onSvgDropped(String dataUrl, String dropLocation) {
        Matcher matcher = EMBEDDED_IMAGE_URL_PATTERN.matcher(dataUrl);
        // Anything that is not a matching base64 data URL, or whose MIME type is not
        // image/svg+xml, is ignored without logging.
        if (matcher.matches()) {
            var mimeType = matcher.group(1);
            if ("image/svg+xml".equals(mimeType)) {
                var base64Data = matcher.group(2);
                // The payload is decoded to bytes and read as UTF-8 SVG text.
                var svgParser = new SvgImporterSingleComponent(
                    "",
                    new String(Base64.getDecoder().decode(base64Data), StandardCharsets.UTF_8));

                // The parsed component's props go back to the page together with the unchanged
                // drop location string; a parse error is only logged, so the page receives no
                // reply in that case.
                svgParser
                    .start()
                    .whenComplete((result, error) -> {
                        if (result != null) {
                            invokeStoreFunction("onSvgParsed", gson.toJson(result.getComponent().props), dropLocation);
                        }

                        if (error != null) {
                            log.error("Unable to parse SVG.", error);
                        }
                    });
            }
        }
    }

    @JsAccessible
    public void onUndoDescriptionChange(String undoDescription, String executeDescription) {
        EventQueue.invokeLater(() -> {
            eventBus.post(new DrawingUndoDescriptionEvent(undoDescription, executeDescription));
        });
    }

    // Java -> Editor API

    public void setComponent(ComponentDetails component) {
        // Stored before sending so that a later editorIsReady, for example after a page reload,
        // pushes the same model.
        this.component = component;
        invokeStoreFunction("initModelStore", gson.toJson(this.component));
    }

    public void alterPropertyConfigs(DrawingPropertyConfigChangeEvent event) {
        invokeStoreFunction("alterPropertyConfigs", gson.toJson(event));
    }

    public void alignWithPadding(String type, int padding) {
        invokeStoreFunction("alignWithPadding", type, padding);
    }

    public void resizeViewboxToContentWithPadding(int padding) {
        invokeStoreFunction("resizeViewboxToContentWithPadding", padding);
    }

    /**
     * The returned future completes only when the page answers through onApplyComplete, at which
     * point the parser turns the JSON reply into T.
     */
    public <T> CompletableFuture<T> getForApply(BiFunction<String, Gson, T> parse) {
        this.applyParseFunction = parse;
        this.applyFuture = new CompletableFuture();
        invokeStoreFunction("beginApply");
        return this.applyFuture;
    }

    @JsAccessible
    public void onApplyComplete(String update) {
        // Requires a prior getForApply, since both fields start null; the parser runs on whichever
        // thread delivered this call from the page.
        applyFuture.complete(applyParseFunction.apply(update, gson));
    }

    private CompletableFuture<JxValue> invokeFunction(String objectPath, String methodName, Object... args) {
        // Trace level adds the full Java call stack to locate the Java caller; debug level logs
        // only the target, method and arguments.
        if (log.isDebugEnabled() || log.isTraceEnabled()) {
            if (log.isTraceEnabled()) {
                var stacktrace = Stream.of(Thread.currentThread().getStackTrace())
                    .map(ele -> "    " + ele)
                    .collect(Collectors.joining("\n"));

                log.tracef("invokeFunction(\"%s\", \"%s\", %s), callstack:\n%s", objectPath, methodName, Arrays.toString(args), stacktrace);
            } else {
                log.debugf("invokeFunction(\"%s\", \"%s\", %s)", objectPath, methodName, Arrays.toString(args));
            }
        }

        CompletableFuture<JxValue> future = new CompletableFuture<>();

        // A closed browser or a missing main frame fails the future instead of throwing, so
        // callers see these errors only through the future.
        if(!browser.isClosed()) {

            browser.mainFrame().ifPresentOrElse(
                frame -> {
                    // Evaluates the path expression, such as window.__bridgeStore, in the page; a
                    // result that is not a JS object with the requested method is only logged at
                    // debug level.
                    Object result = frame.executeJavaScript(objectPath);
                    log.tracef("Result type of objectPath '%s' is '%s'", objectPath, (result == null) ? "null" : result.getClass());

                    if (result instanceof JsObject && ((JsObject) result).hasProperty(methodName)) {
                        try {
                            // A JavaScript exception or an IllegalStateException from the call
                            // fails the future rather than propagating to the caller.
                            Object returnedValue = ((JsObject) result).call(methodName, args);
                            JxValue wrappedValue = new JxValue(returnedValue);
                            future.complete(wrappedValue);
                        } catch (JsException | IllegalStateException jse) {
                            log.warnf("Exception when invoking '%s' on JsObject at %s", methodName, objectPath);
                            future.completeExceptionally(jse);
                        }
                    } else {
                        log.debugf("Bridge target '%s' received unexpected return type '%s' ", objectPath, ((result == null) ? "null" : result.getClass()));
                    }
                },
                () -> future.completeExceptionally(new RuntimeException("Browser Frame was not present!")));
        }
        else {
            future.completeExceptionally(new RuntimeException("Functions cannot be executed on a closed browser!"));
        }

        return future;
    }

    /**
     * Every Java-to-page call in this class funnels through here, targeting the store object that
     * the page exposes on window.
     */
    protected CompletableFuture<JxValue> invokeStoreFunction(final String functionName, Object... args) {
        return invokeFunction("window.__bridgeStore", functionName, args);
    }
}
