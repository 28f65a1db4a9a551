// Stand-in for the module's browser client page that the embedded browser loads (the renderer is not rebuilt).
package com.teamdev.jxbrowser.internal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.teamdev.jxbrowser.js.JsAccessible;
import com.teamdev.jxbrowser.js.JsException;
import com.teamdev.jxbrowser.navigation.LoadUrlParams;
import com.teamdev.jxbrowser.net.HttpHeader;
import com.teamdev.jxbrowser.net.Network;
import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.callback.BeforeStartTransactionCallback;

import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page that draws nothing. Its window holds the designer store ({@code window._designerStore}) that the bridge of
 * a view or session props editor ({@code window._java}) calls, and the drawing editor's store
 * ({@code window.__bridgeStore}, bridge {@code window.__java}). Once told the bridge is ready, the designer store
 * takes the config the bridge hands it (the opened view, or the session props where there is no view), applies the
 * module's edits to that JSON, answers queries from it and reports back through the bridge. The renderer's own
 * calls (drawing, pipes, tools, alignment, preview, styles) are accepted and do nothing.
 * <p>
 * The page holds the design page's socket to the gateway that its URL names, as the client does: a view's page sends
 * the opened view there (the session props page a session-only init), forwards what the bridge sends on
 * {@code connection.webSocket}, hands each edit on to the design session (config changes as they are, property
 * values as a client's sync, component edits as a re-sync of the view's root) and hands the binding previews the
 * gateway computes to the bridge. The socket closes with the page.
 * <p>
 * Components are addressed by index path: "" is the view, "0" its root container, "0:1" the root's second child;
 * "session" is the session in the session props editor. Component details carry each scope qualified, as the
 * property editor reads them: {@code {"$":["map"],...}}, {@code {"$":["array"],"$a":[...]}},
 * {@code {"$":["qv"],"$v":value}}.
 */
public final class DesignerPage {
    private static final Logger log = LoggerFactory.getLogger("DesignerPage");
    private static final Pattern PROPERTY_PATH = Pattern.compile("([^.\\[\\]]+)|\\[(\\d+)]");
    private static final String[][] CONFIG_FIELDS = {
        {"changedBinding", "binding", "removedBinding"},
        {"changedScript", "onChange", "removedScript"},
        {"parameterDirection", "paramDirection", null},
        {"persistent", "persistent", null},
        {"access", "access", null}};

    private final PageObject window = new PageObject();
    private final PageObject deepSelectionStore = new PageObject();
    private JsonObject config = new JsonObject();
    private boolean session;
    private String viewPath;
    private List<String> selection = new ArrayList<>();
    private String deepSelection = "0";
    private JsonObject drawing = new JsonObject();
    private final LoadUrlParams request;
    private final Network network;
    private final WebSocketClient client = new WebSocketClient();
    private final List<String> unsent = new ArrayList<>();
    private volatile Session socket;
    private boolean started;
    private boolean closed;
    private long syncs;
    private long startSync;
    private long changeIds;

