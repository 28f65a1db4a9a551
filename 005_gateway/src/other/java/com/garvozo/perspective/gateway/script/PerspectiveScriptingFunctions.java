package com.garvozo.perspective.gateway.script;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.StringPath;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.PyArgParser;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;
import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.ignition.common.script.hints.JythonElement;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.SystemLibrary;
import com.garvozo.ignition.gateway.util.MimeTypeUtils;
import com.garvozo.perspective.common.ClientLogLevelType;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.auth.FramingOption;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.AuthChallengeRequest;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.BindingUtils;
import com.garvozo.perspective.gateway.event.UserScopeMessageEvent;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.script.messages.AlterDockPayload;
import com.garvozo.perspective.gateway.script.messages.AlterLoggingPayload;
import com.garvozo.perspective.gateway.script.messages.DockPayload;
import com.garvozo.perspective.gateway.script.messages.NavigatePayload;
import com.garvozo.perspective.gateway.script.messages.PopupPayload;
import com.garvozo.perspective.gateway.script.messages.ThemeChangePayload;
import com.garvozo.perspective.gateway.script.types.ViewVisibilityType;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.NativeDevice;
import com.garvozo.perspective.gateway.session.PerspectiveSessionInfo;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

@SystemLibrary(
    mountPath = "system.perspective"
)
public class PerspectiveScriptingFunctions extends AbstractScriptingFunctions {

    private final PerspectiveContext context;
    private final Gson gson;

    public PerspectiveScriptingFunctions(PerspectiveContext context) {
        this.context = context;

        // The Gson instance is built once per library and reused by every function below, so the
        // two adapters registered here shape every payload sent to the front end and every
        // session-info object returned to scripts.
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson(b -> {
            // Datasets are encoded in the dollar-qualified form so that dataset values inside
            // popup, dock or navigation payloads keep the shape the property tree uses.
            b.registerTypeHierarchyAdapter(
                Dataset.class,
                new PropertyTree.DollarQualifiedDatasetEncoder()
            );
            // Session info objects go through the simplified encoder, so getSessionInfo exposes
            // only the fields that encoder writes, such as "username" and "project", which the
            // filters read.
            b.registerTypeHierarchyAdapter(
                PerspectiveSessionInfo.class,
                new PerspectiveSessionInfo.SimplifiedGsonEncoder()
            );
        });
    }

