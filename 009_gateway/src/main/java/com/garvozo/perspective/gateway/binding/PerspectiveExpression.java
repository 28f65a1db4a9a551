/*
 * Wraps a parsed expression so a Perspective binding can run it on the binding's executor, with
 * session, page, view, locale and security thread-locals in place, and pass each result to a
 * callback. create parses the source. startup stores the callbacks, connects and starts the
 * expression, subscribes to auth changes and queues the first run, and shutdown undoes this. Every
 * trigger goes through evaluateExpression, whose state machine under stateLock keeps runs from
 * overlapping and folds triggers that arrive during a run into one rerun. Each run also feeds
 * flood limiting, which delays later runs after too many quick ones, and a one-time cycle report
 * when an update came back through this binding.
 */
package com.garvozo.perspective.gateway.binding;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.model.CommonContext;
import com.garvozo.ignition.common.model.CommonContextDecorator;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagManager;
import com.garvozo.ignition.gateway.metrics.MultiTimerContext;
import com.garvozo.ignition.gateway.script.GatewaySystemUtilities;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.ImmutableQualifiedValue;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.expression.ExpressionBindingParseContext;
import com.garvozo.perspective.gateway.expression.ExpressionSourceStackMonitor;
import com.garvozo.perspective.gateway.model.PageModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.session.InternalSession;
import com.garvozo.perspective.gateway.session.SessionStats;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

/**
 * A wrapper around the common Expression class that sets up thread-local contexts and serializes evaluations.
 */
public class PerspectiveExpression implements ExpressionSourceStackMonitor {

    /**
     * Flood-limit tuning read from system properties: a run that starts within this many
     * milliseconds of the previous one counts as rapid (default 10).
     */
    private static final long LOOP_PREVENTION_INTERVAL = Long.getLong("perspective.loop-prevention.interval", 10L);
    /**
     * More than this many consecutive rapid runs trip the flood limit (default 100).
     */
    private static final long LOOP_PREVENTION_COUNT = Long.getLong("perspective.loop-prevention.count", 100L);
    /**
     * Milliseconds after a trip during which triggers from IDLE are delayed (default 5000).
     */
    private static final long LOOP_PREVENTION_COOLDOWN = Long.getLong("perspective.loop-prevention.cooldown", 5_000L);



    /**
     * Shared by every instance; create parses while holding its monitor, so only one parse runs at
     * a time.
     */
    protected static final ELParserHarness PARSER = new ELParserHarness();

    private final BindingContext bindingContext;
    private final CommonContext context;
    private final ExecutorService executor;
    private final Expression expression;

    private final Object stateLock = new Object();
    private State state = State.IDLE;
    private Consumer<QualifiedValue> onValueProduced;
    private Function<ExpressionException, QualifiedValue> errorHandler;
    /**
     * Moves from SAFE to CYCLE_DETECTED at most once, and the next run moves it on to CYCLE_DONE,
     * so the cycle is reported in a single value.
     */
    private final AtomicReference<CyclePrevention> cycle = new AtomicReference<>(CyclePrevention.SAFE);

    /**
     * Nano time at which the last run started, written after every run; it starts at construction,
     * so the first run is measured against that.
     */
    private final AtomicLong lastEvaluationTimestamp = new AtomicLong(System.nanoTime());
    /**
     * Counts consecutive rapid runs; it is reset to 0 when a run starts more than
     * LOOP_PREVENTION_INTERVAL ms after the previous one.
     */
    private final AtomicLong loopCount = new AtomicLong(0);
    /**
     * Nano time before which a trigger from IDLE waits on the scheduler; it is set only when the
     * flood limit trips.
     */
    private final AtomicLong nextEligibleEval = new AtomicLong(0);

    private EventManager.Subscription webAuthStatusChangeSubscription;

    /** The view properties the expression reads, as found while parsing it. */
    protected Collection<PropertyReference> references = List.of();

    /**
     * Fails on null, empty or whitespace-only source. Otherwise it parses with a context bound to
     * the binding, which also collects the references kept on the result. A ConfigurationException
     * from inside passes through unchanged, and any other exception is wrapped with its message
     * after "Invalid expression: ".
     */
    public static PerspectiveExpression create(BindingContext context, String source) throws ConfigurationException {
        Expression expression;
        if (StringUtils.isBlank(source)) {
            throw new ConfigurationException("Expression empty.");
        }
        try {
            ExpressionBindingParseContext parseContext = new ExpressionBindingParseContext(context);

            synchronized (PARSER) {
                expression = PARSER.parse(source, parseContext);
            }

            PerspectiveExpression result = new PerspectiveExpression(context, expression);
            result.references = parseContext.getPropertyReferences();
            return result;
        } catch (ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new ConfigurationException("Invalid expression: " + e.getMessage(), e);
        }
    }

