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
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.ScriptFunction;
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

import javax.annotation.Nullable;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyList;
import org.python.core.PyObject;

/**
 * Python utility methods specific to the {@code system.perspective} module available globally. These methods help
 * interface with a running Perspective session.
 */
@PythonBuiltinLib(scope = "G",
    mountPath = "system.perspective")
public class PerspectiveScriptingFunctions extends AbstractScriptingFunctions {

    private final PerspectiveContext context;
    private final Gson gson;

    public PerspectiveScriptingFunctions(PerspectiveContext context) {
        this.context = context;
        // The shared Gson encodes datasets in dollar-qualified form and session infos in
        // simplified form, which both getSessionInfo and the payloads rely on.
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson(b -> {
            b.registerTypeHierarchyAdapter(Dataset.class, new PropertyTree.DollarQualifiedDatasetEncoder());
            b.registerTypeHierarchyAdapter(PerspectiveSessionInfo.class, new PerspectiveSessionInfo.SimplifiedGsonEncoder());
        });
    }

    /**
     * Checks if the session is authorized to access a certain list of security levels. The caller can specify whether
     * all of the security levels, or just one of the security levels needs to be granted to the user.
     * <p>
     * Security level strings need to formatted by fully resolving all security levels. E.g. to get a list of all
     * security levels from the existing user's session info, do: [".".join(i.keys()[0] for i in
     * system.perspective.getSessionInfo("username")[0]['securityLevels']]
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     * @return true if the user is authorized, false otherwise
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"isAllOf", "securityLevels", "sessionId"},
        types = {Boolean.class, String[].class, String.class})
    public boolean isAuthorized(PyObject[] kwArgs, String[] keywordArgs) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            kwArgs,
            keywordArgs,
            PerspectiveScriptingFunctions.class,
            "isAuthorized"
        );

        InternalSession session = getSession(args);
        // isAllOf defaults to true; only an explicit False switches to AnyOf matching.
        Boolean isAllOf = args.getBooleanArg("isAllOf", true);
        PermissionsConfig.Type type;

        if (Boolean.FALSE.equals(isAllOf)) {
            type = PermissionsConfig.Type.AnyOf;
        } else {
            type = PermissionsConfig.Type.AllOf;
        }

        // A missing securityLevels argument becomes an empty list; the result then depends on how
        // PermissionsConfig treats no targets.
        String[] rawPaths = Optional.ofNullable(args.getStringArray("securityLevels")).orElse(new String[0]);
        String[][] parsedPaths = Arrays.stream(rawPaths)
            .map(StringPath::parse)
            .map(StringPath::getParts)
            .toArray(String[][]::new);
        ImmutableCollection<SecurityLevelConfig> targets = SecurityLevelConfig.fromPaths(parsedPaths);
        PermissionsConfig permissionsConfig = PermissionsConfig.of(type, targets);

        WebAuthStatus webAuthStatus = session.getWebAuthStatus();
        ImmutableCollection<SecurityLevelConfig> securityLevels = webAuthStatus.getSecurityLevels();

        return permissionsConfig.isAuthorized(securityLevels);
    }

    /**
     * Closes an open session, provided the sessionId is valid, passing along an optional message.
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"message", "sessionId"},
        types = {String.class, String.class})
    public void closeSession(PyObject[] kwArgs, String[] keywordArgs) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            kwArgs,
            keywordArgs,
            PerspectiveScriptingFunctions.class,
            "closeSession"
        );

        InternalSession session = getSession(args);
        String message = args.getStringArg("message");

        // Closing is submitted to the session queue, so this returns before the session has
        // actually closed.
        session.queue().submit(() -> {
            session.close(message);
        });
    }

    /**
     * Closes an open page, provided both the sessionId and pageId are valid and associated, passing along an optional
     * message.
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"message", "sessionId", "pageId"},
        types = {String.class, String.class, String.class})
    public void closePage(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            kwArgs,
            keywordArgs,
            PerspectiveScriptingFunctions.class,
            "closePage"
        );

        String message = args.getStringArg("message");

        operateOnPage(args, page -> {
            // runOrSubmit may run inline when already on the session queue, unlike the submit used
            // in closeSession.
            page.getSession().queue().runOrSubmit(() -> {
                page.close(message);
            });
        });
    }

    /**
     * Navigate the page to a specific view provided in the payload, optionally passing params in as properties.
     * The parameter defines which page to navigate using the page path. If `newTab` is `true` the page will open in
     * a new tab otherwise it will navigate the current tab.
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {
        "page",
        "url",
        "view",
        "params",
        "sessionId",
        "pageId",
        "newTab"},
        types = {String.class,
            String.class,
            String.class,
            PyDictionary.class,
            String.class,
            String.class,
            Boolean.class})
    public void navigate(final PyObject[] kwArgs, final String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            kwArgs,
            keywordArgs,
            PerspectiveScriptingFunctions.class,
            "navigate"
        );

        operateOnPage(args, page -> {
            NavigatePayload payload = new NavigatePayload();
            payload.page = args.getStringArg("page");
            payload.url = args.getStringArg("url");
            payload.view = args.getStringArg("view");
            // A missing params argument gives null, which py2QualifiedJson passes through
            // unchanged.
            payload.params = py2QualifiedJson((PyDictionary)args.getArg("params"));
            payload.newTab = args.getBooleanArg("newTab", false);

            page.send("script-navigate", gson.toJsonTree(payload));
        });
    }


    /**
     * Open a popup on a client and navigate to a specific view provided in the payload, optionally passing params in
     * as properties. `id` and `view` fields are required. `id` is AKA how a client uniquely identifies the popup.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {
        "id",
        "view",
        "params",
        "title",
        "position",
        "showCloseIcon",
        "draggable",
        "resizable",
        "modal",
        "overlayDismiss",
        "sessionId",
        "pageId",
        "viewportBound"
    }, types = {String.class,
        String.class,
        PyDictionary.class,
        String.class,
        PyDictionary.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        String.class,
        String.class,
        Boolean.class})
    public void openPopup(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "openPopup");

        // The view check comes before popupAction, so a missing view fails without any page
        // lookup; the id is checked later, inside the page callback.
        if (args.getStringArg("view") == null) {
            throw new IllegalArgumentException("'view' argument must be provided.");
        }

        popupAction(ViewVisibilityType.OPEN, args);
    }

    /**
     * Close a popup on a client. The `id` field is required.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id",
        "sessionId",
        "pageId"},
        types = {String.class,
            String.class,
            String.class})
    public void closePopup(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "closePopup");

        popupAction(ViewVisibilityType.CLOSE, args);
    }

    /**
     * Open or close a popup on a client depending on whether it is currently open and navigate to a specific view
     * provided in the payload, optionally passing params in as properties. `id` and `view` fields are required. `id`
     * is AKA how a client uniquely identifies the popup.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {
        "id",
        "view",
        "params",
        "title",
        "position",
        "showCloseIcon",
        "draggable",
        "resizable",
        "modal",
        "overlayDismiss",
        "sessionId",
        "pageId",
        "viewportBound"
    }, types = {String.class,
        String.class,
        PyDictionary.class,
        String.class,
        PyDictionary.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        Boolean.class,
        String.class,
        String.class,
        Boolean.class})
    public void togglePopup(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "togglePopup");

        if (args.getStringArg("view") == null) {
            throw new IllegalArgumentException("'view' argument must be provided.");
        }

        popupAction(ViewVisibilityType.TOGGLE, args);
    }

    /**
     * Open a docked view on a client and navigate to a specific view previously set in a docked view component, and
     * optionally pass params in as properties. The `id` field is required. `id` is AKA how a client uniquely
     * identifies the docked view.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id",
        "sessionId",
        "pageId",
        "params"},
        types = {String.class,
            String.class,
            String.class,
            PyDictionary.class})
    public void openDock(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "openDock");
        dockAction(ViewVisibilityType.OPEN, args);
    }

    /**
     * Close a docked view on a client. The `id` field is required.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id",
        "sessionId",
        "pageId"},
        types = {String.class,
            String.class,
            String.class})
    public void closeDock(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "closeDock");
        dockAction(ViewVisibilityType.CLOSE, args);
    }

    /**
     * Open or close a docked view on a client depending on whether it is currently open and navigate to a specific
     * view previously set in a docked view component, and optionally pass params in as
     * properties. The `id` field is required. `id` is AKA how a client uniquely identifies the docked view.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"id",
        "sessionId",
        "pageId",
        "params"},
        types = {String.class,
            String.class,
            String.class,
            PyDictionary.class})
    public void toggleDock(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "toggleDock");
        dockAction(ViewVisibilityType.TOGGLE, args);
    }

    /**
     * Set a theme to a session, provided the sessionId is valid, it will immediately set the theme on the associated
     * client.
     *
     * Required
     * <ul>
     * <li>name: The name of the theme, something like 'dark'</li>
     * </ul>
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"name",
        "sessionId",
        "pageId"},
        types = {String.class,
            String.class,
            String.class})
    public void setTheme(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "setTheme");

        operateOnPage(args, page -> {
            ThemeChangePayload payload = new ThemeChangePayload();
            payload.name = args.getStringArg("name");

            if (payload.name == null) {
                throw new IllegalArgumentException("'name' argument must be provided.");
            }

            page.send("script-theme", gson.toJsonTree(payload));
        });
    }

    /**
     * Starts an authentication challenge on the page. An arbitrary payload can be passed along with the challenge.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * <li>idp</li>
     * <li>forceAuth</li>
     * <li>timeout</li>
     * <li>payload</li>
     * <li>framing</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId",
        "pageId",
        "idp",
        "forceAuth",
        "timeout",
        "payload",
        "framing"},
        types = {String.class,
            String.class,
            String.class,
            Boolean.class,
            Integer.class,
            PyObject.class,
            String.class})
    public void authenticationChallenge(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "authenticationChallenge");

        String idp = args.getStringArg("idp");
        Boolean forceAuth = args.getBooleanArg("forceAuth");
        Integer timeout = args.getIntArg("timeout");
        // Zero and negative timeouts are rejected before any page is touched; null leaves the
        // timeout unset.
        if (timeout != null && timeout < 1) {
            throw new IllegalArgumentException(String.format("Bad timeout value '%s' - must be >= 1", timeout));
        }
        // Arguments are read outside the page callback, so bad input fails once before any page
        // lookup.
        PyObject payload = (PyObject) args.get("payload");
        JsonElement payloadJson = py2json(payload);
        String framing = args.getStringArg("framing");
        // An unrecognised or missing framing value falls back to SELF instead of failing.
        FramingOption framingOption = FramingOption.parse(framing).orElse(FramingOption.SELF);

        operateOnPage(args, page -> {
            // The request is built with an empty string argument to the builder; the remaining
            // settings may be null when not supplied.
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
     * Commands the page to login, optionally forcing re-authentication.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * <li>forceAuth</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId",
        "pageId",
        "forceAuth"},
        types = {String.class,
            String.class,
            Boolean.class})
    public void login(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "login");
        Boolean forceAuth = args.getBooleanArg("forceAuth");
        // forceAuth is sent only when given, so the client sees no key, rather than false, when it
        // is omitted.
        JsonObject jsonObject = new JsonObject();
        if (forceAuth != null) {
            jsonObject.addProperty("forceAuth", forceAuth);
        }
        operateOnPage(args, page -> {
            page.send("script-login", jsonObject);
        });
    }

    /**
     * Commands the page to logout. An optional message is stored in a session token that is handed to the client.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * <li>message</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {
        "sessionId",
        "pageId",
        "message"},
        types = {String.class,
            String.class,
            String.class})
    public void logout(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "logout");

        String message = args.getStringArg("message");
        JsonElement jsonElement;
        // A missing message is stored as JSON null in the token rather than as an empty string.
        if (message == null) {
            jsonElement = JsonNull.INSTANCE;
        } else {
            jsonElement = new JsonPrimitive(message);
        }

        operateOnPage(args, page -> {
            InternalSession session = page.getSession();
            // The message travels in a session token under "logout"; only the token, not the
            // message, is sent to the client.
            String token = session.createToken("logout", jsonElement);
            JsonObject clientLogoutParams = new JsonObject();
            clientLogoutParams.addProperty("token", token);

            page.send("script-logout", clientLogoutParams);
        });
    }

    /**
     * Debug the current page
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @NoHint
    @KeywordArgs(names = {
        "sessionId",
        "pageId"},
        types = {String.class,
            String.class})
    public void debug(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "debug");
        operateOnPage(args, page -> {
            page.send("script-debug", "true");
        });
    }

    /**
     * Initiate a refresh of the current page.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId",
        "pageId"},
        types = {String.class,
            String.class})
    public void refresh(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "refresh");
        operateOnPage(args, page -> {
            page.send("script-refresh", "true");
        });
    }

    /**
     * Alter logging for the currently running session. At least one of the optional logging arguments must be given.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * <li>remoteLoggingEnabled</li>
     * <li>level</li>
     * <li>remoteLoggingLevel</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"remoteLoggingEnabled",
        "level",
        "remoteLoggingLevel",
        "sessionId",
        "pageId"},
        types = {Boolean.class,
            String.class,
            String.class,
            String.class,
            String.class})
    public void alterLogging(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "alterLogging");

        operateOnPage(args, page -> {
            AlterLoggingPayload payload = new AlterLoggingPayload();
            payload.remoteLoggingEnabled = args.getBooleanArg("remoteLoggingEnabled");

            String level = args.getStringArg("level");
            String remoteLevel = args.getStringArg("remoteLoggingLevel");
            // Levels are coerced to canonical names before sending; coerce decides how unknown
            // names are handled.
            if (level != null) {
                payload.logLevel = ClientLogLevelType.coerce(level).toString();
            }
            if (remoteLevel != null) {
                payload.remoteLogLevel = ClientLogLevelType.coerce(remoteLevel).toString();
            }

            // Validation runs inside the page callback, so a call with no logging arguments still
            // looks up the page first.
            if (payload.remoteLoggingEnabled == null && payload.logLevel == null && payload.remoteLogLevel == null) {
                throw new IllegalArgumentException("1 or more arguments must be provided.");
            }

            page.send("script-alterLogging", gson.toJsonTree(payload));
        });
    }

    /**
     * Alter the docked view parameters. The dock id is added to the config JSON object before it is sent.
     *
     * Required
     * <ul>
     * <li>dockId: the identifier for the viewed docked view.</li>
     * <li>config: the new parameters to configure the docked view.</li>
     * </ul>
     *
     * Optional
     * <ul>
     * <li>pageId</li>
     * <li>sessionId</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"dockId",
        "config",
        "sessionId",
        "pageId"},
        types = {String.class,
            PyDictionary.class,
            String.class,
            String.class})
    public void alterDock(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap mapArgs = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "alterDock");
        // The same arguments are parsed twice: the map form drives session and page lookup, while
        // the parser form gives Optional access to dockId and config.
        PyArgParser parserArgs = PyArgParser.parseArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "alterDock");

        operateOnPage(mapArgs, page -> {
            AlterDockPayload payload = new AlterDockPayload();

            final Optional<String> id = parserArgs.getString("dockId");
            final Optional<PyObject> pyConfig = parserArgs.getPyObject("config");
            JsonObject config = new JsonObject();

            // All validation problems are collected and raised together as one Python TypeError,
            // one per line, instead of stopping at the first.
            StringJoiner errorMessage = new StringJoiner("\n");
            if (id.isEmpty()) {
                errorMessage.add("'dockId' argument must be provided.");
            }

            if (pyConfig.isEmpty()) {
                errorMessage.add("'config' must be provided and in the form of a Python Dictionary.");
            } else {
                config = py2json(pyConfig.get());
                // An empty dictionary converts to an empty object and is rejected, so at least one
                // config key must be present.
                if (config.size() == 0) {
                    errorMessage.add("'config' must contain values.");
                } else {
                    // getAsJsonPrimitive throws a ClassCastException if the value is an object or
                    // array, so a nested value here fails before the message is added.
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
                    // Enum-like fields are checked only by coercing them; the coerced values are
                    // discarded and the original strings are sent unchanged.
                    if (config.has("anchor")) {
                        try {
                            AlterDockPayload.AlterDockActionAnchorConfig.coerce(config.get("anchor").getAsString());
                        } catch (IllegalArgumentException ex) {
                            errorMessage.add(ex.getMessage());
                        }
                    }
                    if (config.has("handle")) {
                        try {
                            AlterDockPayload.AlterDockActionHandleConfig.coerce(config.get("handle").getAsString());
                        } catch (IllegalArgumentException ex) {
                            errorMessage.add(ex.getMessage());
                        }
                    }
                    if (config.has("content")) {
                        try {
                            AlterDockPayload.AlterDockActionContentConfig.coerce(config.get("content").getAsString());
                        } catch (IllegalArgumentException ex) {
                            errorMessage.add(ex.getMessage());
                        }
                    }
                    if (config.has("display")) {
                        try {
                            AlterDockPayload.AlterDockActionDisplayConfig.coerce((config.get("display").getAsString()));
                        } catch (IllegalArgumentException ex) {
                            errorMessage.add(ex.getMessage());
                        }
                    }
                }
            }

            if (errorMessage.length() > 0) {
                throw Py.TypeError(errorMessage.toString());
            }

            // id.get() is reached only when no errors were collected, which guarantees dockId was
            // present.
            payload.id = id.get();
            payload.config = config;
            // The dock id is copied into the config object as well as the payload, overwriting any
            // "id" key the caller put in config.
            payload.config.addProperty("id", id.get());

            page.send("script-alter-dock", gson.toJsonTree(payload));
        });
    }

    /**
     * Print a message to the browser console, the gateway console, or both.
     *
     * Optional
     * <ul>
     * <li>sessionId</li>
     * <li>pageId</li>
     * <li>destination</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"message",
        "sessionId",
        "pageId",
        "destination"},
        types = {String.class,
            String.class,
            String.class,
            String.class})
    public void print(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "print");

        operateOnPage(args, page -> {
            // Both defaults keep message and destination non-null; an explicit None destination
            // becomes "client".
            String message = StringUtils.defaultString(args.getStringArg("message", ""));
            String destination = StringUtils.defaultString(args.getStringArg("destination", "client"), "client");

            if ("client".equals(destination)) {
                page.send("remote-console-print", new JsonPrimitive(message));
            } else if ("all".equals(destination)) {
                System.out.println(message);
                page.send("remote-console-print", new JsonPrimitive(message));
            } else if ("gateway".equals(destination)) {
                System.out.println(message);
            }
        });
    }


    /**
     * Send a custom message for user scripting listeners.
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     * @see UserScopeMessageEvent
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"messageType", "payload", "scope", "sessionId", "pageId"},
        types = {String.class, PyObject.class, String.class, String.class, String.class})
    public void sendMessage(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "sendMessage");

        final String messageType = args.getStringArg("messageType", "");
        // Scope defaults to "page"; an unknown scope matches none of the branches below and posts
        // nothing.
        final String scope = args.getStringArg("scope", "page");
        final PyObject payload = (PyObject) args.get("payload");

        final UserScopeMessageEvent message = new UserScopeMessageEvent(messageType, payload);

        if ("session".equals(scope)) {
            operateOnSession(args, session -> {
                // Events are posted on the session queue rather than on the calling thread.
                session.queue().submit(() -> session.getEventManager().post(message));
            });
        }
        if ("page".equals(scope)) {
            operateOnPage(args, page -> {
                page.session.queue().submit(() -> page.getPageEventManager().post(message));
            });
        }
        if ("view".equals(scope)) {
            // View scope ignores sessionId and pageId and acts on the view found by operateOnView.
            operateOnView(view -> {
                view.getSession().queue().submit(() -> view.getViewEventManager().post(message));
            });
        }
    }

    private void popupAction(ViewVisibilityType type, PyArgumentMap args) throws Exception {
        operateOnPage(args, page -> {
            PopupPayload payload = new PopupPayload();
            payload.type = type.toString();
            // The id is required by every popup action, including close, which accepts no view.
            payload.id = args.getStringArg("id");
            if (payload.id == null) {
                throw new IllegalArgumentException("'id' argument must be provided.");
            }
            payload.viewPath = args.getStringArg("view");
            payload.viewParams = py2QualifiedJson((PyDictionary)args.getArg("params"));
            payload.title = args.getStringArg("title", null);
            // Position is converted without quality wrapping, unlike params, which are
            // dollar-qualified.
            payload.position = py2json((PyDictionary)args.getArg("position"));
            payload.showCloseIcon = args.getBooleanArg("showCloseIcon");
            payload.draggable = args.getBooleanArg("draggable");
            payload.resizable = args.getBooleanArg("resizable");
            payload.modal = args.getBooleanArg("modal");
            payload.overlayDismiss = args.getBooleanArg("overlayDismiss");
            payload.viewportBound = args.getBooleanArg("viewportBound");
            page.send("script-popup", gson.toJsonTree(payload));
        });
    }

    private void dockAction(ViewVisibilityType type, PyArgumentMap args) throws Exception {
        operateOnPage(args, page -> {
            DockPayload payload = new DockPayload();
            payload.id = args.getStringArg("id");
            if (payload.id == null) {
                throw new IllegalArgumentException("'id' argument must be provided.");
            }
            payload.type = type.toString();
            payload.viewParams = py2QualifiedJson((PyDictionary)args.getArg("params"));
            page.send("script-dock", gson.toJsonTree(payload));
        });
    }

    /**
     * Download content from the gateway directly to a specific client session.
     *
     * Optional
     * <ul>
     * <li>`filename`: the name of the file to download to the client</li>
     * <li>`contentType`: the content type of the data to download</li>
     * <li>`sessionId`: a perspective session identifier</li>
     * <li>`pageId`: a perspective page identifier</li>
     * </ul>
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"filename",
        "data",
        "contentType",
        "sessionId", "pageId"},
        types = {String.class,
            Object.class,
            String.class,
            String.class,
            String.class})
    public void download(final PyObject[] kwArgs, final String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "download");

        final String filename = args.getStringArg("filename");
        final Object data = args.getArg("data");
        final String contentType = args.getStringArg("contentType");

        operateOnPage(args, page -> {
            String url = ((GatewayHook.PerspectiveGatewayContext) context).getFetchableCache()
                .addFetchable(page.getSession(), response -> {

                    String contentDisposition = "attachment";
                    if (filename != null) {
                        contentDisposition += String.format("; filename=\"%s\"", filename);
                    }
                    // The disposition string is sent as is, so quotes, spaces and the semicolon
                    // reach the header as literal header syntax.
                    response.setHeader("Content-Disposition", contentDisposition);
                    if (contentType != null) {
                        response.setContentType(contentType);
                    }

                    if (data instanceof String) {
                        // Strings are written as UTF-8 with no content length set.
                        OutputStreamWriter writer = new OutputStreamWriter(response.getOutputStream(), StandardCharsets.UTF_8);
                        writer.write((String) data);
                        writer.flush();
                    } else if (data instanceof byte[]) {
                        byte[] bytes = (byte[]) data;
                        // The content length is set only for byte arrays, where the size is known
                        // in advance.
                        response.setContentLength(bytes.length);
                        ServletOutputStream outputStream = response.getOutputStream();
                        outputStream.write(bytes);
                        outputStream.flush();
                    } else if (data instanceof InputStream) {
                        InputStream inputStream = (InputStream) data;
                        ServletOutputStream outputStream = response.getOutputStream();
                        // A stream can be copied only once, so a second fetch of the same URL
                        // would find it already consumed.
                        IOUtils.copy(inputStream, outputStream);
                        outputStream.flush();
                    } else {
                        String dataType = "null";
                        if (data != null) {
                            dataType = data.getClass().toString();
                        }
                        // Unsupported data, including null, is discovered only at fetch time and
                        // answers the fetch with a 500 error.
                        PerspectiveModule.getLogger("scripting.download").warn("Unknown data type: " + dataType);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                });

            // Native mobile clients need an absolute URL, so the gateway address is prefixed;
            // browsers get the relative URL.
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
                payload.addProperty("url", url);
                payload.addProperty("filename", filename);
                page.send("file-download", payload);
            }
        });
    }

    /**
     * Gets the current configured gateway address for the given session.
     *
     * @param session to get the gateway address for
     * @return the gateway address, or an empty string if not found
     */
    private String getGatewayAddress(InternalSession session) throws Exception {
        PropertyTree props = session.getPropertyTreeOf(PropertyType.props);

        if (props != null) {
            // The property is read on the property tree's own queue, blocking until it completes.
            Optional<QualifiedValue> address = props.getQueue().runOrSubmit(() -> props.read("gateway.address")).get();
            return address.map(qv -> Objects.toString(qv.getValue()))
                          .orElse("");
        }

        // With no props tree the address is empty, leaving the mobile download URL relative.
        return "";
    }