    public DesignerPage(LoadUrlParams request, Network network) {
        this.request = request;
        this.network = network;
        PageObject store = new PageObject();
        on(store, "setBridgeReady", args -> load());
        on(store, "beginSave", args -> java("onSaveComplete", (session ? config : wrap("viewConfig", config)).toString()));
        on(store, "getComponentDetailsJSON", args -> {
            JsonObject details = details(string(args, 0));
            return details == null ? null : details.toString();
        });
        on(store, "getSymbolicPath", args -> symbolicPath(string(args, 0)));
        on(store, "getViewPermissions", args -> {
            JsonElement permissions = config.get("permissions");
            return permissions == null || permissions.isJsonNull() ? null : permissions.toString();
        });
        on(store, "alterViewPermissions", args -> {
            config.add("permissions", parse(args[0]));
            return structureChanged();
        });
        on(store, "writeProperty", args -> writeProperty(object(args, 0), bool(args, 1)));
        on(store, "writeProperties", args -> writeProperties(object(args, 0)));
        on(store, "insertProperty", args -> editParent(object(args, 0), (parent, change) -> {
            if (parent instanceof JsonArray array) {
                array.asList().add(Math.min(change.get("index").getAsInt(), array.size()), parse(change.get("valueAsJson").getAsString()));
            }
        }));
        on(store, "removeProperty", args -> editParent(removalUndo(object(args, 0), bool(args, 1)), (parent, change) -> {
            if (present(change, "name") && parent instanceof JsonObject object) {
                object.remove(change.get("name").getAsString());
            } else if (parent instanceof JsonArray array && change.get("index").getAsInt() < array.size()) {
                array.remove(change.get("index").getAsInt());
            }
        }));
        on(store, "renameProperty", args -> editParent(undoable(object(args, 0), bool(args, 1), "undo-rename-property"), (parent, change) -> {
            if (parent instanceof JsonObject object && object.has(change.get("oldName").getAsString())) {
                List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(object.entrySet());
                entries.forEach(entry -> object.remove(entry.getKey()));
                entries.forEach(entry -> object.add(entry.getKey().equals(change.get("oldName").getAsString())
                    ? change.get("newName").getAsString() : entry.getKey(), entry.getValue()));
            }
        }));
        on(store, "reorderProperty", args -> editParent(object(args, 0), (parent, change) -> {
            if (parent instanceof JsonArray array && change.get("oldIndex").getAsInt() < array.size()) {
                List<JsonElement> list = array.asList();
                list.add(Math.min(change.get("newIndex").getAsInt(), list.size() - 1), list.remove(change.get("oldIndex").getAsInt()));
            }
        }));
        on(store, "alterPropertyConfig", args -> alterPropertyConfig(object(args, 0), bool(args, 1)));
        on(store, "alterEventConfig", args -> replaceMember(object(args, 0), "eventConfig", "events", "undo-alter-events", "alter-component-events"));
        on(store, "alterScriptConfig", args -> replaceMember(object(args, 0), "scriptConfig", "scripts", "undo-alter-scripts", "alter-component-scripts"));
        on(store, "removeChildPropertyConfigs", args -> {
            JsonObject component = component(string(args, 0));
            if (component != null) {
                String key = propertyKey(string(args, 1), string(args, 2));
                new ArrayList<>(scope(component, "propConfig").keySet()).stream()
                    .filter(child -> child.startsWith(key + ".") || child.startsWith(key + "["))
                    .forEach(scope(component, "propConfig")::remove);
                configChanged(string(args, 0));
            }
            return null;
        });
        on(store, "updateSessionPropConfig", args -> {
            config.add("propConfig", parse(args[0]));
            return configChanged("session");
        });
        on(store, "updateSessionSelection", args -> select(selection));
        on(store, "addComponents", args -> {
            JsonObject container = component(deepSelection);
            boolean isContainer = container != null && (container.get("children") instanceof JsonArray
                || String.valueOf(string(container, "type")).startsWith("ia.container"));
            return addComponents(isContainer ? deepSelection : "0", parse(args[0]).getAsJsonArray(), string(args, 1), null, true);
        });
        on(store, "addComponentsToContainer", args -> addComponents(string(args, 0), parse(args[1]).getAsJsonArray(),
            string(args, 2), args.length > 3 && args[3] != null ? parse(args[3]).getAsJsonArray() : null, bool(args, 4)));
        on(store, "deleteComponents", args -> deleteComponents(strings(parse(args[0])), bool(args, 1)));
        on(store, "deleteSelectedComponents", args -> deleteComponents(selection, true));
        on(store, "replaceComponent", args -> {
            JsonObject change = object(args, 0);
            String path = string(change, "path");
            JsonObject replaced = component(path);
            JsonObject replacement = parse(string(change, "component")).getAsJsonObject();
            if (replaced != null && bool(args, 1) && replaced.has("position")) {
                replacement.add("position", replaced.get("position"));
            }
            if (replaced != null && bool(args, 2)) {
                JsonObject info = wrap("path", path);
                info.add("undo", replaced);
                info.add("redo", replacement);
                java("onUndoableAction", "undo-replace", info.toString());
            }
            return replaced == null ? null : replace(path, replacement);
        });
        on(store, "wrapComponent", args -> wrapComponent(object(args, 0)));
        on(store, "setChildrenIndexes", args -> {
            JsonObject change = object(args, 0);
            JsonObject parent = component(string(change, "path"));
            if (parent != null) {
                JsonArray children = children(parent);
                List<JsonElement> reordered = new ArrayList<>();
                change.getAsJsonArray("newChildrenIndexes").forEach(index -> reordered.add(children.get(index.getAsInt())));
                children.asList().clear();
                reordered.forEach(children::add);
                componentsChanged();
            }
            return null;
        });
        on(store, "reorderSelectedComponents", args -> reorderSelected(parse(args[0]).getAsString()));
        on(store, "applyDrawing", args -> {
            JsonObject change = object(args, 0);
            JsonObject component = component(string(change, "componentIndexPath"));
            if (component != null) {
                JsonObject applied = parse(string(change, "valueAsJson")).getAsJsonObject();
                if (bool(args, 1)) {
                    JsonObject before = new JsonObject();
                    applied.keySet().forEach(key -> before.add(key, read(component, key)));
                    JsonObject undo = wrap("componentIndexPath", string(change, "componentIndexPath"));
                    undo.addProperty("valueAsJson", before.toString());
                    JsonObject info = wrap("execute", change);
                    info.add("undo", undo);
                    java("onUndoableAction", "undo-apply-drawing", info.toString());
                }
                applied.entrySet().forEach(entry -> component.add(entry.getKey(), entry.getValue()));
                propertiesChanged(List.of(string(change, "componentIndexPath")), "props");
                resync();
                configChanged(string(change, "componentIndexPath"));
            }
            return null;
        });
        ignore(store, "activateComponentTool", "convertComponentToDrawing", "convertPipesToDrawing", "convertSelectionToDrawing",
            "flattenSelectedSvg", "alignSelectedComponents", "disableEditorEvents", "enableEditorEvents", "setPreview",
            "stylesUpdated", "reloadSymbolStyles", "simulateLostConnection");

        PageObject selectionStore = new PageObject();
        on(selectionStore, "setSelectionJson", args -> select(strings(parse(args[0]))));
        on(selectionStore, "setDeepSelection", args -> deepSelect(string(args, 0)));
        on(selectionStore, "selectedComponentsAsJson", args -> {
            JsonArray components = new JsonArray();
            selection.stream().filter(path -> !path.isEmpty()).map(this::component).forEach(components::add);
            return components.toString();
        });
        selectionStore.putProperty("deepSelection", deepSelectionStore);
        store.putProperty("selection", selectionStore);
        PageObject page = new PageObject();
        ignore(page, "notifyViewUpdated");
        store.putProperty("page", page);
        PageObject piping = new PageObject();
        ignore(piping, "setPipeMode", "setPipeSelection", "pastePipes", "deleteSelectedPipes", "deleteSelectedPipeConnection",
            "selectedPipesAsJson", "getEffectivePipeSelectionAppearance");
        store.putProperty("piping", piping);
        PageObject connection = new PageObject();
        PageObject webSocket = new PageObject();
        on(webSocket, "send", args -> send(string(args, 0)));
        connection.putProperty("webSocket", webSocket);
        store.putProperty("connection", connection);
        window.putProperty("_designerStore", store);

        PageObject drawingStore = new PageObject();
        on(drawingStore, "setBridgeReady", args -> callJava("__java", "editorIsReady"));
        on(drawingStore, "initModelStore", args -> {
            drawing = args[0] == null || parse(args[0]).isJsonNull() ? new JsonObject() : parse(args[0]).getAsJsonObject();
            return null;
        });
        on(drawingStore, "alterPropertyConfigs", args -> {
            object(args, 0).getAsJsonArray("changes").forEach(change -> {
                JsonObject configs = scope(drawing, "propConfig");
                String key = propertyKey(change.getAsJsonObject().getAsJsonObject("propertyKey"));
                JsonObject altered = alterConfig(member(configs, key) == null ? new JsonObject() : member(configs, key), change.getAsJsonObject());
                configs.remove(key);
                if (altered.size() > 0) {
                    configs.add(key, altered);
                }
            });
            return null;
        });
        on(drawingStore, "beginApply", args -> {
            JsonObject applied = wrap("props", read(drawing, "unencodedProps"));
            applied.add("propConfig", read(drawing, "propConfig"));
            return callJava("__java", "onApplyComplete", applied.toString());
        });
        ignore(drawingStore, "alignWithPadding", "resizeViewboxToContentWithPadding", "onSvgParsed", "actionPerformed");
        window.putProperty("__bridgeStore", drawingStore);
    }