    /**
     * Only builds state; nothing runs until startup. The common context routes tag and script
     * lookups to the session.
     */
    protected PerspectiveExpression(BindingContext bindingContext, Expression expression) {
        this.bindingContext = bindingContext;
        this.expression = expression;
        executor = bindingContext.getExecutorService();
        context = new PerspectiveExpressionCommonContext(bindingContext.getSession());
    }

    /**
     * Runs the expression on the calling thread with the session's security context, locale and
     * session set as thread-locals, plus the page and view when the target element has them, so
     * functions can read them.
     */
    public QualifiedValue execute() throws ExpressionException {
        Session session = bindingContext.getSession();

        PerspectiveElement element = bindingContext.getTargetElement();
        Page page = element != null ? element.getPage() : null;
        View view = element != null ? element.getView() : null;

        try {
            ImmutableCollection<SecurityLevelConfig> securityLevels = session.getWebAuthStatus().getSecurityLevels();
            SecurityContext securityContext = SecurityContext.fromSecurityLevels(securityLevels);

            // Security levels are read again on every run, which is why a change to them triggers
            // a reevaluation in onWebAuthStatusChange.
            SecurityContext.THREAD_LOCAL.set(securityContext);
            GatewaySystemUtilities.LOCAL_LOCALE.set(((InternalSession) session).getLocale());
            ScriptManager.EDGE_SCRIPT_BYPASS.set(true);
            InternalSession.SESSION.set((InternalSession) session);
            if (page != null) {
                PageModel.PAGE.set((PageModel) page);
            }
            if (view != null) {
                ViewModel.VIEW.set((ViewModel) view);
            }

            return expression.execute();
        } finally {
            // Cleared even on failure so executor threads carry no values into their next task;
            // VIEW and PAGE are removed even when they were not set.
            SecurityContext.THREAD_LOCAL.remove();
            GatewaySystemUtilities.LOCAL_LOCALE.remove();
            ScriptManager.EDGE_SCRIPT_BYPASS.remove();
            InternalSession.SESSION.remove();
            ViewModel.VIEW.remove();
            PageModel.PAGE.remove();
        }
    }

    public Collection<PropertyReference> resolveReferences() {
        return references;
    }

    public void startup(Consumer<QualifiedValue> expressionValueCallback) {
        // The default handler turns a failure into the expression-error value carrying the
        // exception's message.
        startup(expressionValueCallback, ex -> QualifiedValue.EXPRESSION_EVAL_ERROR.derive(ex.getMessage()));
    }

    public void startup(Consumer<QualifiedValue> expressionValueCallback, Function<ExpressionException, QualifiedValue> errorHandler) {
        // Callbacks are stored before connecting, so a run queued by an early child update finds
        // them set; the final evaluateExpression queues the first value.
        this.onValueProduced = expressionValueCallback;
        this.errorHandler = errorHandler;

        expression.connect(context, this);
        expression.startup();

        webAuthStatusChangeSubscription = bindingContext.getSession()
            .getEventManager()
            .subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);