    /**
     * Checks whether the session's current security levels satisfy the given security level paths.
     *
     * @param isAllOf <i>(optional, default: {@code true})</i> if {@code true}, all of the given security levels are
     *                required; if {@code false}, any one of them is enough.
     * @param securityLevels <i>(optional)</i> security level paths to check against.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @return whether the session is authorized.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"isAllOf", "securityLevels", "sessionId"}, types = {Boolean.class, String[].class, String.class})
    public boolean isAuthorized(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "isAuthorized");

        InternalSession session = getSession(args);
        Boolean isAllOf = args.getBooleanArg("isAllOf", true);
        // Only an explicit False selects AnyOf; a missing or null isAllOf, or True, all fall
        // through to AllOf.
        PermissionsConfig.Type type = Boolean.FALSE.equals(isAllOf) ? PermissionsConfig.Type.AnyOf : PermissionsConfig.Type.AllOf;

        // A missing securityLevels argument becomes an empty array, so the permission check is
        // built over zero targets rather than failing on null.
        String[] rawPaths = Optional.ofNullable(args.getStringArray("securityLevels")).orElse(new String[0]);
        // Each raw path is split into its parts before it becomes a target, so "A/B" is turned
        // into a two-element path and not matched as one literal name.
        String[][] parsedPaths = Arrays.stream(rawPaths)
            .map(StringPath::parse)
            .map(StringPath::getParts)
            .toArray(String[][]::new);
        ImmutableCollection<SecurityLevelConfig> targets = SecurityLevelConfig.fromPaths(parsedPaths);
        PermissionsConfig permissionsConfig = PermissionsConfig.of(type, targets);

        // The result depends only on the levels held by the session's web auth status at the time
        // of the call; nothing here waits for a pending login.
        WebAuthStatus webAuthStatus = session.getWebAuthStatus();
        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthStatus.getSecurityLevels();
        return permissionsConfig.isAuthorized(securityLevels);
    }

    /**
     * Closes a session, using automatic session detection when no {@code sessionId} is given.
     *
     * @param message <i>(optional)</i> A message to display to the user in the logged out page
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"message", "sessionId"}, types = {String.class, String.class})
    public void closeSession(PyObject[] pyArgs, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "closeSession");

        InternalSession session = getSession(args);
        String message = args.getStringArg("message");
        // The close runs on the session's own queue, so this call returns before the session has
        // actually closed.
        session.queue().submit(() -> { session.close(message); });
    }

    /**
     * Closes a page, using automatic session detection or a provided {@code sessionId} and {@code pageId}.
     * To close the whole session, see {@link #closeSession(PyObject[], String[]) closeSession}.
     *
     * @param message <i>(optional)</i> A message to display to the user in the logged out page
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"message", "sessionId", "pageId"}, types = {String.class, String.class, String.class})
    public void closePage(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "closePage");

        String message = args.getStringArg("message");
        operateOnPage(args, p -> {
            // runOrSubmit runs at once when already on the session queue and otherwise enqueues,
            // so closing a page from its own session's script does not wait on itself.
            p.getSession().queue().runOrSubmit(() -> p.close(message));
        });
    }

    /**
     * Navigates a user either internally to a different page in this application, or externally using a URL.
     *
     * @param page <i>(optional)</i> A name of a page in this perspective app.
     * @param url <i>(optional)</i> a URL to navigate to.
     * @param view <i>(optional)</i> a view is the path to the root view of the page you are navigating to.
     * @param params <i>(optional)</i> object of parameter values for the view.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     * @param newTab <i>(optional, default: False)</i> whether the page should be opened in a new tab.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"page", "url", "view", "params", "sessionId", "pageId", "newTab"},
        types = {String.class, String.class, String.class, PyDictionary.class, String.class, String.class, Boolean.class})
    public void navigate(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "navigate");

        operateOnPage(args, page -> {
            NavigatePayload payload = new NavigatePayload();
            payload.page = args.getStringArg("page");
            payload.url = args.getStringArg("url");
            payload.view = args.getStringArg("view");
            // Params are encoded as qualified values, not plain JSON, so the view receives values
            // in the same dollar-qualified form as bound properties.
            payload.params = py2QualifiedJson((PyDictionary) args.getArg("params"));
            // newTab defaults to false, while page, url and view stay null when omitted and are
            // sent as absent.
            payload.newTab = args.getBooleanArg("newTab", false);
            page.send("script-navigate", gson.toJsonTree(payload));
        });
    }

    /**
     * Opens a popup view on the current page (or a specific {@code sessionId} and {@code pageId}) user's web browser.
     *
     * @param id The identifier for this popup.
     * @param view the path to the view to show in the popup. Required.
     * @param params <i>(optional)</i> object of parameter values for the view.
     * @param title <i>(optional)</i> is the text you want to display in the titlebar of the popup.
     * @param position <i>(optional)</i> allows you to set the position and size of the popup.
     * @param showCloseIcon <i>(optional)</i> determines whether the "close" icon will show up in the popup or not.
     * @param draggable <i>(optional)</i> determines whether you can drag the window around the screen.
     * @param resizable <i>(optional)</i> determines whether you can resize the window.
     * @param modal <i>(optional)</i> determines whether the popup is modal.
     * @param overlayDismiss <i>(optional)</i> determines whether you can dismiss this popup by clicking outside of it.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     * @param viewportBound <i>(optional)</i>  determines whether the popups values are bound to the viewport when resizing
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id", "view", "params", "title", "position", "showCloseIcon", "draggable", "resizable",
        "modal", "overlayDismiss", "sessionId", "pageId", "viewportBound"},
        types = {String.class, String.class, PyDictionary.class, String.class, PyDictionary.class, Boolean.class,
            Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, String.class, Boolean.class})
    public void openPopup(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "openPopup");

        // The view is checked before any page is resolved, so a missing view fails even when the
        // session or page cannot be found.
        if (args.getStringArg("view") == null) {
            throw new IllegalArgumentException("'view' argument must be provided.");
        }

        // openPopup, closePopup and togglePopup share popupAction and differ only in the
        // visibility type sent.
        popupAction(ViewVisibilityType.OPEN, args);
    }

    /**
     * Closes a popup view with the id on the current user's web browser.
     *
     * @param id The identifier of the popup to close.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id", "sessionId", "pageId"}, types = {String.class, String.class, String.class})
    public void closePopup(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "closePopup");

        // Closing needs no view; only the id is required, and that check happens inside
        // popupAction.
        popupAction(ViewVisibilityType.CLOSE, args);
    }

    /**
     * Sends a message to the session to either open or close a popup based on if it is currently open or not.
     *
     * @param id The identifier for this popup.
     * @param view the path to the view to show in the popup. Required.
     * @param params <i>(optional)</i> object of parameter values for the view.
     * @param title <i>(optional)</i> is the text you want to display in the titlebar of the popup.
     * @param position <i>(optional)</i> allows you to set the position and size of the popup.
     * @param showCloseIcon <i>(optional)</i> determines whether the "close" icon will show up in the popup or not.
     * @param draggable <i>(optional)</i> determines whether you can drag the window around the screen.
     * @param resizable <i>(optional)</i> determines whether you can resize the window.
     * @param modal <i>(optional)</i> determines whether the popup is modal.
     * @param overlayDismiss <i>(optional)</i> determines whether you can dismiss this popup by clicking outside of it.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     * @param viewportBound <i>(optional)</i>  determines whether the popups values are bound to the viewport when resizing
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id", "view", "params", "title", "position", "showCloseIcon", "draggable", "resizable",
        "modal", "overlayDismiss", "sessionId", "pageId", "viewportBound"},
        types = {String.class, String.class, PyDictionary.class, String.class, PyDictionary.class, Boolean.class,
            Boolean.class, Boolean.class, Boolean.class, Boolean.class, String.class, String.class, Boolean.class})
    public void togglePopup(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "togglePopup");

        // Toggle needs a view because a toggle may end up opening the popup.
        if (args.getStringArg("view") == null) {
            throw new IllegalArgumentException("'view' argument must be provided.");
        }

        popupAction(ViewVisibilityType.TOGGLE, args);
    }

    /**
     * Opens a pre-configured dock view on the current page (or other specified
     * {@code sessionId} and {@code pageId}).
     *
     * @param id Id of a configured dock.
     * @param params <i>(optional)</i> object of parameter values for the dock's view.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id", "sessionId", "pageId", "params"}, types = {String.class, String.class, String.class, PyDictionary.class})
    public void openDock(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "openDock");

        // Docks are addressed by the id of a dock already configured on the page; this call does
        // not create one.
        dockAction(ViewVisibilityType.OPEN, args);
    }

    /**
     * Closes a pre-configured dock view on the current page (or other specified
     * {@code sessionId} and {@code pageId}).
     *
     * @param id Id of a configured dock.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id", "sessionId", "pageId"}, types = {String.class, String.class, String.class})
    public void closeDock(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "closeDock");

        dockAction(ViewVisibilityType.CLOSE, args);
    }

    /**
     * Toggles a pre-configured dock view on the current page (or other specified
     * {@code sessionId} and {@code pageId}).
     *
     * @param id Id of a configured dock.
     * @param params <i>(optional)</i> a way to send view params for the docks content.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id", "sessionId", "pageId", "params"}, types = {String.class, String.class, String.class, PyDictionary.class})
    public void toggleDock(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "toggleDock");

        dockAction(ViewVisibilityType.TOGGLE, args);
    }

    /**
     * Sends a message to the front-end which causes the theme to change.
     *
     * @param name the name of the theme.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"name", "sessionId", "pageId"}, types = {String.class, String.class, String.class})
    public void setTheme(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "setTheme");

        operateOnPage(args, page -> {
            ThemeChangePayload payload = new ThemeChangePayload();
            payload.name = args.getStringArg("name");
            // The name check runs inside the page callback, so it is only reached after a page was
            // resolved.
            if (payload.name == null) {
                throw new IllegalArgumentException("'name' argument must be provided.");
            }
            page.send("script-theme", gson.toJsonTree(payload));
        });
    }

    /**
     * Initiates an authentication challenge to an IDP.
     *
     * @param idp <i>(optional)</i> - the name of the IDP to authenticate against.
     * @param forceAuth <i>(optional)</i>  - if {@code true}, forces reauthentication.
     * @param payload <i>(optional)</i>  - An object which is passed through along an authentication challenge.
     * @param framing <i>(optional, default: {@code "self"})</i> - Frame target to apply to the authentication
     *                challenge.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param timeout <i>(optional)</i> - the timeout value to apply to the IDP provider; must be at least 1.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId", "idp", "forceAuth", "timeout", "payload", "framing"},
        types = {String.class, String.class, String.class, Boolean.class, Integer.class, PyObject.class, String.class})
    public void authenticationChallenge (PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "authenticationChallenge");

        @Nullable String idp = args.getStringArg("idp");
        @Nullable Boolean forceAuth = args.getBooleanArg("forceAuth");
        @Nullable Integer timeout = args.getIntArg("timeout");
        // A timeout of 0 or below is rejected up front; null means no timeout is passed and the
        // builder receives null.
        if (timeout != null && timeout < 1) {
            throw new IllegalArgumentException(String.format("Bad timeout value '%s' - must be >= 1", timeout));
        }
        PyObject payload = (PyObject) args.get("payload");
        // The payload is converted to JSON before the page is resolved, so a payload that cannot
        // be turned into a JSON object fails before any challenge starts.
        JsonElement payloadJson = py2json(payload);
        String framing = args.getStringArg("framing");
        // An absent or unrecognised framing value falls back to SELF instead of raising an error.
        FramingOption framingOption = FramingOption.parse(framing).orElse(FramingOption.SELF);

        operateOnPage(args, page -> {
            // The request is built inside the page callback, so each page that operateOnPage
            // visits gets its own request object.
            AuthChallengeRequest authChallengeRequest = AuthChallengeRequest.builder("")
                .setIdp(idp)
                .setForceAuth(forceAuth)
                .setTimeout(timeout)
                .setPayload(payloadJson)
                .setFramingOption(framingOption)
                .build();

            page.newAuthChallengeInternal(authChallengeRequest);
        });
    }

    /**
     * Asks the page to start a login.
     *
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param forceAuth <i>(optional)</i>  - if {@code true}, forces reauthentication for users who may already be
     *                  logged in.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId", "forceAuth"}, types = {String.class, String.class, Boolean.class})
    public void login(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "login");

        Boolean forceAuth = args.getBooleanArg("forceAuth");
        JsonObject jsonObject = new JsonObject();
        // forceAuth is only written when given, so the client sees the key missing rather than
        // false when it was omitted.
        if (forceAuth != null) {
            jsonObject.addProperty("forceAuth", forceAuth);
        }

        operateOnPage(args, p -> {
            p.send("script-login", jsonObject);
        });
    }

    /**
     * Performs a logout in the user's web browser. For closing the whole session, see
     * {@link #closeSession(PyObject[], String[]) closeSession}.
     *
     * @param message <i>(optional)</i> String that may be sent in order to provided more context on the logout.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId", "message"}, types = {String.class, String.class, String.class})
    public void logout(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "logout");

        String message = args.getStringArg("message");
        // A missing message is carried as JSON null, so the token is always created with some
        // value.
        JsonElement jsonElement = message == null ? JsonNull.INSTANCE : new JsonPrimitive(message);
        operateOnPage(args, p -> {
            InternalSession s = p.getSession();
            // The message is not sent to the client directly; it is stored behind a one-off logout
            // token, and only the token travels in the page message.
            String token = s.createToken("logout", jsonElement);
            JsonObject clientLogoutParams = new JsonObject();
            clientLogoutParams.addProperty("token", token);

            p.send("script-logout", clientLogoutParams);
        });
    }

    /**
     * Trigger a debug output on the client.
     *
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @NoHint
    @KeywordArgs(names = {"sessionId", "pageId"}, types = {String.class, String.class})
    public void debug(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "debug");

        operateOnPage(args, p -> {
            // The payload is the literal string "true"; the message type alone tells the client
            // what to do.
            p.send("script-debug", "true");
        });
    }

    /**
     * Trigger a page refresh on the user's display.
     *
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId"}, types = {String.class, String.class})
    public void refresh(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "refresh");

        operateOnPage(args, p -> {
            p.send("script-refresh", "true");
        });
    }

    /**
     * Alter the logging parameters of a page. At least one of {@code remoteLoggingEnabled}, {@code level} or
     * {@code remoteLoggingLevel} must be provided.
     *
     * @param remoteLoggingEnabled <i>(optional)</i> whether logs are sent from the client to the gateway.
     * @param remoteLoggingLevel <i>(optional)</i> This determines the log level that is sent to the server.
     * @param level <i>(optional)</i> the log level of the client.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"remoteLoggingEnabled", "level", "remoteLoggingLevel", "sessionId", "pageId"},
        types = {Boolean.class, String.class, String.class, String.class, String.class}
    )
    public void alterLogging(PyObject[] pyArgs, String[] keywords) throws Exception {
        // level and remoteLoggingLevel are coerced through ClientLogLevelType, so an unknown level
        // name fails in coerce before anything is sent.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "alterLogging");

        operateOnPage(args, page -> {
            AlterLoggingPayload payload = new AlterLoggingPayload();
            payload.remoteLoggingEnabled = args.getBooleanArg("remoteLoggingEnabled");
            String level = args.getStringArg("level");
            String remoteLevel = args.getStringArg("remoteLoggingLevel");

            if (level != null) {
                payload.logLevel = ClientLogLevelType.coerce(level).toString();
            }

            if (remoteLevel != null) {
                payload.remoteLogLevel = ClientLogLevelType.coerce(remoteLevel).toString();
            }

            // Fails only when all three settings are absent; for example
            // remoteLoggingEnabled=False alone is enough, since False is not null.
            if (payload.remoteLoggingEnabled == null && payload.logLevel == null && payload.remoteLogLevel == null) {
                throw new IllegalArgumentException("1 or more arguments must be provided.");
            }

            page.send("script-alterLogging", gson.toJsonTree(payload));
        });
    }

    /**
     * Alter properties of a dock at runtime.
     *
     *  @param dockId id of the dock intended to be modified.
     *  @param config dictionary of configuration properties.
     *  @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     *  @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"dockId", "config", "sessionId", "pageId"}, types = {String.class, PyDictionary.class, String.class, String.class})
    public void alterDock(PyObject[] pyArgs, String[] keywords) throws Exception {
        // The arguments are parsed twice: the map drives session and page lookup, while the parser
        // supplies the Optional-typed dockId and config.
        PyArgumentMap mapArgs = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "alterDock");
        PyArgParser parserArgs = PyArgParser.parseArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "alterDock");

        operateOnPage(mapArgs, p -> {
            AlterDockPayload payload = new AlterDockPayload();

            Optional<String> id = parserArgs.getString("dockId");
            Optional<PyObject> pyConfig = parserArgs.getPyObject("config");
            JsonObject config = new JsonObject();

            // Problems are collected rather than thrown at the first one, so a single TypeError
            // lists every invalid field, one per line.
            StringJoiner errorMessage = new StringJoiner("\n");

            if (id.isEmpty()) {
                errorMessage.add("'dockId' argument must be provided.");
            }

            if (pyConfig.isEmpty()) {
                errorMessage.add("'config' must be provided and in the form of a Python Dictionary.");
            } else {
                // The config is converted through py2json, so it must be a dictionary that becomes
                // a JSON object.
                config = py2json(pyConfig.get());
                if (config == null || config.isEmpty()) {
                    errorMessage.add("'config' must contain values.");
                } else {
                    // Each known key is type-checked only when present; keys not listed here pass
                    // through unchecked into the payload.
                    if (config.has("view") && !config.getAsJsonPrimitive("view").isString()) {
                        errorMessage.add("'view' must be a string value.");
                    }
                    if (config.has("viewParams") && !config.get("viewParams").isJsonObject()) {
                        errorMessage.add("'viewParams' must be in the form of a Python Dictionary.");
                    }
                    if (config.has("size") && !config.getAsJsonPrimitive("size").isNumber()) {
                        errorMessage.add("'size' must be a numeric value.");
                    }
                    if (config.has("handleIcon") && !config.getAsJsonPrimitive("handleIcon").isString()) {
                        errorMessage.add("'handleIcon' must be a string value.");
                    }
                    if (config.has("modal") && !config.getAsJsonPrimitive("modal").isBoolean()) {
                        errorMessage.add("'modal' must be a boolean value.");
                    }
                    if (config.has("resizable") && !config.getAsJsonPrimitive("resizable").isBoolean()) {
                        errorMessage.add("'resizable' must be a boolean value.");
                    }
                    if (config.has("autoBreakpoint") && !config.getAsJsonPrimitive("autoBreakpoint").isNumber()) {
                        errorMessage.add("'autoBreakpoint' must be a numeric value.");
                    }
                    // anchor, handle, content and display are checked by coercing them to their
                    // enums; the coerce error text becomes the reported message.
                    if (config.has("anchor")) {
                        try {
                            AlterDockPayload.AlterDockActionAnchorConfig.coerce(config.get("anchor").getAsString());
                        } catch (IllegalArgumentException e) {
                            errorMessage.add(e.getMessage());
                        }
                    }
                    if (config.has("handle")) {
                        try {
                            AlterDockPayload.AlterDockActionHandleConfig.coerce(config.get("handle").getAsString());
                        } catch (IllegalArgumentException e) {
                            errorMessage.add(e.getMessage());
                        }
                    }
                    if (config.has("content")) {
                        try {
                            AlterDockPayload.AlterDockActionContentConfig.coerce(config.get("content").getAsString());
                        } catch (IllegalArgumentException e) {
                            errorMessage.add(e.getMessage());
                        }
                    }
                    if (config.has("display")) {
                        try {
                            AlterDockPayload.AlterDockActionDisplayConfig.coerce(config.get("display").getAsString());
                        } catch (IllegalArgumentException e) {
                            errorMessage.add(e.getMessage());
                        }
                    }
                }
            }

            // All collected errors are raised as a Python TypeError, not an
            // IllegalArgumentException as in the other functions.
            if (errorMessage.length() > 0 || config == null) {
                throw Py.TypeError(errorMessage.toString());
            }

            // By this point id is known to be present, because an empty id added an error and the
            // throw above was taken.
            payload.id = id.get();
            payload.config = config;
            // The dock id is also written into the config object itself, so it appears both at
            // payload level and inside config.
            payload.config.addProperty("id", id.get());

            p.send("script-alter-dock", gson.toJsonTree(payload));
        });
    }

    /**
     * Print to the Gateway or Client's, or both.
     *
     * @param message The message to print. When printed on the client, it is sent to the page's remote console.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     * @param destination One of {@code "client"}, {@code "gateway"} or {@code "all"} to denote where the message should
     *                    be printed. Defaults to {@code "client"}.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"message", "sessionId", "pageId", "destination"}, types = {String.class, String.class, String.class, String.class})
    public void print(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "print");

        operateOnPage(args, page -> {
            // A missing message prints as an empty string rather than "None" or "null".
            String message = StringUtils.defaultString(args.getStringArg("message", ""));
            // destination defaults to "client"; any value other than "client", "all" or "gateway"
            // prints nothing and raises no error.
            String destination = StringUtils.defaultString(args.getStringArg("destination", "client"), "client");

            if ("client".equals(destination)) {
                page.send("remote-console-print", new JsonPrimitive(message));
            } else if ("all".equals(destination)) {
                // Gateway-side printing goes to the standard output of the gateway process, not to
                // a logger.
                System.out.println(message);
                page.send("remote-console-print", new JsonPrimitive(message));
            } else if ("gateway".equals(destination)) {
                System.out.println(message);
            }
        });
    }

    /**
     * Trigger a user event in the session, page or view event manager.
     *
     * @param messageType the event type.
     * @param payload the data payload for the event.
     * @param scope the scope of the event. One of {@code "session"}, {@code "page"} or {@code "view"}.
     *              Defaults to "page".
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"messageType", "payload", "scope", "sessionId", "pageId"}, types = {String.class, PyObject.class, String.class, String.class, String.class})
    public void sendMessage(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "sendMessage");

        // A missing messageType becomes an empty string, so handlers keyed on a type will not
        // match it.
        String messageType = args.getStringArg("messageType", "");
        String scope = args.getStringArg("scope", "page");

        PyObject payload = (PyObject) args.get("payload");
        UserScopeMessageEvent message = new UserScopeMessageEvent(messageType, payload);

        // Scope is compared exactly; an unknown scope such as "Page" matches none of the branches
        // and the message is silently dropped.
        if ("session".equals(scope)) {
            // Each post is submitted to the owning session's queue so event handlers run on that
            // session's thread rather than the caller's.
            operateOnSession(args, session -> session.queue().submit(() -> session.getEventManager().post(message)));
        }

        if ("page".equals(scope)) {
            operateOnPage(args, page -> page.session.queue().submit(() -> page.getPageEventManager().post(message)));
        }

        if ("view".equals(scope)) {
            // View scope takes no session or page arguments here; the target view is resolved from
            // the calling context only.
            operateOnView(view -> view.getSession().queue().submit(() -> view.getViewEventManager().post(message)));
        }
    }

    /**
     * Sends a popup message to the client.
     *
     * @param type the action that will be performed on the popup. E.g. {@code "open"}, {@code "close"}, {@code "toggle"}
     * @param args The argument map of the popup call.
     * @throws Exception any exception that may result from extracting a sessionId.
     */
    private void popupAction(ViewVisibilityType type, PyArgumentMap args) throws Exception {
        operateOnPage(args, page -> {
            PopupPayload payload = new PopupPayload();
            // The visibility type travels as a string so the client can tell open, close and
            // toggle apart on the same message type.
            payload.type = type.toString();
            payload.id = args.getStringArg("id");
            // The id check lives here, so it covers open, close and toggle alike.
            if (payload.id == null) {
                throw new IllegalArgumentException("'id' argument must be provided.");
            }
            payload.viewPath = args.getStringArg("view");
            payload.viewParams = py2QualifiedJson((PyDictionary) args.getArg("params"));
            // An omitted title is sent as null rather than an empty string, leaving the client to
            // decide the default.
            payload.title = args.getStringArg("title", null);
            // Position is plain JSON, not qualified like viewParams, because it is layout data
            // rather than view parameters.
            payload.position = py2json((PyDictionary) args.getArg("position"));
            // The boolean flags have no defaults here; omitted ones stay null and are left for the
            // client to default.
            payload.showCloseIcon = args.getBooleanArg("showCloseIcon");
            payload.draggable = args.getBooleanArg("draggable");
            payload.resizable = args.getBooleanArg("resizable");
            payload.modal = args.getBooleanArg("modal");
            payload.overlayDismiss = args.getBooleanArg("overlayDismiss");
            payload.viewportBound = args.getBooleanArg("viewportBound");
            page.send("script-popup", gson.toJsonTree(payload));
        });

    }

