package com.garvozo.perspective.gateway.session;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.web.response.WebAuthResponseContext;
import com.garvozo.perspective.common.config.SessionPropsConfig;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.PerspectiveProject;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.model.MessageChannel;
import com.garvozo.perspective.gateway.model.PageModel;

import java.io.Reader;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The gateway-side session that manages the lifecycle of the client connection,
 * working together with the {@link SessionKernel}.
 */
public interface InternalSession extends Session {

    /*
     * Holds the session whose message is currently being processed on this thread.
     */
    public static final ThreadLocal<InternalSession> SESSION = new ThreadLocal<>();

    void startup();

    void shutdown();

    boolean isRunning();

    void notifyConnected(MessageChannel channel);

    void notifyDisconnected(MessageChannel channel);

    /**
     * This must run on the session queue. The session is removed from the collection before it is
     * shut down. A session that is not running is left untouched, and the call is only logged at
     * debug level.
     */
    default void destroySession() {
        queue().requireInQueue();

        if (isRunning()) {
            getSessionCollection().removeSession(this);
            shutdown();
        } else {
            LoggerEx log = getLogger();
            log.debug("Destroy session aborted: session is not running");
        }
    }

    void receive(MessageChannel channel, String protocol, Reader payload);

    PageModel getOrCreatePage(String pageId);

    @Override
    Optional<PageModel> findPage(String pageId);

    @Override
    List<PageModel> getPages();

    int getPageCount();

    int getViewCount();

    int getComponentCount();

    int getBindingCount();

    void visitPage(String pageId, PageVisitor visitor);

    void closePage(String pageId);

    void closePage(String pageId, @Nullable String message);

    void onSessionInit(JsonObject newProps);

    /**
     * Destroy the session, firing the logout handler if it's present.
     *
     * @param redirectUrl the optional URL to append.
     * @return the URL to redirect the client to after processing the logout handler, if present.
     */
    Optional<String> logout(@Nullable String redirectUrl);

    void onLoginResponse(WebAuthResponseContext ctx);

    void onLogoutResponse(WebAuthResponseContext ctx);

    PerspectiveSessionCollection getSessionCollection();

    @Override
    default PerspectiveContext getPerspectiveContext() {
        return getSessionCollection().getContext();
    }

    @Override
    default SessionScope scope() {
        return getSessionCollection().getScope();
    }

    Locale getLocale();

    String getTimeZoneId();

    /**
     * TimeZone.getTimeZone returns GMT for an unrecognized id rather than throwing.
     */
    default TimeZone getTimeZone() {
        return TimeZone.getTimeZone(getTimeZoneId());
    }

    void onKeepaliveReceived(String path, long pageActivity);

    void updateSessionProps(SessionPropsConfig props);

    /**
     * Throws IllegalStateException when the project is missing from the project cache.
     */
    @Nonnull
    default PerspectiveProject getProject() {
        String projectName = getProjectName();
        return getPerspectiveContext().getProjectCache()
                .get(projectName)
                .orElseThrow(() -> new IllegalStateException(String.format("Project does not exist in cache for '%s'", projectName)));
    }

    public void onHello();

    /**
     * Gets a POJO with information about this session's values from session props.
     */
    PerspectiveSessionInfo getSessionInfo();

    /**
     * Gets this session's uptime in the given time unit.
     *
     * @param unit the desired units for the returned value.
     * @return the uptime in the desired units.
     */
    long getUptime(TimeUnit unit);

    /**
     * Gets the time that has elapsed since the last communication from the client in the given time unit.
     *
     * @param unit the desired units for the returned value.
     * @return the time since last communication in the desired units.
     */
    long getLastComm(TimeUnit unit);

    String getSessionClosedMessage();

    String getPageClosedMessage();

    String getLogoutMessage();

    /**
     * This must run on the session queue. Unlike destroySession, it does not check isRunning or
     * call removeSession. It hands the session to closeSession and then shuts it down.
     */
    @Override
    default void close(@Nullable String message) {
        queue().requireInQueue();

        // A null message falls back to getSessionClosedMessage().
        message = Optional
                .ofNullable(message)
                .orElseGet(this::getSessionClosedMessage);

        getSessionCollection().closeSession(this, message);
        shutdown();
    }

    String createToken(String type, JsonElement data);

    Optional<JsonElement> claimToken(String type, String token);

    /**
     * Callbacks for visitPage. onPageFound receives the page, and the other methods cover a page
     * that is missing, logged out or closed.
     */
    interface PageVisitor {

        void onPageFound(PageModel page);

        void onPageMissing();

        void onPageLoggedOut(String appId);

        void onPageClosed(String pageId);
    }
}