    public PageFrame frame() {
        return new PageFrame(window);
    }

    private Object load() {
        String init = (String) java("getInitMsg");
        JsonElement view = parse(init).getAsJsonObject().get("viewConfig");
        session = view == null || !view.isJsonObject();
        if (session) {
            config = parse(java("getSessionProps")).getAsJsonObject();
            CompletableFuture.runAsync(() -> connect("designer-sessiononly-init:" + init));
            return select(List.of("session"));
        }
        config = view.getAsJsonObject();
        viewPath = (String) java("getOwnViewPath");
        CompletableFuture.runAsync(() -> connect("designer-view-init:" + init));
        structureChanged();
        return deepSelect("0");
    }

    // ---- the page's socket to the gateway ----

    /**
     * Says hello to the gateway for the page that the view editor posted (project and tab), with the headers the
     * browser adds to each request (the designer's session id), opens the page's socket with the token it gets and
     * sends the init message (the opened view, or a session-only init for the session props); a view starts once the
     * design session is ready.
     */
    private void connect(String init) {
        try {
            URI url = URI.create(request.url());
            JsonObject params = params();
            String page = URLEncoder.encode(string(params, "projectName"), StandardCharsets.UTF_8) + "/"
                + URLEncoder.encode(string(params, "tabId"), StandardCharsets.UTF_8);
            URI helloUrl = url.resolve("/data/perspective/hello/" + page);
            // The hello request goes out through a new java.net.http client rather than the
            // engine's network, so Chromium's proxy settings, cookies and cache take no part, as
            // they would for a page in JxBrowser.
            HttpRequest.Builder hello = HttpRequest.newBuilder(helloUrl).POST(HttpRequest.BodyPublishers.noBody());
            headers(helloUrl).forEach(header -> hello.header(header.name(), header.value()));
            String token = string(parse(HttpClient.newHttpClient().send(hello.build(), HttpResponse.BodyHandlers.ofString())
                .body()).getAsJsonObject(), "token");
            URI pws = URI.create(url.getScheme().replace("http", "ws") + "://" + url.getRawAuthority() + "/system/pws/" + page + "?token=" + token);
            ClientUpgradeRequest upgrade = new ClientUpgradeRequest();
            headers(pws).forEach(header -> upgrade.setHeader(header.name(), header.value()));
            synchronized (this) {
                if (!closed) {
                    client.start();
                }
            }
            socket = client.connect(new WebSocketAdapter() {
                @Override
                public void onWebSocketText(String message) {
                    receive(message, string(params, "tabId"));
                }
            }, pws, upgrade).get(10, TimeUnit.SECONDS);
            socket.getRemote().sendString(init);
        } catch (Exception e) {
            log.warn("The page could not open its socket to the gateway at {}", request.url(), e);
        }
    }

    /** The page that the view editor posted: its project and tab. */
    private JsonObject params() {
        return parse(request.uploadData() != null ? request.uploadData() : request.postData()).getAsJsonObject();
    }

    /**
     * The callback is asked once here, with an empty header list, and only the headers it returns
     * as an override are sent. JxBrowser calls it from its network stack for each request with
     * that request's own headers, and those headers stay when the callback proceeds.
     */
    private List<HttpHeader> headers(URI url) {
        return network.callback(BeforeStartTransactionCallback.class)
            .flatMap(callback -> callback.on(new BeforeStartTransactionCallback.Params(new UrlRequest(url.toString()), List.of())).httpHeaders())
            .orElse(List.of());
    }

