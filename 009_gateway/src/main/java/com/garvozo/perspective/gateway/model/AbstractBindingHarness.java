package com.garvozo.perspective.gateway.model;

import com.garvozo.ignition.common.expressions.ExpressionException;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.LoggingContext;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.Transform;
import com.garvozo.perspective.gateway.binding.BindingRegistryImpl;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.MDC;

/**
 * Runs one binding, with optional transforms, against one property of one element. Values carry
 * sequence numbers so that a result finishing late can never overwrite a newer one.
 */
public abstract class AbstractBindingHarness implements BindingContext {

    /**
     * Identifies the type of associated binding.
     */
    protected final String typeCode;

    /**
     * Represents the actual binding realized from the binding configuration information.
     */
    protected final Binding binding;

    /**
     * Represents the entity that will be mutated (hopefully) by this binding.
     */
    protected final PerspectiveElement targetComponent;

    /**
     * Identifies a property of the target component that will be acted on by this binding.
     */
    protected final PropertyKey targetProperty;

    /**
     * The last received value for this property binding.
     */
    private QualifiedValue lastValue = QualifiedValue.INITIAL_VALUE.derive();

    /**
     * The transforms realized (logical) based on the binding configuration information.
     */
    @Nullable
    protected final Transform[] transforms;

    /**
     * The {@code Runnable} returned by the subscription service installed while initializing a bidirectional binding
     * with no transforms.
     */
    @Nullable
    private Runnable bidirectionalSubscription;

    /**
     * Changed only inside synchronized(this); shutdown() uses it so that teardown runs at most
     * once.
     */
    protected boolean shutdown = false;

    /**
     * Incremented once per processValue call, so sequence numbers start at 0 and only increase.
     */
    private long nextSequence = 0;

    /**
     * Starts at -1 so that the first sequence number, 0, is always accepted.
     */
    private long appliedSequence = -1;

    /**
     * Completed once the first value is written to the target, or at shutdown if none was.
     */
    private final CompletableFuture<QualifiedValue> initialValueFuture = new CompletableFuture<>();

    AbstractBindingHarness(BindingRegistryImpl registry, BindingConfig config, PerspectiveElement targetComponent, PropertyKey targetProperty) {
        this.targetComponent = targetComponent;
        this.targetProperty = targetProperty;
        this.binding = registry.createBinding(this, config);
        this.typeCode = config.type;

        // A null or empty transform list leaves transforms null, which every later check treats as
        // having no transforms.
        if (config.transforms != null && config.transforms.length > 0) {
            transforms = new Transform[config.transforms.length];
            for (int t = 0; t < config.transforms.length; t++) {
                transforms[t] = registry.createTransform(this, config.transforms[t]);
            }
        } else {
            transforms = null;
        }
    }

    @Override
    public PerspectiveElement getTargetElement() {
        return targetComponent;
    }

    @Override
    public LoggerEx getLogger() {
        return targetComponent.getLogger();
    }

    @Nullable
    @Override
    public LoggingContext getMdcParent() {
        return targetComponent;
    }

    @Override
    public void mdcSetup() {
        MDC.put("target", getTargetProperty().toString());
    }

    @Override
    public void mdcTeardown() {
        MDC.remove("target");
    }

    @Override
    public PropertyKey getTargetProperty() {
        return targetProperty;
    }

    public void startup() {
        // Must be called on the session queue; requireInQueue enforces this before anything is
        // started.
        getSession().queue().requireInQueue();
        try {
            mdcSetup();
            // Transforms start before the binding, so they are running when the binding produces
            // its first value.
            if (transforms != null) {
                for (Transform transform : transforms) {
                    transform.startup();
                }
            }

            binding.startup();

            // The target subscription is installed only when the binding is bidirectional and has
            // no transforms.
            if (binding.isBidirectional() && transforms == null) {
                // if this binding is bidirectional, register a subscription to update the binding
                // when the property changes
                bidirectionalSubscription = subscribeToTarget(this::onTargetUpdated);
            }
        } finally {
            mdcTeardown();
        }
    }

