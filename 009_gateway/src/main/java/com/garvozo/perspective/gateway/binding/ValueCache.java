/*
 * Caches the results of slow fetches keyed by their parameter object, running each fetch on the
 * executor and sharing one pending future among callers. Each entry holds either a pending future
 * or the last finished one with the time it finished. getValue returns the pending future, reuses
 * the finished one while it is younger than the caller's max age, or else starts a new fetch. A
 * fixed-delay task drops entries whose last finish is older than MAX_AGE, and invalidateValue
 * drops one at once; map and entry state change under the single lock.
 */
package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.concurrent.GuardedBy;

public class ValueCache {
    public static String MAX_AGE_SYSPROP_KEY = "perspective.value-cache.max-age";
    /**
     * Milliseconds after a fetch finishes before cleanup drops the entry; read from the system
     * property, default 60,000.
     */
    public static final long MAX_AGE = Long.getLong(MAX_AGE_SYSPROP_KEY, TimeUnit.MINUTES.toMillis(1));
    private final ExecutorService executor;

    private final Object lock = new Object();

    @GuardedBy("lock")
    private final Map<Object, CachedValue<?, ?>> values = new HashMap<>();
    private final LoggerEx log = PerspectiveModule.getLogger("ValueCache");

    public ValueCache(ScheduledExecutorService scheduler, ExecutorService executor) {
        this.executor = executor;

        // Cleanup runs every minute, starting one minute after construction, whatever MAX_AGE is
        // set to.
        scheduler.scheduleWithFixedDelay(this::cleanup, 1, 1, TimeUnit.MINUTES);
    }

    private void cleanup() {
        synchronized (lock) {
            int startSize = values.size();

            values.values().removeIf(CachedValue::isExpired);

            int endSize = values.size();

            if (startSize - endSize > 0) {
                log.tracef("Removed %d items from the cache, size is now %d", startSize - endSize, endSize);
            }
        }
    }

    private class CachedValue<P, V> {
        private final P params;
        private final Function<P, V> fetchFunction;

        /**
         * The last finished fetch, failed ones included, which is served until it ages out.
         */
        @GuardedBy("lock")
        CompletableFuture<V> completed = CompletableFuture.completedFuture(null);
        /**
         * Milliseconds derived from nanoTime, set when a fetch finishes and 0 until then.
         */
        long timestamp = 0;
        @GuardedBy("lock")
        CompletableFuture<V> future;

        CachedValue(P params, Function<P, V> fetchFunction) {
            this.params = params;
            this.fetchFunction = fetchFunction;

            log.tracef("Fetching initial value for %s", params);
            // The first fetch starts at creation, so the first getValue returns its pending
            // future.
            future = fetchValue();
        }

        @GuardedBy("lock")
        CompletableFuture<V> getValue(long maxAge, TimeUnit timeUnit) {
            if (future != null) {
                log.tracef("Returning existing future for %s", params);
                return future;
            } else {
                long ageMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - timestamp;
                long maxAgeMillis = timeUnit.toMillis(maxAge);

                // Example: maxAge 30 with SECONDS gives 30000 ms; a value finished 12000 ms ago is
                // reused, while one finished 30000 ms ago starts a refetch.
                if (ageMillis >= maxAgeMillis) {
                    log.tracef("Fetching value for %s, age(%d) >= max(%d)", params, ageMillis, maxAgeMillis);
                    CompletableFuture<V> newFuture = fetchValue();

                    future = newFuture;

                    return newFuture;
                } else {
                    log.tracef("Returning completed value for %s", params);
                    return completed;
                }
            }
        }

        /**
         * Uses the fixed MAX_AGE rather than a caller's max age; while a fetch is pending, the
         * entry keeps the previous timestamp.
         */
        private boolean isExpired() {
            long ageMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime()) - timestamp;

            return ageMillis > MAX_AGE;
        }

        private CompletableFuture<V> fetchValue() {
            CompletableFuture<V> future = new CompletableFuture<>();

            executor.submit(() -> {
                long start = System.nanoTime();
                try {
                    future.complete(fetchFunction.apply(params));

                    log.tracef(
                        "Successfully fetched '%s' in %dms",
                        params,
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
                    );
                } catch (Throwable t) {
                    future.completeExceptionally(t);

                    log.debugf(
                        "Fetch of '%s' failed in %dms",
                        params,
                        TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start),
                        t
                    );
                } finally {
                    // Runs on the worker thread, so it does not contend with fetchValue being
                    // called under the lock; clearing future sends the next getValue to the age
                    // check.
                    synchronized (lock) {
                        completed = future;
                        timestamp = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());

                        this.future = null;
                    }
                }
            });

            return future;
        }
    }

    @SuppressWarnings("unchecked")
    public <P, V> CompletableFuture<V> getValue(
        P params,
        Function<P, V> fetchFunction,
        long maxAge,
        TimeUnit timeUnit) {

        synchronized (lock) {
            // Equal params share one entry, and the fetchFunction given is used only when that
            // entry is new; the cast assumes every caller uses the same value type for equal
            // params.
            return (CompletableFuture<V>) values.computeIfAbsent(params, p -> new CachedValue<>(params, fetchFunction))
                .getValue(maxAge, timeUnit);
        }
    }

    /**
     * A fetch still running for the removed entry completes its own future without touching the
     * cache; the next getValue creates a new entry and fetches again.
     */
    public <P> void invalidateValue(P params) {
        synchronized (lock) {
            values.remove(params);
        }
    }
}