    private void receive(String message, String tabId) {
        String protocol = message.substring(0, Math.max(message.indexOf(':'), 0));
        if (protocol.equals("design-session-ready")) {
            JsonObject start = wrap("resourcePath", tabId);
            start.addProperty("mountPath", "D");
            start.add("params", new JsonObject());
            synchronized (this) {
                if (session) {
                    start();
                } else {
                    // the view runs once the gateway has answered a sync of it sent after view-start: edits wait for that
                    socket.getRemote().sendStringByFuture("client-start:{}");
                    socket.getRemote().sendStringByFuture("view-start:" + start);
                    socket.getRemote().sendStringByFuture("sync:" + syncMessage(new JsonObject()));
                    startSync = syncs;
                }
            }
        } else if (protocol.equals("client-value-update") && !started
            && parse(message.substring(protocol.length() + 1)).getAsJsonObject().getAsJsonArray("sync").contains(new JsonPrimitive(startSync))) {
            synchronized (this) {
                start();
            }
        } else if (protocol.equals("binding-edit-value-update")) {
            java("onBindingPreviewValue", message.substring(protocol.length() + 1));
        } else if (protocol.equals("view-structure-resync")) {
            synchronized (this) {
                resync();
            }
        }
    }

    private void start() {
        started = true;
        unsent.forEach(this::send);
        unsent.clear();
    }

    /** Sends a message on the page's socket, or keeps it until the view has started. */
    private synchronized Object send(String message) {
        if (started) {
            socket.getRemote().sendStringByFuture(message);
        } else {
            unsent.add(message);
        }
        return null;
    }

    /**
     * Sends what an edit left at a property path (the whole scope for an empty path) in one scope of each component
     * to the design session, as a client's property write does: a view's components by their path in the view that
     * the page's view-start names, the session props page's "session" as the session's own scope.
     */
    private void sync(List<String> paths, String scope, String propertyPath) {
        JsonObject writes = new JsonObject();
        paths.stream().filter(path -> component(path) != null).forEach(path -> {
            JsonObject values = read(component(path), scope);
            writes.add(session ? scope : path + "." + scope,
                propertyPath == null || propertyPath.isEmpty() ? values : wrap(propertyPath, get(values, propertyPath(propertyPath))));
        });
        if (writes.size() > 0) {
            send("sync:" + syncMessage(writes));
        }
    }

    /** The page's next sync message, writing to its view (or, on the session props page, to the session). */
    private JsonObject syncMessage(JsonObject writes) {
        JsonObject message = new JsonObject();
        message.addProperty("sync", ++syncs);
        message.add("views", session ? new JsonObject() : wrap(string(params(), "tabId") + "@D", writes));
        message.add("page", new JsonObject());
        message.add("session", session ? writes : new JsonObject());
        message.add("events", new JsonArray());
        return message;
    }

    /** Sends the page's copy of the view's root to the design session as one structure change, a re-sync ("3"). */
    private void resync() {
        if (!session && member(config, "root") != null) {
            JsonObject change = wrap("changeType", "3");
            change.add("update", member(config, "root"));
            JsonObject message = new JsonObject();
            message.addProperty("changeId", ++changeIds);
            message.add("update", new JsonArray());
            message.getAsJsonArray("update").add(change);
            send("view-structure-change:" + message);
        }
    }

    /** Closes the page's socket: the page is gone. */
    public synchronized void close() {
        closed = true;
        try {
            client.stop();
        } catch (Exception e) {
            log.warn("The page's socket did not close", e);
        }
    }

    // ---- queries ----

    private JsonObject component(String path) {
        if (path == null) {
            return null;
        } else if (session) {
            return "session".equals(path) ? config : null;
        } else if (path.isEmpty()) {
            return config;
        }
        String[] indexes = path.split(":");
        JsonObject component = "0".equals(indexes[0]) ? member(config, "root") : null;
        for (int i = 1; i < indexes.length && component != null; i++) {
            JsonArray children = component.get("children") instanceof JsonArray array ? array : new JsonArray();
            int index = indexes[i].matches("\\d+") ? Integer.parseInt(indexes[i]) : -1;
            component = index >= 0 && index < children.size() ? member(children.get(index)) : null;
        }
        return component;
    }

    private String type(String path) {
        return session ? "session" : path.isEmpty() ? "view" : string(component(path), "type");
    }

    private JsonObject details(String path) {
        JsonObject component = component(path);
        if (component == null) {
            return null;
        }
        JsonObject details = new JsonObject();
        details.addProperty("path", path);
        details.addProperty("componentType", type(path));
        List<String> scopes = session ? List.of("props", "custom")
            : path.isEmpty() ? List.of("props", "custom", "params") : List.of("props", "meta", "position", "custom");
        scopes.forEach(scope -> details.add(scope, encode(read(component, scope))));
        details.add("propConfig", read(component, "propConfig"));
        details.add("eventConfig", read(component, "events"));
        if (!session && !path.isEmpty()) {
            details.add("scriptConfig", read(component, "scripts"));
        }
        details.add("designerState", new JsonObject());
        details.add("unencodedProps", read(component, "props"));
        return details;
    }

    private String symbolicPath(String path) {
        JsonArray names = new JsonArray();
        if (session || path == null || path.isEmpty()) {
            names.add(session ? "session" : "view");
        } else {
            String[] indexes = path.split(":");
            for (int i = 1; i <= indexes.length; i++) {
                JsonObject component = component(String.join(":", Arrays.copyOfRange(indexes, 0, i)));
                if (component == null) {
                    return null;
                }
                names.add(string(member(component, "meta"), "name"));
            }
        }
        return names.toString();
    }

    private static JsonObject encode(JsonElement value) {
        if (value instanceof JsonObject object && object.has("$")) {
            return object;
        }
        JsonObject encoded = new JsonObject();
        JsonArray meta = new JsonArray();
        encoded.add("$", meta);
        if (value instanceof JsonObject object) {
            meta.add("map");
            object.entrySet().forEach(entry -> encoded.add(entry.getKey(), encode(entry.getValue())));
        } else if (value instanceof JsonArray array) {
            meta.add("array");
            JsonArray items = new JsonArray();
            array.forEach(item -> items.add(encode(item)));
            encoded.add("$a", items);
        } else {
            meta.add("qv");
            encoded.add("$v", value == null ? JsonNull.INSTANCE : value);
        }
        return encoded;
    }