    /**
     * Vibrates the native mobile device of the session, using the first connected page.
     *
     * @param kwArgs      a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"duration", "sessionId"},
        types = {Long.class, String.class})
    public void vibrateDevice(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(kwArgs, keywordArgs, PerspectiveScriptingFunctions.class, "vibrateDevice");
        InternalSession session = getSession(args);

        NativeDevice device = session.getSessionCollection().getDevice();
        // The device is taken from the session collection; non-mobile sessions only log and send
        // nothing.
        if (device.isValidMobile()) {
            // Only the first connected page receives the vibrate command.
            Optional<PageModel> page = session.getPages().stream().filter(PageModel::isConnected).findFirst();
            JsonObject config = new JsonObject();
            // Duration defaults to 500 and is passed through without a range check.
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

    @Nullable
    private JsonObject py2json(@Nullable PyObject pyObject) {
        if (pyObject == null) {
            return null;
        } else {
            // getAsJsonObject throws if the Python value is not a mapping, so only dictionaries
            // are accepted here.
            return TypeUtilities.pyToGson(pyObject, gson).getAsJsonObject();
        }
    }

    @Nullable
    private JsonObject py2QualifiedJson(@Nullable PyObject pyObject) {
        if (pyObject == null) {
            return null;
        }

        QualifiedValue asQV = ScriptFunctionHelper.py2qualified(pyObject);
        // Values are encoded in dollar-qualified form so that quality and timestamp survive the
        // trip to the client.
        return BindingUtils.toJsonDeep(asQV, BindingUtils.JsonEncoding.DollarQualified).getAsJsonObject();
    }

    /**
     * Gets a list of active Perspective sessions, optionally filtered by username and project.
     * If a filter is not specified, sessions are not filtered by it.
     *
     * @param values   a list of key-word arguments
     * @param keywords a list of key-word arguments
     * @return A List of the sessions' info
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"usernameFilter", "projectFilter"}, types = {String.class, String.class})
    public List getSessionInfo(PyObject[] values, String[] keywords) {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(values, keywords, PerspectiveScriptingFunctions.class, "getSessionInfo");

        String usernameFilter = args.getStringArg("usernameFilter");
        String projectFilter = args.getStringArg("projectFilter");

        PyList pySessions = new PyList();
        List<JsonObject> currentSessions = context.getSessionMonitor().getSessionInfos()
                .stream()
                .map(gson::toJsonTree)
                .map(JsonElement::getAsJsonObject)
                .collect(Collectors.toList());

        if (!currentSessions.isEmpty()) {
            // Patterns are compiled only when at least one session exists, so an invalid regex
            // raises an error only while sessions are active.
            Pattern projectPattern = projectFilter == null ? null : Pattern.compile(projectFilter);
            // Usernames match case-insensitively but projects match case-sensitively, and both use
            // matches(), so the regex must cover the whole value, not just a part of it.
            Pattern userPattern = usernameFilter == null ? null : Pattern.compile(usernameFilter, Pattern.CASE_INSENSITIVE);

            for (JsonObject session : currentSessions) {
                // A session whose JSON has no "username" passes null to the matcher, which throws,
                // so any non-null filter requires every listed session to carry the field.
                if ((userPattern == null || userPattern.matcher(JsonUtilities.readString(session, "username", null)).matches()) &&
                        (projectFilter == null || projectPattern.matcher(JsonUtilities.readString(session, "project", null)).matches())) {
                    pySessions.add(Py.java2py(session));
                }
            }
        }

        return pySessions;
    }

    @Override
    protected PerspectiveContext getContext() {
        return context;
    }

    /**
     * @return a JSON representation of the project of the session attached to the current thread, or null if the
     * project is not found
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    public PyObject getProjectInfo() {
        // This needs a session bound to the current thread; when none is bound it throws instead
        // of returning null.
        String projectName = Optional.ofNullable(InternalSession.SESSION.get())
                .map(Session::getProjectName)
                .orElseThrow(() -> new IllegalArgumentException("No perspective session attached to this thread."));

        JsonElement json = getContext()
                .getProjectCache()
                .get(projectName)
                .map(project -> {
                    // A separate Gson with a simplified project encoder is used here instead of
                    // the shared instance.
                    Gson gson = PerspectiveModule.createPerspectiveCompatibleGson(builder -> builder.registerTypeAdapter(
                            PerspectiveProject.class,
                            new PerspectiveProject.SimplifiedGsonEncoder()
                    ));
                    return gson.toJsonTree(project);
                }).orElse(null);

        return json == null ? null : Py.java2py(json);
    }

    /**
     * Navigate back on the client side.
     * @implSpec This is the same as clicking the "back" button in the browser.
     * @param kwArgs a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId"},
        types = {String.class, String.class})
    public void navigateBack(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            kwArgs,
            keywordArgs,
            PerspectiveScriptingFunctions.class,
            "navigateBack"
        );

        operateOnPage(args, page -> {
            NavigatePayload payload = new NavigatePayload();
            // A relative index of -1 steps back one history entry; no page, url or view is set.
            payload.relativeNavigationIndex = -1;

            page.send("script-navigate", gson.toJsonTree(payload));
        });
    }

    /**
     * Navigate forward on the client side.
     * @implSpec This is the same as clicking the "forward" button in the browser.
     * @param kwArgs a list of key-word arguments
     * @param keywordArgs a list of key-word arguments
     */
    @ScriptFunction(docBundlePrefix = "perspective.script")
    @KeywordArgs(names = {"sessionId", "pageId"},
        types = {String.class, String.class})
    public void navigateForward(PyObject[] kwArgs, String[] keywordArgs) throws Exception {
        PyArgumentMap args = PyArgumentMap.interpretPyArgs(
            kwArgs,
            keywordArgs,
            PerspectiveScriptingFunctions.class,
            "navigateForward"
        );

        operateOnPage(args, page -> {
            NavigatePayload payload = new NavigatePayload();
            // A relative index of +1 steps forward one history entry.
            payload.relativeNavigationIndex = 1;

            page.send("script-navigate", gson.toJsonTree(payload));
        });
    }
}