    /**
     * Subscribes the harness to the target component to capture change events.
     *
     * @param callback the callback for handling change events.
     * @return the subscription to clean up.
     */
    @Nullable
    protected abstract Runnable subscribeToTarget(Consumer<PropertyTreeChangeEvent> callback);

    public void shutdown() {
        // Must be called on the session queue.
        getSession().queue().requireInQueue();
        try {
            mdcSetup();

            boolean alreadyShutdown;

            // The flag is read and set under the lock, so concurrent or repeated calls shut down
            // only once.
            synchronized (this) {
                alreadyShutdown = shutdown;
                shutdown = true;
            }

            if (!alreadyShutdown) {
                binding.shutdown();

                if (transforms != null) {
                    for (Transform transform : transforms) {
                        transform.shutdown();
                    }
                }

                // Calling the stored Runnable removes the target subscription.
                if (bidirectionalSubscription != null) {
                    bidirectionalSubscription.run();
                }

                initialValueFuture.complete(lastValue);
            }
        } finally {
            mdcTeardown();
        }
    }

    @Override
    public synchronized void publish(QualifiedValue value, boolean pending) {
        // Values published after shutdown are dropped.
        if (shutdown) {
            return;
        }

        getLogger().debugf("%s binding published %s to %s.%s, pending=%s",
            typeCode, value, targetComponent.getQualifiedPath(), targetProperty, pending);

        // A pending value goes through processing with quality Good_WritePending, then lastValue
        // is restored. After this, getLastValue and processPublishedValue still see the last
        // confirmed value.
        if (pending) {
            // process the value as write pending, but keep the last received value unchanged
            QualifiedValue holder = lastValue;

            processValue(new BasicQualifiedValue(value.getValue(), QualityCode.Good_WritePending));

            lastValue = holder;
        } else {
            lastValue = value;

            processPublishedValue();
        }
    }

    @Override
    public synchronized void processPublishedValue() {
        processValue(lastValue);
    }

    private synchronized void processValue(QualifiedValue value) {
        // Each value gets the next number, for example 0, then 1, then 2.
        long sequenceNumber = nextSequence++;
        onBindingProducedValue(sequenceNumber, value);

        // With transforms, the chain runs on the executor service. Without them, the value goes
        // straight to the session queue.
        if (transforms != null) {
            getSession().getPerspectiveContext()
                .getExecutorService().submit(new TransformSequencer(sequenceNumber, value));
        } else {
            getSession().queue().submit(() -> valueReady(value, sequenceNumber));
        }
    }

    @Override
    public QualifiedValue getLastValue() {
        return lastValue;
    }

    public void refresh() {
        binding.onUserRefresh();
    }

    /**
     * The properties the binding reads.
     */
    public Collection<PropertyReference> resolveReferences() {
        return binding.resolveReferences();
    }

    /**
     * Bindings that read this binding's target wait on this before they start.
     */
    public CompletableFuture<QualifiedValue> getInitialValueFuture() {
        return initialValueFuture;
    }

    /**
     * Notification that the associated binding produced a value.
     *
     * @param sequence the execution sequence identifier
     * @param value    the value produced by this binding
     */
    protected void onBindingProducedValue(long sequence, QualifiedValue value) {
        targetComponent.getLogger()
            .tracef("onBindingProducedValue: %s -> %s=%s", typeCode, targetProperty, value);
    }

    /**
     * Notification that the transform at {@code transformIndex} executed successfully and produced a new qualified
     * value.
     *
     * @param transformIndex the logical/valid index of the associated transform ({@code transforms[transformIndex]})
     * @param sequence       the execution sequence identifier
     * @param transformedValue the transformed value
     */
    protected void onTransformProducedValue(int transformIndex, long sequence, QualifiedValue transformedValue) {
        targetComponent.getLogger()
            .tracef("onTransformProducedValue: %s binding tx=%d -> %s", typeCode, transformIndex, transformedValue);
    }

    /**
     * Transforms a {@code QualifiedValue} through a chain of {@link Transform}s.
     */
    private class TransformSequencer implements Runnable {
        final long sequenceNumber;
        final QualifiedValue inputValue;
        final AtomicInteger transformIndex = new AtomicInteger(0);

