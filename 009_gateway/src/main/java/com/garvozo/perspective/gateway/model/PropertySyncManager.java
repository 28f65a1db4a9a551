package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.messages.PropertySyncMsg;
import com.garvozo.perspective.gateway.messages.ValueUpdateMsg;
import com.garvozo.perspective.gateway.property.ContextualPropertyChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import javax.annotation.concurrent.GuardedBy;

/**
 * Manages sending updates to the client about property changes. Applies throttling and debouncing to update requests.
 * Accumulates property changes and does additional evaluation for properties to ensure that we only send the most
 * recent values of multiple modifications.
 */
class PropertySyncManager {

    private enum State {
        Idle, Scheduled, Running, Run_Req, Shutdown
    }

    private static final long UPDATE_DEBOUNCE = 10;
    private static final long UPDATE_THROTTLE = 50;

    private final PageModel page;
    private final LoggerEx log;

    private final Object lock = new Object();
    private State state = State.Shutdown; // Start in shutdown mode until we're prepared to manage the session
    private long lastRun = 0;

    private final PageChangeAccumulator accumulator = new PageChangeAccumulator();
    private final LinkedList<Long> processedSequenceValues = new LinkedList<>();

    private JsonObject resendUpdate = null;
    private long backoff = 0;

    PropertySyncManager(PageModel page) {
        this.page = page;
        log = page.log.createSubLogger("Sync");
    }

    void onPropertySyncMessage(PropertySyncMsg message) {
        log.tracef("Processed prop sync %d", message.getSyncNumber());
        synchronized (lock) {
            // Sync numbers are echoed back to the client as receipts in the next update, newest
            // first since push adds to the head.
            processedSequenceValues.push(message.getSyncNumber());
            scheduleUpdate();
        }
    }

    void onComponentPropertyChange(ContextualPropertyChangeEvent event) {
        if (event.allowSync) {
            synchronized (lock) {
                accumulator.onViewChange(event);
                scheduleUpdate();
            }
        }
    }

    void onPagePropertyChange(PropertyType propertyType, PropertyTreeChangeEvent event) {
        if (event.allowSync) {
            synchronized (lock) {
                accumulator.onPageChange(propertyType, event);
                scheduleUpdate();
            }
        }
    }

    void onSessionPropertyChange(PropertyType propertyType, PropertyTreeChangeEvent event) {
        if (event.allowSync) {
            synchronized (lock) {
                accumulator.onSessionChange(propertyType, event);
                scheduleUpdate();
            }
        }
    }

    void shutdown(boolean clear) {
        synchronized (lock) {
            state = State.Shutdown;
            if (clear) {
                accumulator.clear();
                processedSequenceValues.clear();
                resendUpdate = null;
            }
        }
    }

    void startup() {
        synchronized (lock) {
            // If there are no pending changes after restoring the session or view, set the state to Idle
            // Next update request will schedule SendUpdates
            if (processedSequenceValues.isEmpty() && accumulator.isEmpty() && resendUpdate == null) {
                state = State.Idle;
            } else {
                // Leftover receipts, changes or a failed payload from before shutdown are flushed
                // after one throttle interval.
                scheduleUpdatesLater(UPDATE_THROTTLE);
                state = State.Scheduled;
            }
        }
    }

    /**
     * Caller must hold lock.
     */
    @GuardedBy("updateLock")
    private void scheduleUpdate() {
        // If we're idle, apply debouncing if it has been a while since our last run,
        // otherwise wait out the rest of the throttle interval.
        // If we are running, schedule follow-up for <UPDATE_THROTTLE> ms after the current run.
        switch (state) {
            case Idle:
                // lastRun starts at 0, so the first update measures against an arbitrary nanoTime
                // origin; the difference may be huge or odd, and the debounce branch is the usual
                // outcome.
                long lastRunWasXMillisAgo = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - lastRun);
                long delay;
                // Example: last run ended 20 ms ago, so delay is 50 - 20 = 30 ms; had it been 80
                // ms ago, only the 10 ms debounce applies.
                if (lastRunWasXMillisAgo < UPDATE_THROTTLE) {
                    delay = UPDATE_THROTTLE - lastRunWasXMillisAgo;
                } else {
                    delay = UPDATE_DEBOUNCE;
                }
                scheduleUpdatesLater(delay);
                state = State.Scheduled;
                break;
            // While a run is in progress, no second task is queued; the request is folded into
            // Run_Req and rescheduled once the current run finishes. Scheduled and Run_Req need
            // nothing, as a run is already pending.
            case Running:
                state = State.Run_Req;
                break;
        }
    }

    private void scheduleUpdatesLater(long delayMillis) {
        page.session.getPerspectiveContext().getScheduler().schedule(() ->
        {
            page.session.getPerspectiveContext().getExecutorService().submit(new SendUpdates());
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    private class SendUpdates implements Runnable {

        @Override
        public void run() {
            JsonObject updates;
            synchronized (lock) {
                // If the state changed while scheduled, then do not do updates
                if (state == State.Shutdown) {
                    return;
                }
                state = State.Running;
                if (resendUpdate == null) {
                    updates = new JsonObject();
                    updates.add("values", accumulator.getAndClear());
                    JsonArray syncValues = new JsonArray();

                    for (Long sync : processedSequenceValues) {
                        syncValues.add(sync);
                        log.tracef("Sending sync %d receipt", sync);
                    }
                    processedSequenceValues.clear();

                    updates.add("sync", syncValues);
                } else {
                    // A failed payload is resent unchanged before anything new is drained; changes
                    // arriving meanwhile stay in the accumulator and go out in the following run.
                    updates = resendUpdate;
                }
            }

            // The send happens outside the lock so property changes can keep accumulating while it
            // blocks.
            try {
                page.send(ValueUpdateMsg.PROTOCOL, updates.toString());

                // If we succeed in sending the update, then we do not need to resend those updates
                synchronized (lock) {
                    resendUpdate = null;
                    backoff = 0;
                }
            } catch (Exception e) {
                log.warnf("Unable to send updates to client.", e);
                synchronized (lock) {
                    // We failed to send our updates. Try again later.
                    resendUpdate = updates;
                    // Once shut down, the state is left alone so a later startup decides whether
                    // to reschedule; resendUpdate is still kept unless shutdown cleared it.
                    if (state != State.Shutdown) {
                        state = State.Run_Req; // Force to run again

                        // Backoff doubles on each consecutive failure, floored at UPDATE_THROTTLE
                        // and capped at 1000 ms: 0 -> 50 -> 100 -> 200 -> 400 -> 800 -> 1000. The
                        // next retry waits UPDATE_THROTTLE plus this value, so at most 1050 ms.
                        backoff = Math.max(UPDATE_THROTTLE, Math.min(1000, backoff * 2)); // Apply backoff
                    }
                }
            } finally {
                synchronized (lock) {
                    // lastRun is stamped after the send finishes, so the throttle window in
                    // scheduleUpdate counts from the end of a run, not its start.
                    if (state != State.Shutdown) {
                        lastRun = System.nanoTime();
                        if (state == State.Run_Req || !accumulator.isEmpty() || !processedSequenceValues.isEmpty()) {
                            state = State.Scheduled;
                            scheduleUpdatesLater(UPDATE_THROTTLE + backoff);
                        } else {
                            state = State.Idle;
                        }
                    }
                }
            }
        }
    }
}
