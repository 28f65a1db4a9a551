/*
 * Accepts websocket upgrades for client pages at paths of the form /system/pws/project/tab.
 * configure applies the compression and message-size settings and installs a creator. For each
 * request the creator checks, in order, the path, token, project, runnable state, session, token
 * claim, page state, license, redundancy and authorization. It returns a WebSocketChannel on
 * success, or null after sending an HTTP error; the first failed check decides the status code.
 */
package com.garvozo.perspective.gateway.comm;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.gateway.GatewayHook;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.LicensePermit;
import com.garvozo.perspective.gateway.session.PerspectiveSessionCollection;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketCreator;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class PerspectiveWebSocketServlet extends WebSocketServlet {

    /**
     * Setting this system property to true removes the permessage-deflate extension, and with it all compression
     * support, from the Perspective websocket.
     */
    public static final String PERMESSAGE_DEFLATE_DISABLE = "perspective.ws.disablePermessageDeflateExtension";
    /**
     * Read once at class load from the JVM system property; later changes to the property have no
     * effect.
     */
    private static final Boolean disableWsPermessageDeflate = Boolean.getBoolean(PERMESSAGE_DEFLATE_DISABLE);

    private static final LoggerEx LOG = PerspectiveModule.getLogger("PerspectiveWebSocketServlet");
    /**
     * Group 1 is the project name and group 2 the tab id, both still URL-encoded. Matching ignores
     * case and allows one optional trailing slash.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("^/system/pws/([\\w-%]+)/([\\w-_%().!]+)/?$", Pattern.CASE_INSENSITIVE);

    private static final int KB = 1024;


    @Override
    public void configure(WebSocketServletFactory factory) {
        if (disableWsPermessageDeflate) {
            factory.getExtensionFactory().unregister("permessage-deflate");
        }

        // The size comes from a system property given in kilobytes, defaulting to 2048. The byte
        // limit is that value times 1024; for example, 2048 gives 2,097,152 bytes.
        int maxSizeKb = Integer.getInteger("perspective.websocket.max-message-size", 2048);
        factory.getPolicy().setMaxTextMessageSize(maxSizeKb * KB);
        factory.register(WebSocketChannel.class);
        factory.setCreator(new PerspectiveWebSocketCreator());
    }

    /**
     * Records the page state reported by visitPage. Whichever callback runs sets both flags; if
     * none runs, the page counts as neither connected nor closed.
     */
    private static class WebSocketPageVisitor implements InternalSession.PageVisitor {
        private boolean connected;
        private boolean closed;

        @Override
        public void onPageFound(PageModel model) {
            connected = model.isConnected();
            closed = false;
        }

        @Override
        public void onPageMissing() {
            connected = false; closed = false;
        }

        @Override
        public void onPageLoggedOut(String message) {
            connected = false; closed = false;
        }

        @Override
        public void onPageClosed(String message) {
            // Only this callback sets closed, which makes the creator reject the upgrade with
            // "Page is closed".
            connected = false; closed = true;
        }

        private boolean isConnected() { return connected; }
        private boolean isClosed() { return closed; }
    }

    private static class PerspectiveWebSocketCreator implements WebSocketCreator {

        /**
         * Sends the given status and message and always returns null, which tells Jetty not to
         * open a websocket. The log message is used only if sending the error itself fails.
         */
        @Nullable
        private WebSocketChannel error(
            @Nonnull ServletUpgradeResponse resp,
            int errorCode,
            @Nonnull String errorMessage,
            @Nonnull String logMessage,
            @Nonnull Object... logMessageArgs
        ) {
            try {
                resp.sendError(errorCode, errorMessage);
            } catch (IOException e) {
                LOG.errorf(logMessage, logMessageArgs, e);
            }
            return null;
        }

        @Override
        public WebSocketChannel createWebSocket(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
            String requestPath = req.getRequestPath();

            Matcher matcher = URL_PATTERN.matcher(requestPath);

            if (!matcher.matches()) {
                return error(resp, 404, "Not Found", "Unable to send not-found response");
            }

            HttpServletRequest httpServletRequest = req.getHttpServletRequest();

            String token = httpServletRequest.getParameter("token");

            if (StringUtils.isBlank(token)) {
                return error(resp, 400, "Missing token", "Unable to send bad-request response");
            }

            String projectName;
            String tabId;
            try {
                // Decoding happens after matching, so a value such as %20 in the path becomes a
                // space in the project name.
                projectName = URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8.toString());
                tabId = URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException bogus) {
                // UTF-8 support is required of every Java runtime, so this exception is not
                // expected.
                throw new RuntimeException(bogus);
            }

            GatewayContext gatewayContext = IgnitionGateway.get();
            GatewayHook hook = GatewayHook.get(gatewayContext);

            PerspectiveContext perspectiveContext = hook.getContext();

            PerspectiveProject perspectiveProject = perspectiveContext.getProjectCache().get(projectName).orElse(null);

            if (perspectiveProject == null) {
                return error(resp, 404, "Project does not exist.", "Project %s does not exist", projectName);
            }

            // The session collection is tied to the HTTP request and is needed before the runnable
            // check, because its scope decides whether a non-runnable project may connect.
            PerspectiveSessionCollection sessions = Routes.getOrCreateSession(perspectiveContext, httpServletRequest);


            // A non-runnable project passes only when the collection's scope is Designer.
            if ((!perspectiveProject.runnable) && (!SessionScope.Designer.equals(sessions.getScope()))) {
                return error(resp, 400, "Project is not runnable.", "Project %s is not runnable.", projectName);
            }

            InternalSession session = sessions.getOrCreateSession(projectName);

            if (!session.isRunning()) {
                return error(resp, 400, "Session is closed", "Session is closed");
            }


            // Claims the token under the "websocket" purpose; an empty result means the token was
            // not accepted for this session.
            Optional<JsonElement> optTokenData = session.claimToken("websocket", token);

            if (optTokenData.isEmpty()) {
                return error(resp, 401, "Invalid token", "Unable to send unauthorized invalid token response");
            }

            WebSocketPageVisitor pageVisitor = new WebSocketPageVisitor();

            session.visitPage(tabId, pageVisitor);

            // The closed check comes first, so a page that is closed is reported as closed even if
            // it was previously connected; a missing page passes both checks.
            if (pageVisitor.isClosed()) {
                return error(resp, 400, "Page is closed", "Page %s is closed", tabId);
            } else if (pageVisitor.isConnected()) {
                return error(resp, 400, "Page already connected", "Page %s is already connected", tabId);
            }

            // The permit depends on the session scope and on whether the collection counts as a
            // valid mobile or workstation client.
            LicensePermit license = hook.getLicenseState().getPermit(
                session.scope(),
                sessions.isValidMobile(),
                sessions.isValidWorkstation()
            );

            if (!license.permitted) {
                return error(resp, 402, "License not permitted.", "Unable to send not-licensed");
            }

            // Only an active redundancy node accepts connections; other nodes answer 503.
            if (!gatewayContext.getRedundancyManager().isActive()) {
                return error(resp, 503, "Gateway is not active.", "Unable to send not-active");
            }


            WebAuthStatus authStatus = session.getWebAuthStatus();

            // Authorization is checked last, so every earlier check must pass before a channel is
            // created for this project and tab.
            if (authStatus.isAuthorized()) {
                return new WebSocketChannel(sessions, projectName, tabId);
            }

            // Unauthenticated requests that require authentication get 401; every other
            // unauthorized case falls through to 403.
            if ((!authStatus.isAuthenticated()) && (authStatus.isAuthenticationRequired())) {
                return error(resp, 401, "Unauthorized", "Unable to send Unauthorized Response");
            }

            return error(resp, 403, "Forbidden", "Unable to send Forbidden Response");
        }
    }
}