        evaluateExpression();
    }

    public void shutdown() {
        // SHUTDOWN makes later triggers no-ops and makes a queued task return without running, but
        // a run already in progress still finishes and may still call the value callback.
        synchronized (stateLock) {
            state = State.SHUTDOWN;
        }

        Optional.ofNullable(webAuthStatusChangeSubscription)
            .ifPresent(EventManager.Subscription::unsubscribe);

        expression.shutdown();
        expression.disconnect();
    }

    @Override
    public void childInteractionUpdated(List<Object> sourceStack) {
        // Finding this binding's own context in the source stack means the change came back around
        // through this binding; only the first detection from SAFE counts.
        if (sourceStack.contains(bindingContext)) {
            cycle.compareAndSet(CyclePrevention.SAFE, CyclePrevention.CYCLE_DETECTED);
        }
        evaluateExpression();
    }

    @Override
    public void childInteractionUpdated() {
        evaluateExpression();
    }

    /**
     * Queues this binding for execution. This is a no-op if the binding was already queued.
     */
    public void evaluateExpression() {
        // SHUTDOWN ignores the trigger, RUNNING becomes DIRTY so one rerun follows, SCHEDULED and
        // DIRTY ignore it because a run is already pending, and IDLE queues a task.
        synchronized (stateLock) {
            if (state == State.SHUTDOWN) {
                // no-op
            } else if (state == State.RUNNING) {
                state = State.DIRTY;
            } else if (state == State.IDLE) {
                long now = System.nanoTime();

                long nextAllowed = nextEligibleEval.get();

                // During a cooldown the task reaches the executor only after the remaining time;
                // for example, nextAllowed 3,000,000,000 ns past now waits 3 s.
                if (nextAllowed > now) {
                    long delay = nextAllowed - now;

                    bindingContext.getScheduler().schedule(() -> {
                        executor.submit(new EvaluationTask());
                    }, delay, TimeUnit.NANOSECONDS);
                } else {
                    executor.submit(new EvaluationTask());
                }
                // Set in both branches, so triggers that arrive before the task starts are
                // dropped.
                state = State.SCHEDULED;
            }
        }
    }

    /**
     * An expression is either idling, currently running, or in neither of those states but scheduled to be run.
     */
    private enum State {
        /**
         * DIRTY means a trigger came in while RUNNING; SHUTDOWN is final.
         */
        IDLE, SCHEDULED, RUNNING, DIRTY, SHUTDOWN
    }

    private enum CyclePrevention {
        /**
         * Once CYCLE_DONE, successful runs deliver nothing; only error results still reach the
         * callback.
         */
        SAFE, CYCLE_DETECTED, CYCLE_DONE
    }

    private class EvaluationTask implements Runnable {

        @Override
        public void run() {
            bindingContext.mdc(this::runInternal);
        }

        private void runInternal() {
            // Taken before execution, so intervals are measured between run starts.
            final long now = System.nanoTime();

            synchronized (stateLock) {
                // A task queued before shutdown exits here without evaluating.
                if (state == State.SHUTDOWN) return;
                state = State.RUNNING;
            }

            SessionStats stats = bindingContext.getSession().getSessionStats();

            try (MultiTimerContext ignored = stats.beginExpressionTimer()) {
                BlockingWork.begin();

                // Returns the prior value and swaps only CYCLE_DETECTED to CYCLE_DONE, so exactly
                // one run sees CYCLE_DETECTED.
                CyclePrevention cycleState = cycle.compareAndExchange(
                    CyclePrevention.CYCLE_DETECTED,
                    CyclePrevention.CYCLE_DONE
                );

                QualifiedValue value = execute();
                bindingContext.getLogger().tracef(
                    "Expression produced '%s' in %dms",
                    value,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - now)
                );

                long previous = lastEvaluationTimestamp.get();

                // Example with the defaults: runs starting 4 ms apart keep adding to loopCount;
                // the 101st such run sets the cooldown to now plus 5000 ms, and each further rapid
                // run sets it again until a gap over 10 ms resets the count.
                if (previous > 0) {
                    long intervalMillis = TimeUnit.NANOSECONDS.toMillis(now - previous);

                    if (intervalMillis <= LOOP_PREVENTION_INTERVAL) {
                        if (loopCount.incrementAndGet() > LOOP_PREVENTION_COUNT) {
                            nextEligibleEval.set(now + TimeUnit.MILLISECONDS.toNanos(LOOP_PREVENTION_COOLDOWN));
                            bindingContext.getLogger().warnf("Flood limit tripped, starting %dms cooldown.", LOOP_PREVENTION_COOLDOWN);
                        }
                    } else {
                        loopCount.set(0);
                    }
                }

                // The one run that saw the detection delivers its value with an error quality, so
                // the loop is visible while the value is kept.
                if (cycleState == CyclePrevention.CYCLE_DETECTED) {
                    onValueProduced.accept(new ImmutableQualifiedValue(
                        value.getValue(),
                        QualityCode.Error_CycleDetected
                    ));
                } else if (cycleState == CyclePrevention.SAFE) {
                    onValueProduced.accept(value);
                }
            } catch (ExpressionException ex) {
                // The handler's result is delivered like a normal value.
                onValueProduced.accept(errorHandler.apply(ex));
            } catch (Throwable ex) {
                // Any other Throwable is wrapped so the same handler applies.
                onValueProduced.accept(errorHandler.apply(new ExpressionException(
                    "Expression threw uncaught exception: " + ex,
                    ex
                )));
            } finally {
                // Recorded in finally, so failed runs also count toward flood limiting.
                lastEvaluationTimestamp.set(now);

                synchronized (stateLock) {
                    if (state != State.SHUTDOWN) {
                        // A trigger during the run queues exactly one follow-up run; a shutdown
                        // during the run leaves the state at SHUTDOWN.
                        if (state == State.DIRTY) {
                            executor.submit(new EvaluationTask());
                            state = State.SCHEDULED;
                        } else {
                            state = State.IDLE;
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to the gateway context except for the tag and script managers, which come from the
     * session.
     */
    protected static class PerspectiveExpressionCommonContext extends CommonContextDecorator {

        private final Session session;

        public PerspectiveExpressionCommonContext(Session context) {
            super(context.getGatewayContext());
            this.session = context;
        }

        @Override
        public TagManager getTagManager() {
            return session.getTagManager();
        }

        @Override
        public ScriptManager getScriptManager() {
            return session.getScriptManager();
        }
    }

    private void onWebAuthStatusChange(Session.WebAuthStatusChangeEvent event) {
        WebAuthStatus.Diff diff = event.getDiff();

        // Only security-level changes matter, since execute builds its security context from them.
        if (diff.areSecurityLevelsChanged()) {
            evaluateExpression();
        }
    }
}
