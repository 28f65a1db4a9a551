package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.script.ScriptFunctionHelper;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * All of the relevant logic for a <code>PropertyChangeScript</code> instance.
 * <p>
 * Notes:
 * <ul>
 *     <li>Conversion to a Python object takes place on the thread delivering the change event.</li>
 *     <li>Therefore, the converted value reflects the moment of conversion, although it may be stale by the time the script itself runs.</li>
 *     <li>The script itself is run on the Perspective executor service.</li>
 * </ul>
 */
public class PropertyChangeScript extends ScriptFunctionHelper {
    /**
     * Builds "valueChanged(self, previousValue, currentValue, origin, missedEvents)", the argument
     * order run() passes to invoke.
     */
    private static final String SIGNATURE = String.format("%s(self, %s, %s, %s, %s)",
            "valueChanged",
            "previousValue",
            "currentValue",
            "origin",
            "missedEvents"
    );

    /**
     * Maximum number of pending updates to keep in the queue.
     */
    private static final long QUEUE_MAX = Long.getLong("perspective.property-change-script-queue-max", 5);

    // Properties //

    private final PropertyKey target;
    private final LoggerEx log;

    // Lifecycle //

    /**
     * The current list of elements to run. Contains both the one actively running, and any pending ones.
     */
    private final LinkedList<ScriptSequencer> queue = new LinkedList<>();
    /**
     * Guards queue, component, subscription and the last-value cache, which the change-event
     * thread and executor threads both touch.
     */
    private final Object lock = new Object();
    private EventManager.Subscription scriptLibraryChangeSubscription;
    private PerspectiveElement component;
    private PropertyTree.Subscription subscription;

    // Cache //
    private PyObject previousPyValue = Py.None;
    private Origin lastOrigin;
    private Object lastValue;
    private QualityCode lastQuality;

    public PropertyChangeScript(PropertyKey target, PropertyChangeScriptConfig config, LoggerEx log) {
        super(SIGNATURE, config.script);
        this.target = target;
        this.log = log;
    }

    @Override
    protected LoggerEx getLog() {
        return log;
    }

    @Override
    public PerspectiveElement getComponent() {
        return component;
    }

    @Override
    protected String getDescription() {
        return String.format("property change script on %s.%s", getComponent().getName(), target.toString());
    }

    public void startup(PerspectiveElement component) throws Exception {
        PropertyTree propTree = component.getPropertyTreeOf(target.scope);
        if (propTree == null) {
            throw new Exception("Unable to start up property change script, no prop tree found for scope=" + target.scope);
        }

        PropertyTree.Subscription subscription = propTree.subscribe(
                target.path,
                EnumSet.allOf(Origin.class),
                this::onValueChanged
        );

        // Published under the lock so isActive and onValueChanged see component and subscription
        // together.
        synchronized (lock) {
            this.component = component;
            this.subscription = subscription;
        }

        scriptLibraryChangeSubscription = component.getSession().getEventManager().subscribe(
                ScriptLibChangeEvent.class,
                this::onScriptLibraryChange
        );
    }

    public void shutdown() {
        // Runs outside the lock; a second shutdown is harmless since the field is only read.
        Optional.ofNullable(scriptLibraryChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        PropertyTree.Subscription subscription;
        synchronized (lock) {
            subscription = this.subscription;
            this.subscription = null;

            // Clearing subscription makes isActive false, so queued tasks return without running
            // and no new ones are queued.
            component = null;
        }

        if (subscription != null) {
            subscription.unsubscribe();
        }
    }

    /**
     * Check whether this property change script is currently subscribed to its property.
     */
    boolean isActive() {
        boolean z;
        synchronized (lock) {
            z = subscription != null;
        }
        return z;
    }

    /**
     * This runs the actual script.
     */
    private class ScriptSequencer implements Runnable {
        final PerspectiveElement component;
        final Origin origin;
        final QualifiedValue qv;
        final PyObject pyQv;

        /**
         * The previous pyValue.
         */
        final PyObject previousPyValue;

        /**
         * Tracks whether any events queued before this one were discarded.
         */
        volatile boolean missedEvents = false;

        /**
         * The value is turned into a Python object here, on the event thread, so it reflects the
         * moment the change arrived.
         */
        private ScriptSequencer(PerspectiveElement component, Origin origin, QualifiedValue qv, PyObject previousPyValue) {
            this.component = component;
            this.origin = origin;
            this.qv = qv;
            this.pyQv = Py.java2py(qv);
            this.previousPyValue = previousPyValue;
        }

        @Override
        public void run() {
            // Skips the script after shutdown; this early return does not pop the queue, so the
            // task stays at the head.
            if (!isActive()) {
                return;
            }

            long start = System.nanoTime();

            PyObject pyOrigin = Py.java2py(origin.name());
            PropertyChangeScript.super.invoke(
                    Py.java2py(component),
                    previousPyValue,
                    pyQv,
                    pyOrigin,
                    Py.java2py(missedEvents)
            );

            log.tracef(
                    "Property change script %s.%s. origin=%s, qv=%s (%sms)",
                    component.getQualifiedPath(), target,
                    origin, qv,
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
            );

            // Handle sequencing.
            synchronized (lock) {
                // Pop off the current task - Let the next one run.
                final ScriptSequencer head = queue.pop();
                assert head == this;

                // If there are no more, we're done.
                if (!isActive() || queue.isEmpty()) {
                    return;
                }

                // If there are more than the max, discard them.
                int missedEventCount = 0;
                // Trims the oldest pending tasks until QUEUE_MAX remain; e.g. 8 pending with max 5
                // drops 3, and the next task gets missedEvents=true.
                while (queue.size() > QUEUE_MAX) {
                    missedEventCount++;
                    queue.pop();
                }

                final ScriptSequencer next = queue.peek();
                assert next != null;

                // Mark that some events were discarded.
                if (missedEventCount > 0) {
                    log.debugf("Property change overflow on %s.%s missed %d events", component.getQualifiedPath(), target, missedEventCount);
                    next.missedEvents = true;
                }

                // Submit it.
                component.getSession().getPerspectiveContext()
                        .getExecutorService()
                        .submit(next);
            }
        }
    }

    /**
     * Queues a script run for each real change; submits at once only when nothing is running or
     * pending.
     */
    private void onValueChanged(PropertyTreeChangeEvent propertyChangeEvent) {
        // Make sure we're active before we do anything fancy...
        synchronized (lock) {
            if (!isActive()) return;

            final Origin origin = propertyChangeEvent.origin;
            final QualifiedValue qv = propertyChangeEvent.readValue();

            // We don't guarantee strict-linearity on the value written -- so if the value ultimately hasn't changed, then don't run.
            if (Objects.equals(lastOrigin, origin) && Objects.equals(lastQuality, qv.getQuality()) && Objects.deepEquals(lastValue, qv.getValue())) {
                return;
            }

            // Takes the previous Python value from the cache, so previousValue is the value of the
            // last queued event even if it was later dropped.
            final ScriptSequencer task = new ScriptSequencer(component, origin, qv, previousPyValue);

            // Update the cache.
            lastOrigin = origin;
            lastValue = qv.getValue();
            lastQuality = qv.getQuality();
            previousPyValue = task.pyQv;

            // Check if it was empty -- if it is, then we need to submit the new task. Otherwise, we've already scheduled it to run.
            final boolean wasEmpty = queue.isEmpty();
            queue.add(task);

            if (wasEmpty) {
                component.getSession().getPerspectiveContext()
                        .getExecutorService()
                        .submit(task);
            }
        }


    }
}
