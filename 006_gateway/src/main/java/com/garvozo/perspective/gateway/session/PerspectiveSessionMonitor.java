/*
 * Tracks live sessions by listening for startup and shutdown events on the event bus that the
 * constructor registers it with. It keeps two concurrent maps: one keyed by the session
 * collection's uuid and project name, and one keyed by session id. Info lists, counts and page,
 * view, component and binding totals all stream over the project-keyed map and skip sessions that
 * are not running. Lookups by id and the designer-session search use the id map instead. That id
 * map can still hold a session that a newer one has displaced under the same project key.
 */
package com.garvozo.perspective.gateway.session;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.event.SessionShutdownEvent;
import com.garvozo.perspective.gateway.event.SessionStartupEvent;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

public class PerspectiveSessionMonitor {
    /**
     * Holds one session per uuid and project pair; a later startup with the same pair overwrites
     * the earlier entry here, while both stay in sessionsById.
     */
    private final Map<SessionKey, InternalSession> sessionsByProject = new ConcurrentHashMap<>();
    /**
     * Holds every started session until its shutdown event, of any scope and state.
     */
    private final Map<UUID, InternalSession> sessionsById = new ConcurrentHashMap<>();

    public PerspectiveSessionMonitor(PerspectiveContext context) {
        // The two @Subscribe handlers below get events only after this registration, so sessions
        // started before construction are never tracked.
        context.getEventBus().register(this);
    }

    @Subscribe
    public void onSessionStarted(SessionStartupEvent event) {
        InternalSession session = event.getSession();
        // A plain put, so this session replaces any earlier session that builds an equal
        // SessionKey.
        sessionsByProject.put(new SessionKey(session), session);
        sessionsById.put(session.getSessionId(), session);
    }

    @Subscribe
    public void onSessionShutdown(SessionShutdownEvent event) {
        InternalSession session = event.getSession();
        // Removal is by key and value, so if a newer session replaced this one under the same key,
        // the newer one stays in this map.
        sessionsByProject.remove(new SessionKey(session), session);
        // Unlike the line above, removal here is by id alone.
        sessionsById.remove(session.getSessionId());
    }

    @Nonnull
    public List<PerspectiveSessionInfo> getSessionInfos() {
        // Sorting by session id keeps the order the same across calls; sessions whose
        // getSessionInfo returns null are dropped after mapping.
        return sessionsByProject.values().stream()
                .filter(InternalSession::isRunning)
                .sorted(Comparator.comparing(Session::getSessionId))
                .map(InternalSession::getSessionInfo)
                .filter(Objects::nonNull)
                .toList();
    }

    /**
     * Only running Client-scope sessions reach the caller's predicate, so the predicate s -> true
     * yields the number of running client sessions.
     */
    public long getSessionCount(Predicate<InternalSession> predicate) {
        return sessionsByProject.values().stream()
            .filter(InternalSession::isRunning)
            .filter(s -> s.scope() == SessionScope.Client)
            .filter(predicate)
            .count();
    }

    /**
     * Stopped sessions still in the map add nothing; the view, component and binding totals below
     * sum the same way.
     */
    public int getPageCount() {
        return sessionsByProject.values().stream()
                .filter(InternalSession::isRunning)
                .mapToInt(InternalSession::getPageCount)
                .sum();
    }

    public int getViewCount() {
        return sessionsByProject.values().stream()
                .filter(InternalSession::isRunning)
                .mapToInt(InternalSession::getViewCount)
                .sum();
    }

    public int getComponentCount() {
        return sessionsByProject.values().stream()
                .filter(InternalSession::isRunning)
                .mapToInt(InternalSession::getComponentCount)
                .sum();
    }

    public int getBindingCount() {
        return sessionsByProject.values().stream()
            .filter(InternalSession::isRunning)
            .mapToInt(InternalSession::getBindingCount)
            .sum();
    }

    public Optional<PerspectiveSessionInfo> getProjectSessionInfo(String authId, String projectName) {
        // authId must equal the session collection's uuid, as SessionKey(InternalSession) builds
        // keys; unlike the list methods, this lookup does not check isRunning.
        SessionKey key = new SessionKey(authId, projectName);
        return Optional.ofNullable(sessionsByProject.get(key))
                .flatMap(s -> Optional.ofNullable(s.getSessionInfo()));
    }

    public List<InternalSession> getClientSessionsForProject(String projectName) {
        // Because this reads sessionsByProject, a session displaced under the same key is not
        // returned even if still running.
        return sessionsByProject.values().stream()
            .filter(InternalSession::isRunning)
            .filter(s -> s.scope() == SessionScope.Client)
            .filter(s -> s.getProjectName().equals(projectName))
            .toList();
    }

    public Optional<InternalSession> findSession(UUID sessionId) {
        // Finds sessions that were displaced from sessionsByProject or are no longer running, as
        // long as no shutdown event has removed them.
        return Optional.ofNullable(sessionsById.get(sessionId));
    }

    public Optional<InternalSession> findDesignerSession(@Nonnull String httpSessionPublicId) {
        // Linear scan over all sessions; a designer session with no HTTP session, or one that is
        // not a ClientReqSession, never matches; if several match, findAny may return any of them.
        return sessionsById.values().stream()
            .filter(s -> s.scope() == SessionScope.Designer)
            .filter(s ->
                s.getSessionCollection()
                    .getHttpSession()
                    .filter(ClientReqSession.class::isInstance)
                    .map(ClientReqSession.class::cast)
                    .filter(crs -> httpSessionPublicId.equals(crs.getPublicId()))
                    .isPresent()
            )
            .findAny();
    }

    /**
     * Value key on the auth id and project name; Objects.equals and Objects.hash let either part
     * be null.
     */
    private static class SessionKey {
        private final String authId;
        private final String projectName;

        SessionKey(InternalSession session) {
            // The auth id is taken from the collection's uuid field, so all sessions of one
            // collection share it and differ only by project.
            this(session.getSessionCollection().uuid, session.getProjectName());
        }

        SessionKey(String authId, String projectName) {
            this.authId = authId;
            this.projectName = projectName;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SessionKey that = (SessionKey) o;
            return Objects.equals(authId, that.authId) &&
                    Objects.equals(projectName, that.projectName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(authId, projectName);
        }
    }
}