    // ---- what the page tells the bridge ----

    private Object select(List<String> paths) {
        selection = paths.stream().filter(path -> component(path) != null).distinct().toList();
        JsonArray details = new JsonArray();
        selection.forEach(path -> details.add(details(path)));
        return java("onSelectionChange", viewPath, details.toString());
    }

    private Object deepSelect(String path) {
        if (component(path) != null) {
            deepSelection = path;
            deepSelectionStore.putProperty("component", componentStore(path));
            JsonObject message = wrap("path", path);
            message.addProperty("type", type(path));
            java("onDeepSelectionChange", message.toString());
        }
        return null;
    }

    /** The deep-selected component's own store, which its design delegate writes through. */
    private PageObject componentStore(String path) {
        PageObject store = new PageObject();
        JsonObject designerState = new JsonObject();
        Function<String, Object> updated = scope -> {
            JsonObject update = wrap("props", read(component(path), "props"));
            update.add("designerState", designerState);
            propertiesChanged(List.of(path), scope);
            return java("onDeepSelectionPropsUpdated", update.toString());
        };
        on(store, "writeToProps", args -> {
            if (component(path) == null) {
                return null;
            }
            set(scope(component(path), "props"), propertyPath(string(args, 0)), parse(args[1]));
            sync(List.of(path), "props", string(args, 0));
            return updated.apply("props");
        });
        on(store, "updateDesignerState", args -> {
            parse(args[0]).getAsJsonObject().entrySet().forEach(entry -> designerState.add(entry.getKey(), entry.getValue()));
            return updated.apply("props");
        });
        return store;
    }

    private Object structureChanged() {
        if (session) {
            return null;
        }
        JsonObject structure = flags(config);
        structure.addProperty("resourcePath", viewPath);
        structure.addProperty("hasPermissions", !isEmpty(config.get("permissions")));
        if (member(config, "root") != null) {
            structure.add("root", componentStructure(member(config, "root"), "0"));
        }
        return java("onStructureChange", structure.toString());
    }

    private static JsonObject componentStructure(JsonObject component, String path) {
        JsonObject structure = flags(component);
        structure.addProperty("name", string(member(component, "meta"), "name"));
        structure.addProperty("type", string(component, "type"));
        structure.addProperty("path", path);
        JsonObject scripts = read(component, "scripts");
        structure.addProperty("hasCustomMethods", !isEmpty(scripts.get("customMethods")));
        structure.addProperty("hasMessageHandlers", !isEmpty(scripts.get("messageHandlers")));
        structure.addProperty("hasExtensionFunctions", !isEmpty(scripts.get("extensionFunctions")));
        JsonArray children = new JsonArray();
        JsonArray configs = component.get("children") instanceof JsonArray array ? array : new JsonArray();
        for (int i = 0; i < configs.size(); i++) {
            children.add(componentStructure(configs.get(i).getAsJsonObject(), path + ":" + i));
        }
        structure.add("children", children);
        return structure;
    }

    private static JsonObject flags(JsonObject component) {
        JsonObject flags = new JsonObject();
        List<JsonElement> configs = new ArrayList<>(read(component, "propConfig").asMap().values());
        flags.addProperty("hasBindings", configs.stream().anyMatch(config -> !isEmpty(member(config) == null ? null : member(config).get("binding"))));
        flags.addProperty("hasPropertyChangeScripts", configs.stream().anyMatch(config -> !isEmpty(member(config) == null ? null : member(config).get("onChange"))));
        flags.addProperty("hasEvents", !isEmpty(component.get("events")));
        return flags;
    }

    private Object propertiesChanged(List<String> paths, String scope) {
        JsonObject changes = new JsonObject();
        paths.stream().filter(selection::contains).filter(path -> component(path) != null)
            .forEach(path -> changes.add(path, wrap(scope, encode(read(component(path), scope)))));
        return changes.size() == 0 ? null : java("onSelectionPropertyChange", viewPath, changes.toString());
    }

    private Object componentsChanged() {
        resync();
        return structureChanged();
    }

    private Object configChanged(String path) {
        if (selection.contains(path)) {
            JsonArray details = new JsonArray();
            details.add(details(path));
            java("onSelectionConfigUpdated", details.toString());
        }
        return structureChanged();
    }

    // ---- edits ----

    private Object writeProperty(JsonObject change, boolean undoable) {
        String scope = string(change, "scope");
        List<Object> path = propertyPath(string(change, "propertyPath"));
        JsonElement value = parse(string(change, "valueAsJson"));
        List<String> paths = strings(change.get("componentIndexPaths"));
        JsonArray previous = new JsonArray();
        for (String componentPath : paths) {
            JsonObject component = component(componentPath);
            if (component != null) {
                JsonObject undo = wrap("componentIndexPath", componentPath);
                if (get(scope(component, scope), path) != null) {
                    undo.add("value", get(scope(component, scope), path));
                }
                previous.add(undo);
                if (path.isEmpty() && value.isJsonObject()) {
                    component.add(scope, value.deepCopy());
                } else if (!path.isEmpty()) {
                    set(scope(component, scope), path, value.deepCopy());
                }
            }
        }
        if (undoable && !path.isEmpty()) {
            JsonObject info = wrap("change", change);
            info.add("undo", previous);
            info.addProperty("pathToParent", propertyPath(path.subList(0, path.size() - 1)));
            Object last = path.get(path.size() - 1);
            if (last instanceof Integer index) {
                info.addProperty("index", index);
            } else {
                info.addProperty("name", (String) last);
            }
            java("onUndoableAction", "undo-write-property", info.toString());
        }
        sync(paths, scope, string(change, "propertyPath"));
        propertiesChanged(paths, scope);
        return "meta".equals(scope) ? structureChanged() : null;
    }