        TransformSequencer(long sequenceNumber, QualifiedValue inputValue) {
            this.sequenceNumber = sequenceNumber;
            this.inputValue = inputValue;
        }

        private CompletableFuture<QualifiedValue> transform(QualifiedValue input) {
            try {
                mdcSetupTree();
                CompletableFuture<QualifiedValue> future = new CompletableFuture<>();

                // A null input, for example a null returned by an earlier transform, becomes a
                // TRANSFORM_ERROR value instead of being passed on.
                if (input == null) {
                    future.complete(QualifiedValue.TRANSFORM_ERROR.derive());
                } else {
                    try {
                        assert transforms != null;
                        // A synchronous throw is turned into an exceptionally completed future, so
                        // transformComplete handles it like an asynchronous failure.
                        future = transforms[transformIndex.get()].transform(input);
                    } catch (Throwable t) {
                        future.completeExceptionally(t);
                    }
                }
                return future;
            } finally {
                mdcTeardownTree();
            }
        }

        @Override
        public void run() {
            assert transforms != null;
            transform(inputValue).whenComplete(this::transformComplete);
        }

        private void transformComplete(QualifiedValue transformedValue, Throwable problem) {
            try {
                mdcSetupTree();
                // Reads the current index and advances it, so the next transform call uses index +
                // 1.
                int index = transformIndex.getAndIncrement();

                QualifiedValue qv = computeValue(index, transformedValue, problem);

                onTransformProducedValue(index, sequenceNumber, qv);

                int nextIndex = index + 1;
                assert (transforms != null);
                // Transforms run in a chain, each on the previous output. Only after the last one
                // is the value sent to the session queue.
                if (nextIndex < transforms.length) {
                    transform(qv).whenComplete(this::transformComplete);
                } else {
                    getSession().queue()
                        .submit(mdcWrap(() -> valueReady(qv, sequenceNumber)));
                }
            } finally {
                mdcTeardownTree();
            }
        }

        private QualifiedValue computeValue(int index, QualifiedValue value, Throwable problem) {
            // An ExpressionException yields Error_ExpressionEval and any other failure yields
            // Error. In both cases the value is null and the quality carries the exception
            // message.
            if (problem != null) {
                QualityCode code = QualityCode.Error;
                if (problem instanceof ExpressionException) {
                    code = QualityCode.Error_ExpressionEval;
                }
                targetComponent.getLogger()
                    .debugf("Error executing transform %d", index, problem);
                return new BasicQualifiedValue(null, code.derive(problem.getMessage()));
            } else {
                return value;
            }
        }

    }


    private void onTargetUpdated(PropertyTreeChangeEvent propertyChangeEvent) {
        synchronized (this) {
            // The flag is checked under the lock, but the binding is called outside it.
            if (shutdown) {
                return;
            }
        }

        binding.onTargetUpdated(propertyChangeEvent);
    }

    private void valueReady(QualifiedValue value, long sequenceNumber) {
        synchronized (this) {
            // Dropped after shutdown, since a transform chain may finish after shutdown has run.
            if (shutdown) {
                return;
            }

            // drop values older than the one already applied
            if (sequenceNumber < appliedSequence) {
                targetComponent.getLogger()
                    .tracef("Received out-of-order transform value '%s'", value);
                return;
            }

            // Equal numbers are accepted. For example, with 5 applied, 4 is dropped and 5 or 6 is
            // written.
            appliedSequence = sequenceNumber;
        }

        // The write happens outside the lock.
        writeToTarget(value);
        initialValueFuture.complete(value);
    }

    protected abstract void writeToTarget(QualifiedValue value);

    @Nonnull
    @Override
    public AuditContext.Builder getAuditSnapshot() {
        // Extends the element's audit path with a "prop" segment naming the target property.
        return targetComponent.getAuditSnapshot()
            .extendPath(qualifiedPath ->
                qualifiedPath.extend("prop", getTargetProperty().toString())
            );
    }
}