    /**
     * Base function for programmatically opening, closing, or toggling docks.
     *
     * @param type Visibility configuration for a dock ({@code OPEN | CLOSE | TOGGLE}).
     * @param args Arguments used to configure/search for a dock.
     * @throws Exception any exception that may result from extracting a sessionId.
     */
    private void dockAction(ViewVisibilityType type, PyArgumentMap args) throws Exception {
        operateOnPage(args, page -> {
            DockPayload payload = new DockPayload();
            payload.id = args.getStringArg("id");
            if (payload.id == null) {
                throw new IllegalArgumentException("'id' argument must be provided.");
            }
            payload.type = type.toString();
            // Dock params are only used by open and toggle, but are encoded for every type; close
            // simply sends null.
            payload.viewParams = py2QualifiedJson((PyDictionary) args.getArg("params"));
            page.send("script-dock", gson.toJsonTree(payload));
        });
    }

    /**
     * Trigger a file download on the clients browser.
     *
     * @param filename The name of the file being downloaded.
     * @param data The file data. May be a string, bytes or an input stream; anything else results in an error
     *             response.
     * @param contentType <i>(optional)</i> The MIME type of the file. If omitted, this will be guessed from the
     *                    filename.
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"filename", "data", "contentType", "sessionId", "pageId"},
        types = {String.class, Object.class, String.class, String.class, String.class})
    public void download(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "download");

        String filename = args.getStringArg("filename");
        Object data = args.getArg("data");
        String contentType = args.getStringArg("contentType");

        operateOnPage(args, page -> {
            // The cast assumes the context is the gateway's own Perspective context, which owns
            // the fetchable cache.
            var perspective = (GatewayHook.PerspectiveGatewayContext) context;
            // The response body is not written now; the lambda is registered and runs later, when
            // the browser fetches the returned URL.
            String url = perspective.getFetchableCache().addFetchable(page.getSession(), response -> {
                String contentDisposition = "attachment";
                // Without a filename the header is just "attachment", and the browser picks a name
                // itself.
                if (filename != null) {
                    contentDisposition += String.format("; filename=\"%s\"", filename);
                }
                // The disposition value, including the filename, is set as built.
                response.setHeader("Content-Disposition", contentDisposition);

                if (contentType != null) {
                    response.setContentType(contentType);
                } else {
                    // With no contentType given, the MIME type is guessed from the filename.
                    response.setContentType(MimeTypeUtils.determineMimeType(filename));
                }

                if (data instanceof String) {
                    // Strings are written as UTF-8 and no content length is set, because the byte
                    // count is only known after encoding.
                    OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
                    writer.write((String) data);
                    writer.flush();

                } else if (data instanceof byte[]) {
                    byte[] bytes = (byte[]) data;
                    // For byte arrays the length is known up front, so Content-Length is set
                    // before writing.
                    response.setContentLength(bytes.length);

                    ServletOutputStream outputStream = response.getOutputStream();
                    outputStream.write(bytes);
                    outputStream.flush();

                } else if (data instanceof InputStream) {
                    ServletOutputStream outputStream = response.getOutputStream();
                    // Streams are copied through without a length; the stream is read inside the
                    // fetch callback, not when download is called.
                    IOUtils.copy((InputStream) data, outputStream);
                    outputStream.flush();

                } else {
                    // Any other type, including null, is logged by its class and answered with
                    // HTTP 500, so the failure shows on the client fetch and not as a script
                    // error.
                    String dataType = "null";
                    if (data != null) {
                        dataType = data.getClass().toString();
                    }
                    PerspectiveModule.getLogger("scripting.download").warn("Unknown data type: " + dataType);
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            });

            // Mobile app sessions get an absolute URL built from the gateway address, since the
            // native device fetches it outside the page.
            if (page.getSession().getSessionCollection().isValidMobile()) {
                JsonObject config = new JsonObject();
                config.addProperty("url", getGatewayAddress(page.session) + url);
                config.addProperty("filename", filename);

                JsonObject payload = new JsonObject();
                payload.addProperty("type", "native/download");
                payload.add("config", config);

                page.send("script-device-action", payload);
            } else {
                JsonObject payload = new JsonObject();
                // Browser sessions get the relative URL and fetch it against the page's own
                // origin.
                payload.addProperty("url", url);
                payload.addProperty("filename", filename);
                page.send("file-download", payload);
            }
        });
    }

    /**
     * Reads "gateway.address" from the session's props tree on that tree's own queue and blocks
     * until the read finishes.
     */
    private String getGatewayAddress(InternalSession session) throws Exception {
        PropertyTree props;
       if ((props = session.getPropertyTreeOf(PropertyType.props)) != null) {
           var address = props.getQueue().<Optional<QualifiedValue>>runOrSubmit(() -> props.read("gateway.address")).get();
           // Returns an empty string when the props tree or the value is missing, which leaves the
           // download URL relative.
           return address.map(qv -> Objects.toString(qv.getValue())).orElse("");
       }
       return "";
    }