    /** Writes {path: {property: value}} into one scope of each component named. */
    private Object writeProperties(JsonObject change) {
        String scope = string(change, "scope");
        JsonObject properties = member(change.get("properties"));
        if (properties != null) {
            properties.entrySet().stream().filter(entry -> component(entry.getKey()) != null && entry.getValue().isJsonObject())
                .forEach(entry -> entry.getValue().getAsJsonObject().entrySet()
                    .forEach(property -> {
                        scope(component(entry.getKey()), scope).add(property.getKey(), property.getValue());
                        sync(List.of(entry.getKey()), scope, property.getKey());
                    }));
            propertiesChanged(new ArrayList<>(properties.keySet()), scope);
        }
        return null;
    }

    /** Reports a change as undoable with the change itself as what undo needs; returns the change. */
    private JsonObject undoable(JsonObject change, boolean undoable, String undoKey) {
        if (undoable) {
            java("onUndoableAction", undoKey, change.toString());
        }
        return change;
    }

    /** Reports a removal as undoable with the values it removes; returns the change. */
    private JsonObject removalUndo(JsonObject change, boolean undoable) {
        List<Object> path = propertyPath(string(change, "pathToParent"));
        path.add(present(change, "name") ? string(change, "name") : (Object) change.get("index").getAsInt());
        JsonArray previous = new JsonArray();
        strings(change.get("componentIndexPaths")).stream().filter(componentPath -> component(componentPath) != null).forEach(componentPath -> {
            JsonObject undo = wrap("componentIndexPath", componentPath);
            if (get(scope(component(componentPath), string(change, "scope")), path) != null) {
                undo.add("value", get(scope(component(componentPath), string(change, "scope")), path));
            }
            previous.add(undo);
        });
        JsonObject info = wrap("change", change);
        info.add("undo", previous);
        info.addProperty("propertyPath", propertyPath(path));
        return undoable(info, undoable, "undo-remove-property").getAsJsonObject("change");
    }

    /** Runs an edit on the value at {@code pathToParent} in one scope of each component named. */
    private Object editParent(JsonObject change, BiConsumer<JsonElement, JsonObject> edit) {
        String scope = string(change, "scope");
        List<String> paths = strings(change.get("componentIndexPaths"));
        paths.stream().map(this::component).filter(component -> component != null)
            .forEach(component -> edit.accept(get(scope(component, scope), propertyPath(string(change, "pathToParent"))), change));
        sync(paths, scope, string(change, "pathToParent"));
        propertiesChanged(paths, scope);
        return "meta".equals(scope) ? structureChanged() : null;
    }

    private Object alterPropertyConfig(JsonObject change, boolean undoable) {
        String path = string(change, "componentPath");
        JsonObject component = component(path);
        if (component == null) {
            return null;
        }
        String key = propertyKey(change.getAsJsonObject("propertyKey"));
        JsonObject configs = scope(component, "propConfig");
        JsonObject before = member(configs, key) == null ? new JsonObject() : member(configs, key).deepCopy();
        JsonObject after = alterConfig(before.deepCopy(), change);
        configs.remove(key);
        if (after.size() > 0) {
            configs.add(key, after);
        }
        send("alter-component-propconfig:" + change);
        if (undoable) {
            JsonObject undo = wrap("componentPath", path);
            undo.add("propertyKey", change.get("propertyKey"));
            for (String[] field : CONFIG_FIELDS) {
                boolean touched = bool(change, "irrelevant") || present(change, field[0]) || field[2] != null && bool(change, field[2]);
                if (touched && before.has(field[1])) {
                    undo.add(field[0], before.get(field[1]));
                } else if (touched && field[2] != null) {
                    undo.addProperty(field[2], true);
                }
            }
            JsonObject info = wrap("undo", undo);
            info.add("redo", change);
            java("onUndoableAction", "undo-alter-propconfig", info.toString());
        }
        return configChanged(path);
    }

    private static JsonObject alterConfig(JsonObject config, JsonObject change) {
        if (bool(change, "irrelevant")) {
            return new JsonObject();
        }
        for (String[] field : CONFIG_FIELDS) {
            if (present(change, field[0])) {
                config.add(field[1], change.get(field[0]));
            }
            if (field[2] != null && bool(change, field[2])) {
                config.remove(field[1]);
            }
        }
        return config;
    }

    private Object replaceMember(JsonObject change, String name, String member, String undoKey, String protocol) {
        JsonObject component = component(string(change, "componentPath"));
        if (component != null) {
            JsonObject undo = wrap("componentPath", string(change, "componentPath"));
            undo.add(name, read(component, member));
            component.add(member, change.get(name));
            send(protocol + ":" + change);
            JsonObject info = wrap("undo", undo);
            info.add("redo", change);
            java("onUndoableAction", undoKey, info.toString());
            configChanged(string(change, "componentPath"));
        }
        return null;
    }

