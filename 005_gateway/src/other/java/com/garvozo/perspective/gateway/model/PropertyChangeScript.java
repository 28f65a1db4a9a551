package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.binding.PerspectiveTagReferenceLocation;
import com.garvozo.perspective.gateway.event.ScriptLibChangeEvent;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;
import com.garvozo.perspective.gateway.script.SessionScriptFunctionHelper;

import java.util.EnumSet;
import java.util.LinkedList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.python.core.Py;
import org.python.core.PyObject;

public class PropertyChangeScript extends SessionScriptFunctionHelper {

    private static final String SIGNATURE = String.format(
        "%s(self, %s, %s, %s, %s)",
        "valueChanged",
        "previousValue",
        "currentValue",
        "origin",
        "missedEvents"
    );

    // Maximum number of pending events kept in the local queue; any beyond this are dropped
    // and the next run is flagged with missedEvents. Configurable via system property.
    private static final long QUEUE_MAX = Long.getLong("perspective.property-change-script-queue-max", 5L);

    private final PropertyKey target;
    private final LoggerEx log;

    // Pending script runs; the head is the one currently running
    private final LinkedList<ScriptSequencer> queue = new LinkedList<>();
    private final Object lock = new Object();

    private EventManager.Subscription scriptLibraryChangeSubscription;
    private PerspectiveElement component;
    private PropertyTree.Subscription subscription;

    private PyObject previousPyValue;

    // Last seen event, used to skip duplicates
    private Origin lastOrigin;
    private Object lastValue;
    private QualityCode lastQuality;

    public PropertyChangeScript(PropertyKey target, PropertyChangeScriptConfig config, PyObject previousValue, LoggerEx log) {
        super(SIGNATURE, config.script);
        this.target = target;
        this.previousPyValue = previousValue;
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
        return String.format("property change script on %s.%s", getComponent().getName(), target);
    }

    @Override
    protected PerspectiveTagReferenceLocation getTagReferencePath() {
        return PerspectiveTagReferenceLocation.viewEvent(component, "valueChanged", target.toString());
    }

    public void startup(PerspectiveElement component) throws Exception {
        PropertyTree propTree = component.getPropertyTreeOf(target.scope);
        if (propTree == null){
            throw new Exception("Unable to start up property change script, no prop tree found for scope=" + target.scope);
        }

        PropertyTree.Subscription subscription = propTree.subscribe(
            target.path,
            EnumSet.allOf(Origin.class),
            this::onValueChanged
        );

        // component and subscription are written under the lock because isActive and
        // onValueChanged read them under it.
        synchronized (lock) {
            this.component = component;
            this.subscription = subscription;
        }

        scriptLibraryChangeSubscription = component.getSession().getEventManager().subscribe(ScriptLibChangeEvent.class, this::onScriptLibraryChange);
    }

    public void shutdown() {
        Optional.ofNullable(scriptLibraryChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);

        // The field is cleared under the lock, but unsubscribe is called outside it.
        PropertyTree.Subscription s;
        synchronized (lock) {
            s = subscription;
            subscription = null;
            component = null;
        }

        if (s != null) {
            s.unsubscribe();
        }
    }

    boolean isActive() {
        synchronized (lock) {
            return subscription != null;
        }
    }

    private class ScriptSequencer implements Runnable {

        final PerspectiveElement component;
        final Origin origin;
        final QualifiedValue qv;
        final PyObject pyQv;
        final PyObject previousPyValue;

        /**
         * Volatile because the flag is set under the lock on one thread and read by the worker
         * that runs the script.
         */
        volatile boolean missedEvents = false; // starts off as false

        private ScriptSequencer(PerspectiveElement component, Origin origin, QualifiedValue qv, PyObject previousPyValue) {
            this.component = component;
            this.origin = origin;
            this.qv = qv;
            this.pyQv = Py.java2py(qv);
            this.previousPyValue = previousPyValue;
        }

        @Override
        public void run() {
            // A script queued before shutdown does nothing, and it is not popped from the queue.
            if (!isActive()) {
                return;
            }

            var start = System.nanoTime();
            PyObject pyOrigin = Py.java2py(origin.name());
            PropertyChangeScript.super.invoke(
                Py.java2py(component),
                previousPyValue,
                pyQv,
                pyOrigin,
                Py.java2py(missedEvents)
            );
            // The component captured when the event arrived is used, since the field may already
            // be null after shutdown.
            log.tracef("Property change script %s.%s. origin=%s, qv=%s (%sms)", component.getQualifiedPath(), target, origin, qv, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));

            synchronized (lock) {
                // we were only submitted as the head of the queue, so remove ourselves
                var head = queue.pop();
                assert head == this;

                // if we're no longer active, or there's nothing more to be done, stop here
                if (!isActive() || queue.isEmpty()) {
                    return;
                }

                // drop the oldest pending events until at most QUEUE_MAX remain
                int missedEventCount = 0;
                // Oldest pending events go first, so the newest QUEUE_MAX remain and the latest
                // value always runs.
                while (queue.size() > QUEUE_MAX) {
                    missedEventCount++;
                    queue.pop();
                }

                var next = queue.peek();

                assert next != null;

                // Starts off false, and if we're truncating, it's true!
                if (missedEventCount > 0) {
                    log.debugf("Property change overflow on %s.%s missed %d events", component.getQualifiedPath(), target, missedEventCount);
                    next.missedEvents = true;
                }

                // submit the next queued script only when there is pending work
                component.getSession()
                    .getPerspectiveContext()
                    .getExecutorService()
                    .submit(getComponent().getSession().mdcWrap(next));
            }

        }
    }

    private void onValueChanged(PropertyTreeChangeEvent propertyChangeEvent) {
        synchronized (lock) {
            if (!isActive()) {
                return;
            }

            Origin origin = propertyChangeEvent.origin;
            QualifiedValue qv = propertyChangeEvent.readValue();

            // skip events whose origin, quality and value are all unchanged from the last one
            if (
                Objects.equals(lastOrigin, origin)
                    && Objects.equals(lastQuality, qv.getQuality())
                    && Objects.deepEquals(lastValue, qv.getValue())
            ) {
                return;
            }

            ScriptSequencer task = new ScriptSequencer(component, origin, qv, previousPyValue);

            lastOrigin = origin;
            lastValue = qv.getValue();
            lastQuality = qv.getQuality();

            // this value becomes the 'previous' value of the next event
            previousPyValue = task.pyQv;

            // If we're empty, add us to the queue and kick off the script
            // if we're not, then we wait for someone else to get their turn
            boolean wasEmpty = queue.isEmpty();
            queue.add(task);

            // Only an empty queue starts a run. Otherwise the running script submits the next one
            // when it finishes.
            if (wasEmpty) {
                component.getSession()
                    .getPerspectiveContext()
                    .getExecutorService()
                    .submit(getComponent().getSession().mdcWrap(task));
            }
        }
    }
}