    /**
     * Makes a session's mobile device vibrate. This function only does something when the session runs on a valid
     * mobile device.
     *
     * @param duration <i>(optional, default: {@code 500})</i> How long to make the device vibrate
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"duration", "sessionId"}, types = {Long.class, String.class})
    public void vibrateDevice(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "vibrateDevice");

        InternalSession session = getSession(args);
        NativeDevice device = session.getSessionCollection().getDevice();

        // Vibration only applies to a valid mobile device; elsewhere the call logs at info level
        // and returns normally.
        if (device.isValidMobile()) {
            // Only the first connected page is used, so the device vibrates once even when several
            // pages are open.
            Optional<PageModel> page = session.getPages().stream().filter(PageModel::isConnected).findFirst();

            JsonObject config = new JsonObject();
            // duration defaults to 500 and is passed through to the device as given.
            config.addProperty("duration", args.getLongArg("duration", 500L));

            JsonObject payload = new JsonObject();
            payload.addProperty("type", "native/vibrate");
            payload.add("config", config);

            if (page.isPresent()) {
                page.get().send("script-device-action", payload);
            } else {
                session.getLogger().warn("Error trying to vibrate device.", new IllegalStateException("No pages connected."));
            }
        } else {
            session.getLogger().info("Must be in Perspective App to vibrate device.");
        }
    }

    /**
     * Returns null for a null input; a value that is not a dictionary fails in getAsJsonObject
     * instead of returning null.
     */
    private @Nullable JsonObject py2json(@Nullable PyObject pyObject) {
        if (pyObject == null) {
            return null;
        }

        return TypeUtilities.pyToGson(pyObject, gson).getAsJsonObject();
    }

