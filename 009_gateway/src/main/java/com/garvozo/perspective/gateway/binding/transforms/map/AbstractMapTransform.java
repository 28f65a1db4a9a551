/*
 * Maps an incoming binding value to a configured output, with an optional fallback used when no
 * mapping matches. The constructor builds the fallback element and a MappingCollection supplied by
 * the subclass. startup starts both and, once everything has a value, refreshes the lookup data
 * synchronously. After that, changes from the fallback or from mappings call scheduleNow, which
 * submits executeUpdate to the context's executor; executeUpdate refreshes the subclass's lookup
 * data and then calls processPublishedValue. Mutable state is guarded by this object's monitor,
 * which DynamicMapTransform's collection locks as well.
 */
package com.garvozo.perspective.gateway.binding.transforms.map;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.transforms.AbstractSynchronousTransform;

import java.util.Optional;

import javax.annotation.Nonnull;

public abstract class AbstractMapTransform extends AbstractSynchronousTransform {

    protected final BindingContext context;
    protected final MappingElement fallback;

    final MappingCollection mappingCollection;

    /**
     * IDLE and RUNNING decide whether scheduleNow may submit; once SHUTDOWN, neither scheduleNow
     * nor executeUpdate does any more work.
     */
    private State state = State.IDLE;
    private QualifiedValue fallbackValue;

    /**
     * Set after the first refresh of the lookup data, by startup or executeUpdate, and never reset
     * to false.
     */
    private boolean ready = false;

    AbstractMapTransform(@Nonnull BindingContext context, @Nonnull MapTransformConfig config) throws MapTransformConfigException {
        this.context = context;

        if (config.fallback == null) {
            this.fallback = null;
        } else {
            MappingElementFactory factory = MappingElementFactory.get(config.outputType, context);
            this.fallback = factory.create(config.fallback);
        }

        // This runs during construction, so an override executes before its own class's field
        // initializers and must not depend on them.
        this.mappingCollection = createMappingCollection(context, config);
    }

    @Override
    public synchronized void startup() {
        if (fallback != null) {
            fallback.startup(this::onFallbackChanged)
                    .ifPresent(initialFallback -> fallbackValue = initialFallback);
        }

        mappingCollection.startup();

        // When a fallback is configured, its element must already have reported a value, either
        // through startup's Optional or through onFallbackChanged.
        boolean fallbackReady = (fallback == null || fallbackValue != null);
        if (fallbackReady && mappingCollection.isReady()) {
            // This will force the first publish to use the current values of each map, rather than waiting for expressions to resolve
            executeUpdateInternal();
            ready = true;
        }
    }

    public synchronized boolean isReady() {
        return ready;
    }

    @Override
    public synchronized void shutdown() {
        mappingCollection.shutdown();

        if (fallback != null)
            fallback.shutdown();

        state = State.SHUTDOWN;
    }

    private synchronized void onFallbackChanged(QualifiedValue qv) {
        fallbackValue = qv;
        scheduleNow();
    }

    abstract MappingCollection createMappingCollection(@Nonnull BindingContext context, @Nonnull MapTransformConfig config)
            throws MapTransformConfigException;

    /**
     * At most one update runs at a time. While RUNNING, further calls do nothing, and mapping
     * changes made in the meantime are caught by the isDirty check at the end of executeUpdate.
     */
    synchronized void scheduleNow() {
        var fallbackReady = (fallback == null || fallbackValue != null);
        if (fallbackReady && mappingCollection.isReady() && state != State.RUNNING && state != State.SHUTDOWN) {
            state = State.RUNNING;
            context.getExecutorService().submit(this::executeUpdate);
        }
    }

    abstract void executeUpdateInternal();
    private synchronized void executeUpdate() {
        if (state == State.SHUTDOWN)
            return;

        executeUpdateInternal();
        ready = true;

        context.processPublishedValue();

        // State goes back to IDLE before the dirty check so that scheduleNow is able to submit
        // again.
        state = State.IDLE;
        if (mappingCollection.isDirty())
            scheduleNow();
    }

    abstract QualifiedValue getOutput(@Nonnull QualifiedValue input);
    private synchronized QualifiedValue getFallbackValue() {
        return fallbackValue;
    }

    @Override
    protected QualifiedValue synchronousTransformInternal(@Nonnull QualifiedValue qv) {
        try {
            return getOutput(qv);
        } catch (MappingNotFoundException e) {
            // With no fallback configured, the input passes through unchanged.
            if (fallback == null)
                return qv;

            // The fallback value takes the worse of its own quality and the input's quality.
            // Before the fallback has reported anything, the result is a null value carrying the
            // input's quality.
            return Optional.ofNullable(getFallbackValue())
                    .map(fv -> fv.derive(QualityCode.worstOf(fv.getQuality(), qv.getQuality())))
                    .orElse(new BasicQualifiedValue(null, qv.getQuality()));
        }
    }

    enum State {
        IDLE,
        SCHEDULED,
        RUNNING,
        SHUTDOWN
    }

    interface MappingCollection {
        boolean isReady();
        boolean isDirty();
        void startup();
        void shutdown();
    }

}
