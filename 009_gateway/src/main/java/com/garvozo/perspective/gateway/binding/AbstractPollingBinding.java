package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A binding that can poll for values up to a set interval given by a {@link PerspectiveExpression expression}.
 * <p>
 * It is the responsibility of subclasses to observe any configuration changes and to determine when the binding
 * should be dirty.
 * <p>
 * The intended order of use for implementing subclasses is shown below:
 * <ol>
 *   <li>Create and initialize any child bindings.</li>
 *   <li>Call {@link #startup()} at the end of your <code>startup()</code> method, which
 *       starts the polling rate expression.</li>
 *   <li>Call {@link #shutdown()} at the end of your <code>shutdown()</code> method.</li>
 *   <li>Override {@link #isDirty()} to signal to the binding whenever any of your configuration changes. When
 *       dirty, a value fetch will be executed either immediately or after the debounce period.</li>
 *   <li>Override {@link #isReady()} to determine when this binding has enough information
 *       to fetch a value.</li>
 *   <li>Return an appropriately structured object from {@link #buildFetchParameters()}. If your binding is
 *       not ready to run, return <code>null</code>.</li>
 * </ol>
 */
public abstract class AbstractPollingBinding<P> implements Binding {

    protected final BindingContext context;
    private final Function<P, QualifiedValue> fetchFunction;
    private final boolean valueCacheEnabled;
    private final PerspectiveExpression pollingRateExpression;

    // Last given polling rate, in nano-seconds. Null when polling is disabled.
    private volatile Long pollingRate = null;
    /**
     * Set by onUserRefresh and cleared by the next fetch, so only that one fetch uses the short
     * cache age instead of the polling rate.
     */
    private boolean userRefreshLatch = false;

    // Next scheduled execution.
    private volatile ScheduledFuture<?> future;
    /**
     * Lifecycle: IDLE -> SCHEDULED -> RUNNING -> IDLE, with SHUTDOWN final; every transition
     * happens while holding this object's lock.
     */
    protected volatile State state = State.IDLE;

    // Last time fetchValue() was executed, in nanos.
    private volatile long lastRun;

    /**
     * The MDC entries wrap fields in objects whose toString reads them at log time, so each log
     * line shows current values.
     */
    private final LoggerEx log = LoggerEx.newBuilder().mdcContext(
        "state", new Object() { @Override public String toString() { return Objects.toString(state); } },
        "pollingRate", new Object() { @Override public String toString() { return Objects.toString(pollingRate); } },
        "lastRun", new Object() { @Override public String toString() { return Objects.toString(lastRun); } }
    ).build(LogUtil.getModuleLoggerName("perspective", "binding.AbstractPolling"));

    /**
     * Minimum gap between one fetch ending and the next starting, 250 ms expressed in nanoseconds.
     */
    private final static long DEBOUNCE_PERIOD = TimeUnit.MILLISECONDS.toNanos(250);


    /**
     * @param bindingContext the provided binding context
     * @param pollingRateExpression the expression for calculating polling rate. The value is always expected to be in seconds.
     * @param fetchFunction the function that will take the current buildFetchParameters() and
     *              return a value for publication.
     * @param valueCacheEnabled whether to use the polling rate as the maximum age of cached values.
     */
    protected AbstractPollingBinding(
        @Nonnull BindingContext bindingContext,
        @Nullable String pollingRateExpression,
        @Nonnull Function<P, QualifiedValue> fetchFunction,
        boolean valueCacheEnabled
    ) throws ConfigurationException {
        context = bindingContext;

        // With no expression, the rate stays null and polling is disabled; fetches then happen
        // only on dirty or user refresh.
        if (pollingRateExpression == null) {
            this.pollingRateExpression = null;
        }
        else {
            this.pollingRateExpression = PerspectiveExpression.create(context, pollingRateExpression);
        }

        this.fetchFunction = fetchFunction;
        this.valueCacheEnabled = valueCacheEnabled;
    }

    @Override
    public synchronized void startup() {
        log.trace("Starting up");
        // Try polling right away, then schedule at interval
        scheduleNow();

        if (pollingRateExpression != null) {
            // The expression may report its first value right away, and onPollingRateChange then
            // calls scheduleNext under this same lock.
            pollingRateExpression.startup(this::onPollingRateChange,
                ex -> {
                    // Expression failures are logged and turned into an error value instead of thrown
                    log.debug("Polling rate expression failed.", ex);
                    // An error value has bad quality, so onPollingRateChange turns it into a null
                    // rate and polling stops.
                    return QualifiedValue.EXPRESSION_EVAL_ERROR.derive();
                });
        }
    }

    @Override
    public synchronized void shutdown() {
        log.trace("Shutting down");
        if (pollingRateExpression != null) {
            // Stopping the expression first keeps a late rate change from arriving while shutdown
            // runs; setRate would ignore it afterwards anyway.
            pollingRateExpression.shutdown();
        }
        // Cancel any future executions and reset the rate
        setRate(null);
        // "Lock" the current binding.
        state  = State.SHUTDOWN;
    }

    /**
     * Sets the new Polling Rate and, if valid, reschedules the binding using the new rate, as required
     */
    private void onPollingRateChange(QualifiedValue qv) {
        // Stays null unless a good numeric value is parsed, which disables polling.
        Long newRate = null;

        if (qv.getQuality().isGood() && qv.getValue() != null) {
            log.tracef("Processing new polling rate '%s'", Objects.toString(qv));

            Object value = qv.getValue();
            try {
                double rateInSeconds = TypeUtilities.toDouble(value);
                // Rounded to whole milliseconds before conversion, e.g. 1.5 s -> 1500 ms ->
                // 1,500,000,000 ns; 0.0004 s rounds to 0, which validRate treats as disabled.
                long rateInMillis = Math.round(rateInSeconds * 1000);
                newRate = TimeUnit.MILLISECONDS.toNanos(rateInMillis);
            } catch (ClassCastException ex) {
                log.debug("Polling rate expression produced non-numeric value.", ex);
            }
        } else {
            log.tracef("Unable to process new polling rate '%s': quality is bad or rate is null", Objects.toString(qv));
        }

        // Apply the new rate. Note: invalid rates *will* disable polling!
        setRate(newRate);
    }

    private synchronized void setRate(Long rate) {
        if (state == State.SHUTDOWN) {
            log.trace("Ignoring new rate: binding is shut down.");
        }
        else if (Objects.equals(pollingRate, rate)) {
            log.trace("Ignoring new rate: new rate is equal to the old rate.");
        }
        else {
            log.tracef("Setting rate to '%d'", rate);

            this.pollingRate = rate;
            scheduleNext();
        }
    }

    private boolean validRate(Long pollingRate) {
        // Zero and negative rates count as disabled, just like null.
        return pollingRate != null && pollingRate > 0;
    }

    /**
     * True if this binding is ready for use.
     */
    protected abstract boolean isReady();

    /**
     * True if any configuration or parameter has changed since buildFetchParameters() was last called.
     */
    protected abstract boolean isDirty();

    /**
     * Build any parameters used to fetch the data value for the binding. Returning null skips the fetch and
     * reschedules the next execution.
     */
    protected abstract P buildFetchParameters();

    /**
     * Actually fetch a value from a point in time, and schedule the next execution.
     */
    private void fetchValue() {
        try {
            context.mdcSetupTree();
            P params;
            long maxAgeMillis;
            // Parameters and cache age are read under the lock; the fetch itself runs outside it
            // so a slow fetch does not block other callers.
            synchronized (this) {
                // Don't update if the binding is shut down.
                if (state == State.SHUTDOWN) {
                    log.trace("Current execution halted: binding is shut down.");
                    return;
                }

                params = buildFetchParameters();

                // The polling rate is used as the maximum age of a cached value.
                if (!userRefreshLatch && pollingRate != null) {
                    // Example: a 5 s rate gives values up to 5000 ms old from the cache.
                    maxAgeMillis = TimeUnit.NANOSECONDS.toMillis(pollingRate);
                }
                else {
                    // If this is a userRefresh, or if the rate is null (AKA disabled) we use a TTL of the 250ms
                    // debounce period instead
                    maxAgeMillis = TimeUnit.NANOSECONDS.toMillis(DEBOUNCE_PERIOD);
                    userRefreshLatch = false;
                }
            }

            ExecutorService executorService = context.getExecutorService();
            if (params != null) {
                if (valueCacheEnabled) {
                    ValueCache valueCache = context.getSession()
                            .getPerspectiveContext()
                            .getValueCache();

                    // The result is handled on the context executor, not on whatever thread
                    // completed the cache future.
                    valueCache
                        .getValue(params, fetchFunction, maxAgeMillis, TimeUnit.MILLISECONDS)
                        .whenCompleteAsync(this::handleValue, executorService);
                }
                else {
                    // Run the fetch function directly, bypassing the value cache
                    executorService.submit(() -> {
                        try {
                            handleValue(fetchFunction.apply(params), null);
                        }
                        catch (Throwable problem) {
                            handleValue(null, problem);
                        }
                    });
                }
            }
            else {
                // buildFetchParameters() says we aren't ready to actually run yet.
                // Instead, schedule the next execution.
                executorService.submit(this::afterHandleValue);
            }
        }
        finally {
            context.mdcTeardownTree();
        }
    }

    /**
     * `fetchValue` calls this after it finishes acquiring a value for publication. Reschedules the next execution
     * unless the binding is shut down.
     */
    private void handleValue(QualifiedValue qualifiedValue, Throwable problem) {
        try {
            context.mdcSetupTree();
            if (problem != null) {
                // Anything that gets thrown in the fetch function is reported as an error.
                // Fetch function implementations should handle exceptions for each use case.
                log.debug("Error executing polling binding.", problem);
                // A fetch error publishes a null value with an exception quality carrying the
                // message.
                context.publish(
                    new BasicQualifiedValue(
                        null,
                        new QualityCode(
                            QualityCode.Error_Exception,
                            problem.getMessage()
                        )
                    )
                );
            }
            else {
                context.publish(qualifiedValue);
            }
            // Reschedules whether the fetch succeeded or failed.
            afterHandleValue();
        }
        finally {
            context.mdcTeardownTree();
        }
    }

    private void afterHandleValue() {
        synchronized (this) {
            if (state == State.SHUTDOWN) {
                log.trace("Next execution will not be scheduled: binding is shut down.");
            }
            else {
                // This is the only place that leaves RUNNING, and lastRun marks when the fetch
                // ended, for the debounce and rate arithmetic.
                state = State.IDLE;
                lastRun = System.nanoTime();
                // A change made during the fetch was not reflected in its parameters, so another
                // fetch runs after the debounce.
                if (isDirty()) {
                    log.trace("A value changed while executing.");
                    scheduleNow();
                }
                else {
                    log.trace("No values changed while executing.");
                    scheduleNext();
                }
            }
        }
    }

    /**
     * Schedule a value fetch now respecting the debounce period.
     */
    protected synchronized void scheduleNow() {
        // Not ready means nothing is scheduled; a later scheduleNow call from the subclass must
        // start it.
        if (!isReady()) {
            log.trace("Unable to schedule now: the binding is not ready");
        }
        else if (state == State.RUNNING) {
            log.trace("Unable to schedule now: the binding is already running");
        }
        else if (state == State.SHUTDOWN) {
            log.trace("Unable to schedule now: the binding is shut down");
        }
        else {
            log.trace("Attempting to schedule now");

            // Make sure there is a minimum 250 ms between an execution ending and the next execution beginning
            state = State.RUNNING;
            // Example: if the last fetch ended 100 ms ago, the next one waits 150 ms more.
            long timeUntilNextExecution = lastRun + DEBOUNCE_PERIOD - System.nanoTime();
            if (timeUntilNextExecution <= 0) {
                log.trace("Debounce period is satisfied, running now");
                fetchValue();
            }
            else {
                log.trace("Scheduling to run after the debounce period is satisfied");
                // This delayed task is not stored in future, so cancel() cannot stop it;
                // fetchValue's SHUTDOWN check handles it.
                context.getScheduler().schedule(this::fetchValue, timeUntilNextExecution, TimeUnit.NANOSECONDS);
            }
        }
    }

    private synchronized void cancel() {
        if (future != null) {
            // Passing false lets a task that has already started finish; it then meets the state
            // checks.
            future.cancel(false);
            future = null;
        }
    }

    private synchronized void scheduleNext() {
        if (state == State.SHUTDOWN) {
            // Do nothing if we were shut down.
            return;
        }

        log.trace("Scheduling next execution");
        // afterHandleValue will call scheduleNext once the running fetch finishes, which picks up
        // the new rate.
        if (state == State.RUNNING) {
            // We will schedule later, when actual execution completes.
            log.trace("Next execution will not be scheduled: already running.");
            return;
        }
        else if (state == State.SCHEDULED) {
            cancel();
        }

        if (!validRate(pollingRate)) {
            log.debug("Polling is disabled: Polling Rate is invalid. Next execution will happen when a parameter changes or a valid rate is set");
            state = State.IDLE;
        }
        else {
            cancel();
            // Counted from the end of the last fetch, e.g. ending at t=10 s with a 5 s rate fires
            // at t=15 s; a late schedule runs at once.
            long timeUntilNextExecution = (lastRun + pollingRate) - System.nanoTime();

            if (timeUntilNextExecution <= 0) {
                log.tracef("Scheduling execution immediately.");
                scheduleNow();
            } else {
                log.tracef("Scheduling execution in %d ms", TimeUnit.NANOSECONDS.toMillis(timeUntilNextExecution));
                state = State.SCHEDULED;
                log.tracef("Last scheduled execution: %s", future);
                // The timer calls scheduleNow, not fetchValue, so readiness and the debounce are
                // checked again when it fires.
                future = context.getScheduler().schedule(this::scheduleNow, timeUntilNextExecution, TimeUnit.NANOSECONDS);
            }
        }
    }

    @Override
    public synchronized void onUserRefresh() {
        // While RUNNING the refresh is dropped, because the running fetch is already producing a
        // fresh value.
        if (isReady() && (state == State.IDLE || state == State.SCHEDULED)) {
            if (state == State.SCHEDULED) {
                cancel();
            }

            userRefreshLatch = true;

            // Fetch right away, respecting the debounce period.
            scheduleNow();
        }
    }

    protected enum State {
        IDLE,
        SCHEDULED,
        RUNNING,
        SHUTDOWN
    }
}