    /**
     * Turns the object into a qualified value first so nested values keep quality and timestamp in
     * dollar-qualified form.
     */
    private @Nullable JsonObject py2QualifiedJson(@Nullable PyObject pyObject) {
        if (pyObject == null) {
            return null;
        }

        QualifiedValue asQV = ScriptFunctionHelper.py2qualified(pyObject);

        return BindingUtils.toJsonDeep(asQV, BindingUtils.JsonEncoding.DollarQualified).getAsJsonObject();
    }

    /**
     * Retrieve information about all currently active Perspective sessions. Extra filters can narrow down the
     * number of sessions matching the query, such as only searching for sessions with a specific username or
     * being used on a specific project.
     *
     * @param usernameFilter <i>(optional)</i> a regular expression, matched case-insensitively against the whole
     *                       username of each session.
     * @param projectFilter <i>(optional)</i> a regular expression, matched against the whole project name of each
     *                      session.
     * @return a collection of each session info object that match all of the supplied filters
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"usernameFilter", "projectFilter"}, types = {String.class, String.class})
    public List getSessionInfo(PyObject[] values, String[] keywords) {
        // Both filters are optional; with neither given every active session is returned.
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, PerspectiveScriptingFunctions.class, "getSessionInfo");

        String usernameFilter = args.getStringArg("usernameFilter");
        String projectFilter = args.getStringArg("projectFilter");

        PyList pySessions = new PyList();
        List<JsonObject> currentSessions = context.getSessionMonitor().getSessionInfos().stream()
            .map(gson::toJsonTree)
            .map(JsonElement::getAsJsonObject)
            .collect(Collectors.toList());

        // Patterns are compiled only when there are sessions to test, so an invalid regex goes
        // unreported while no sessions exist.
        if (!currentSessions.isEmpty()) {
            Pattern projectPattern = projectFilter == null ? null : Pattern.compile(projectFilter);
            // The username pattern is case-insensitive and the project pattern is not; both use
            // matches(), so they must cover the whole value, as in "adm.*" rather than "adm".
            Pattern userPattern = usernameFilter == null ? null : Pattern.compile(usernameFilter, Pattern.CASE_INSENSITIVE);

            for (JsonObject session : currentSessions) {
                // A session is kept only when it passes every supplied filter.
                if ((userPattern != null && !userPattern.matcher(JsonUtilities.readString(session, "username", null)).matches()) ||
                    (projectFilter != null && !projectPattern.matcher(JsonUtilities.readString(session, "project", null)).matches())) {
                    continue;
                }
                // Each match is returned as a Python object built from the session's JSON, not as
                // a live session.
                pySessions.add(Py.java2py(session));
            }
        }

        return pySessions;
    }

    @Override
    protected PerspectiveContext getContext() {
        return context;
    }

    /**
     * Retrieve information about the project of the session attached to the current thread.
     *
     * @return the project information as a Python object, or {@code null} if the project is not found.
     */
    @JythonElement(docBundlePrefix = "perspective.script")
    public PyObject getProjectInfo() {
        // Unlike the other functions, this takes no sessionId and needs a session attached to the
        // calling thread.
        String projectName = Optional.ofNullable((InternalSession) InternalSession.SESSION.get())
            .map(Session::getProjectName)
            .orElseThrow(() -> new IllegalArgumentException("No perspective session attached to this thread."));

        JsonElement json = getContext().getProjectCache()
            .get(projectName)
            .map(project -> {
                // A separate Gson is built so the project is encoded with its simplified encoder;
                // the shared instance has no adapter for projects.
                Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(builder ->
                    builder.registerTypeAdapter(
                        PerspectiveProject.class,
                        new PerspectiveProject.SimplifiedGsonEncoder()
                    )
                );
                return gson.toJsonTree(project);
            }).orElse(null);

        // An unknown project yields Python None rather than an error.
        return json == null ? null : Py.java2py(json);
    }

