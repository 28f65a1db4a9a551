/*
 * Holds one-shot fetch handlers, keyed by a random UUID, for five minutes after they are added.
 * addFetchable stores the session and handler and returns a URL path built from the project name
 * and key. fetch removes the entry on lookup and runs the handler as blocking work when the
 * requesting session's id matches. That work is timed by both the session's fetch timer and a
 * shared "perspective.fetches" timer.
 */
package com.garvozo.perspective.gateway.comm;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.garvozo.ignition.gateway.metrics.MetricBuilder;
import com.garvozo.perspective.gateway.api.FetchableCache;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

public class FetchableCacheImpl implements FetchableCache {

    /**
     * Entries expire five minutes after they are put, so a key unused for that long is treated as
     * unknown and gets a 403.
     */
    private final Cache<UUID, FetchableWrapper> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .build();

    private final Timer fetchTimer;

    public FetchableCacheImpl(MetricRegistry registry) {
        this.fetchTimer = new MetricBuilder().registry(registry).name("perspective.fetches").getOrAddTimer();
    }

    @Override
    public String addFetchable(Session session, Fetchable fetchable) {
        UUID key = UUID.randomUUID();
        cache.put(key, new FetchableWrapper(session, fetchable));
        return String.format("/data/perspective/fetch/%s/%s", session.getProjectName(), key.toString());
    }

    void fetch(UUID id, Session session, HttpServletResponse response) throws IOException {
        FetchableWrapper wrapper = cache.getIfPresent(id);

        if (wrapper != null) {
            // The entry is removed before the session check, so the key is spent by this lookup
            // whether or not the sessions match.
            cache.invalidate(id);

            if (wrapper.session.getSessionId() == session.getSessionId()) {
                Timer sessionTimer = session.getSessionStats().getFetchTimer();

                // Both timer contexts close when the try block ends, so each fetch's duration is
                // recorded in the per-session timer and the global timer.
                try (Timer.Context ctx1 = sessionTimer.time(); Timer.Context ctx2 = fetchTimer.time()) {
                    BlockingWork.invokeBlockingTask(() -> {
                        try {
                            wrapper.fetchable.fetch(response);
                        }
                        catch (Throwable t) {
                            // Rethrows any throwable from the handler unwrapped, so fetch callers
                            // see the original IOException or other exception.
                            throw sneakyThrow(t);
                        }
                    });
                }
            }
        }
        else {
            // Sent for a key that was never issued, has expired or was already used.
            response.sendError(403);
        }

    }

    // Rethrows the given throwable unchanged, even if it is a checked exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static class FetchableWrapper {
        final Session session;
        final Fetchable fetchable;

        private FetchableWrapper(Session session, Fetchable fetchable) {
            this.session = session;
            this.fetchable = fetchable;
        }
    }
}