    private Object addComponents(String containerPath, JsonArray components, String location, JsonArray indexes, boolean undoable) {
        JsonObject container = containerPath == null || containerPath.isEmpty() ? null : component(containerPath);
        if (container == null) {
            return null;
        }
        JsonArray children = children(container);
        JsonObject where = location == null ? null : parse(location).getAsJsonObject();
        List<String> paths = new ArrayList<>();
        JsonArray childrenIndexes = new JsonArray();
        for (int i = 0; i < components.size(); i++) {
            JsonObject component = components.get(i).getAsJsonObject();
            uniqueName(children, component);
            if (where != null && "ia.container.coord".equals(string(container, "type"))) {
                where.entrySet().forEach(entry -> scope(component, "position").add(entry.getKey(), entry.getValue()));
            }
            int index = indexes != null && i < indexes.size() ? Math.min(indexes.get(i).getAsInt(), children.size()) : children.size();
            children.asList().add(index, component);
            childrenIndexes.add(index);
            paths.add(containerPath + ":" + index);
        }
        if (undoable) {
            JsonObject info = wrap("container", containerPath);
            info.add("components", components.deepCopy());
            info.add("paths", new JsonArray());
            paths.forEach(info.getAsJsonArray("paths")::add);
            info.add("childrenIndexes", childrenIndexes);
            java("onUndoableAction", "add-components", info.toString());
        }
        componentsChanged();
        return select(paths);
    }

    private Object deleteComponents(List<String> paths, boolean undoable) {
        List<String> ordered = new ArrayList<>(paths.stream().filter(path -> path.contains(":") && component(path) != null).distinct().toList());
        ordered.sort(Comparator.comparing(DesignerPage::indexPath, Arrays::compare).reversed());
        JsonArray removed = new JsonArray();
        JsonArray childrenIndexes = new JsonArray();
        String container = null;
        for (String path : ordered) {
            String parentPath = path.substring(0, path.lastIndexOf(':'));
            int index = Integer.parseInt(path.substring(path.lastIndexOf(':') + 1));
            removed.add(children(component(parentPath)).remove(index));
            childrenIndexes.asList().add(0, new JsonPrimitive(index));
            container = container == null ? parentPath : container;
        }
        if (ordered.isEmpty()) {
            return null;
        }
        if (undoable) {
            JsonObject info = wrap("container", container);
            info.add("components", removed);
            info.add("paths", new JsonArray());
            ordered.forEach(info.getAsJsonArray("paths")::add);
            info.add("childrenIndexes", childrenIndexes);
            java("onUndoableAction", "delete-components", info.toString());
        }
        componentsChanged();
        if (component(deepSelection) == null || ordered.stream().anyMatch(path -> deepSelection.startsWith(path))) {
            deepSelect("0");
        }
        return select(List.of());
    }

    private Object replace(String path, JsonObject replacement) {
        if ("0".equals(path)) {
            config.add("root", replacement);
        } else {
            children(component(path.substring(0, path.lastIndexOf(':'))))
                .set(Integer.parseInt(path.substring(path.lastIndexOf(':') + 1)), replacement);
        }
        componentsChanged();
        return select(List.of(path));
    }

    private Object wrapComponent(JsonObject change) {
        String path = present(change, "path") ? string(change, "path") : selection.isEmpty() ? "" : selection.get(0);
        JsonObject component = component(path);
        if (component == null || !path.contains(":")) {
            return null;
        }
        String kind = string(change, "type");
        String type = kind.startsWith("flex") ? "ia.container.flex" : "coordinate".equals(kind) ? "ia.container.coord" : "ia.container.breakpt";
        JsonObject wrapper = wrap("type", type);
        wrapper.addProperty("version", 0);
        wrapper.add("meta", wrap("name", (String) java("getComponentBaseName", type)));
        wrapper.add("props", parse(java("getPropertyDefaults", "props", type, "", true)));
        if (kind.startsWith("flex")) {
            wrapper.getAsJsonObject("props").addProperty("direction", kind.substring("flex_".length()));
        }
        wrapper.add("position", read(component, "position"));
        JsonObject wrapped = component.deepCopy();
        wrapped.add("position", parse(java("getChildPositionDefaults", type, false)));
        wrapper.add("children", new JsonArray());
        wrapper.getAsJsonArray("children").add(wrapped);
        JsonArray siblings = children(component(path.substring(0, path.lastIndexOf(':')))).deepCopy();
        siblings.remove(component);
        uniqueName(siblings, wrapper);
        return replace(path, wrapper);
    }

    private Object reorderSelected(String type) {
        List<String> moved = new ArrayList<>();
        for (String path : selection) {
            if (!path.contains(":") || component(path) == null) {
                continue;
            }
            String parentPath = path.substring(0, path.lastIndexOf(':'));
            List<JsonElement> children = children(component(parentPath)).asList();
            int index = Integer.parseInt(path.substring(path.lastIndexOf(':') + 1));
            int to = switch (type) {
                case "front" -> children.size() - 1;
                case "back" -> 0;
                case "forward" -> Math.min(index + 1, children.size() - 1);
                default -> Math.max(index - 1, 0);
            };
            children.add(to, children.remove(index));
            moved.add(parentPath + ":" + to);
        }
        componentsChanged();
        return select(moved);
    }

    private static void uniqueName(JsonArray siblings, JsonObject component) {
        String name = string(member(component, "meta"), "name");
        List<String> taken = siblings.asList().stream().map(sibling -> string(member(member(sibling), "meta"), "name")).toList();
        for (int n = 0; name != null && taken.contains(name); n++) {
            String candidate = string(member(component, "meta"), "name") + "_" + n;
            if (!taken.contains(candidate)) {
                name = candidate;
                scope(component, "meta").addProperty("name", name);
            }
        }
    }

    // ---- JSON ----