    /**
     * Navigates a user back one page in their navigation history.
     *
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId"}, types = {String.class, String.class})
    public void navigateBack(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "navigateBack");

        operateOnPage(args, page -> {
            NavigatePayload payload = new NavigatePayload();
            // A relative index of -1 moves one step back in the page's history; url, page and view
            // are left unset so only the index applies.
            payload.relativeNavigationIndex = -1;
            page.send("script-navigate", gson.toJsonTree(payload));
        });
    }

    /**
     * Navigates a user forward one page in their navigation history.
     *
     * @param sessionId <i>(optional)</i> identifier of the session to authorize against. Inferred when possible from
     *                  the session that this function is being called from.
     * @param pageId <i>(optional)</i> identifier of the pageId to authorize against. Inferred when possible from
     *               the session that this function is being called from.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    @JythonElement(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId"}, types = {String.class, String.class})
    public void navigateForward(PyObject[] pyArgs, String[] keywords) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(pyArgs, keywords, PerspectiveScriptingFunctions.class, "navigateForward");

        operateOnPage(args, page -> {
            NavigatePayload payload = new NavigatePayload();
            // A relative index of 1 moves one step forward; it has no effect when there is no
            // forward history in the browser.
            payload.relativeNavigationIndex = 1;
            page.send("script-navigate", gson.toJsonTree(payload));
        });
    }
}
