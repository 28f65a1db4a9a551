/*
 * Lets script functions resolve the view, page or session they act on, then run a callback against
 * it once it is known to be running. View lookup uses only the thread-bound view. Session lookup
 * prefers a sessionId argument and falls back to the thread-bound session. Page lookup first
 * resolves the session, then prefers a pageId within it and falls back to the thread-bound page. A
 * missing or stopped target raises an exception before the callback runs, and callback exceptions
 * propagate to the caller unchanged.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.script.builtin.PyArgumentMap;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.session.InternalSession;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base class for scripting function modules.
 *
 * <p>This applies to client-scoped script functions, which execute on the gateway.
 */
public abstract class AbstractScriptingFunctions {

    /**
     * The operator interfaces may throw checked exceptions, which the operateOn methods pass on
     * rather than wrap.
     */
    @FunctionalInterface
    protected interface ViewOperator {
        void operate(ViewModel view) throws Exception;
    }

    @FunctionalInterface
    protected interface PageOperator {
        void operate(PageModel page) throws Exception;
    }

    @FunctionalInterface
    protected interface SessionOperator {
        void operate(InternalSession session) throws Exception;
    }

    protected void operateOnView(ViewOperator operation) throws Exception {
        ViewModel view = ViewModel.VIEW.get();
        if (view == null) {
            throw new IllegalArgumentException("No perspective view attached to this thread.");
        } else if (!view.isRunning()) {
            throw new IllegalStateException("View is not running.");
        }

        operation.operate(view);
    }

    protected void operateOnPage(PyArgumentMap args, PageOperator operation) throws Exception {
        operateOnSession(args, session -> {
            PageModel page = null;

            // A non-empty pageId is looked up only within the session resolved above. A page
            // belonging to another session is therefore not found unless that session's sessionId
            // is also given.
            String pageId = args.getStringArg("pageId");
            if (StringUtils.isNotEmpty(pageId)) {
                Optional<PageModel> foundPage = session.findPage(pageId);
                if (!foundPage.isPresent()) {
                    throw new IllegalArgumentException(
                        String.format("Page \"%s\" not found.", StringUtils.abbreviate(pageId, 20)));
                } else {
                    page = foundPage.get();
                }
            }

            if (page == null) {
                PageModel threadPage = PageModel.PAGE.get();
                if (threadPage == null) {
                    throw new IllegalArgumentException("No perspective page attached to this thread.");
                } else {
                    // Without a pageId the thread's page is used. A sessionId naming a different
                    // session is rejected here, because the thread page belongs to its own
                    // session, so targeting another session requires an explicit pageId.
                    String sessionId = args.getStringArg("sessionId");
                    if (StringUtils.isNotEmpty(sessionId)) {
                        UUID sessionUuid = UUID.fromString(sessionId);
                        if (!sessionUuid.equals(threadPage.getSession().getSessionId())) {
                            throw new IllegalArgumentException("\"pageId\" is required when targeting another session.");
                        }
                    }
                }

                page = threadPage;
            }

            if (!page.isRunning()) {
                throw new IllegalStateException("Page is not running.");
            }

            operation.operate(page);
        });
    }

    protected InternalSession getSession(PyArgumentMap args) {
        InternalSession session = null;

        String sessionId = args.getStringArg("sessionId");
        if (StringUtils.isNotEmpty(sessionId)) {
            // A malformed sessionId makes UUID.fromString throw IllegalArgumentException before
            // any lookup. A well-formed but unknown id fails with not found instead of falling
            // back to the thread session.
            UUID sessionUuid = UUID.fromString(sessionId);
            Optional<InternalSession> foundSession =
                getContext().getSessionMonitor().findSession(sessionUuid);
            if (!foundSession.isPresent()) {
                throw new IllegalArgumentException(
                    String.format("Perspective session \"%s\" not found.", StringUtils.abbreviate(sessionId, 20)));
            } else {
                session = foundSession.get();
            }
        }

        if (session == null) {
            InternalSession threadSession = InternalSession.SESSION.get();
            if (threadSession == null) {
                throw new IllegalArgumentException("No perspective session attached to this thread.");
            } else {
                session = threadSession;
            }
        }

        // Checked for both explicit and thread-bound sessions, so no caller receives a stopped
        // session.
        if (!session.isRunning()) {
            throw new IllegalStateException("Session is not running.");
        }

        return session;
    }

    protected void operateOnSession(PyArgumentMap args, SessionOperator sessionOperation) throws Exception {
        InternalSession session = getSession(args);
        sessionOperation.operate(session);
    }

    protected abstract PerspectiveContext getContext();

}