    private static List<Object> propertyPath(String path) {
        List<Object> parts = new ArrayList<>();
        Matcher matcher = PROPERTY_PATH.matcher(path == null ? "" : path);
        while (matcher.find()) {
            parts.add(matcher.group(1) != null ? matcher.group(1) : (Object) Integer.valueOf(matcher.group(2)));
        }
        return parts;
    }

    private static String propertyPath(List<Object> parts) {
        StringBuilder path = new StringBuilder();
        parts.forEach(part -> path.append(part instanceof Integer ? "[" + part + "]" : (path.length() > 0 ? "." : "") + part));
        return path.toString();
    }

    private static String propertyKey(JsonObject key) {
        return propertyKey(string(key, "scope"), string(key, "path"));
    }

    private static String propertyKey(String scope, String path) {
        return scope + (path.startsWith("[") ? "" : ".") + path;
    }

    private static JsonElement get(JsonElement value, List<Object> path) {
        for (Object part : path) {
            value = part instanceof Integer index
                ? value instanceof JsonArray array && index < array.size() ? array.get(index) : null
                : value instanceof JsonObject object ? object.get((String) part) : null;
        }
        return value;
    }

    private static void set(JsonObject root, List<Object> path, JsonElement value) {
        JsonElement parent = root;
        for (int i = 0; i < path.size(); i++) {
            boolean last = i == path.size() - 1;
            JsonElement next = last ? value : get(parent, path.subList(i, i + 1));
            if (last || !(next instanceof JsonObject || next instanceof JsonArray)) {
                next = last ? value : path.get(i + 1) instanceof Integer ? new JsonArray() : new JsonObject();
                if (path.get(i) instanceof Integer index && parent instanceof JsonArray array) {
                    if (index < array.size()) {
                        array.set(index, next);
                    } else {
                        array.add(next);
                    }
                } else if (parent instanceof JsonObject object) {
                    object.add(String.valueOf(path.get(i)), next);
                }
            }
            parent = next;
        }
    }

    private static JsonArray children(JsonObject component) {
        if (!(component.get("children") instanceof JsonArray)) {
            component.add("children", new JsonArray());
        }
        return component.getAsJsonArray("children");
    }

    private static JsonObject scope(JsonObject component, String name) {
        if (member(component, name) == null) {
            component.add(name, new JsonObject());
        }
        return component.getAsJsonObject(name);
    }

    private static JsonObject read(JsonObject component, String name) {
        return member(component, name) == null ? new JsonObject() : member(component, name);
    }

    private static JsonObject member(JsonObject object, String name) {
        return object == null ? null : member(object.get(name));
    }

    private static JsonObject member(JsonElement element) {
        return element instanceof JsonObject object ? object : null;
    }

    private static boolean isEmpty(JsonElement element) {
        if (element instanceof JsonObject object) {
            return object.entrySet().stream().allMatch(entry -> isEmpty(entry.getValue()));
        } else if (element instanceof JsonArray array) {
            return array.isEmpty();
        }
        return element == null || element.isJsonNull();
    }

    private static boolean present(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull();
    }

    private static JsonObject wrap(String name, Object value) {
        JsonObject object = new JsonObject();
        if (value instanceof JsonElement element) {
            object.add(name, element);
        } else {
            object.addProperty(name, (String) value);
        }
        return object;
    }

    private static JsonElement parse(Object json) {
        return JsonParser.parseString(String.valueOf(json));
    }

    private static List<String> strings(JsonElement array) {
        List<String> strings = new ArrayList<>();
        if (array instanceof JsonArray items) {
            items.forEach(item -> strings.add(item.getAsString()));
        }
        return strings;
    }

    private static int[] indexPath(String path) {
        return Arrays.stream(path.split(":")).mapToInt(Integer::parseInt).toArray();
    }

    private static String string(JsonObject object, String name) {
        return object != null && object.get(name) != null && object.get(name).isJsonPrimitive() ? object.get(name).getAsString() : null;
    }

    private static boolean bool(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() && object.get(name).getAsBoolean();
    }

    private static JsonObject object(Object[] args, int index) {
        return parse(args[index]).getAsJsonObject();
    }

    private static String string(Object[] args, int index) {
        return args.length > index && args[index] != null ? args[index].toString() : null;
    }

    private static boolean bool(Object[] args, int index) {
        return args.length > index && Boolean.TRUE.equals(args[index]);
    }

    // ---- the page's functions and its calls into Java ----

    private void on(PageObject object, String name, Function<Object[], Object> body) {
        object.function(name, args -> {
            synchronized (this) {
                return body.apply(args);
            }
        });
    }

    private static void ignore(PageObject object, String... names) {
        Arrays.stream(names).forEach(name -> object.function(name, args -> null));
    }

    private Object java(String name, Object... args) {
        return callJava("_java", name, args);
    }

    /** Calls a {@link JsAccessible} method of the Java object that the module put on the window under that name. */
    private Object callJava(String bridgeName, String name, Object... args) {
        // Only methods that carry @JsAccessible themselves are found, matched by name and argument
        // count. In JxBrowser, a class annotated @JsAccessible also exposes all its public methods
        // to JavaScript.
        Object bridge = window.property(bridgeName).orElseThrow(() -> new JsException(bridgeName + " is not defined"));
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length && method.isAnnotationPresent(JsAccessible.class)) {
                try {
                    method.setAccessible(true);
                    return method.invoke(bridge, args);
                } catch (ReflectiveOperationException e) {
                    throw new JsException(name + ": " + (e.getCause() != null ? e.getCause() : e));
                }
            }
        }
        throw new JsException(bridgeName + "." + name + " is not a function");
    }
}
