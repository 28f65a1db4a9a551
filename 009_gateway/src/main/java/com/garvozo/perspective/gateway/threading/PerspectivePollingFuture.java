package com.garvozo.perspective.gateway.threading;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.execution.PollingFuture;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.gateway.api.PerspectiveContext;
import com.garvozo.perspective.gateway.property.PropertyTree;
import com.garvozo.perspective.gateway.property.PropertyTreeChangeEvent;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * A {@link PollingFuture} that automatically listens to the value of a given property in the {@link PropertyTree} to
 * set the task polling rate. The polling rate is lost on shutdown. If the polling rate property is removed from the
 * {@link PropertyTree}, the default rate is used. The initial polling rate of the property is used when this task is
 * created.
 */
public class PerspectivePollingFuture<V> extends PollingFuture<V> {
    private final PropertyTree props;
    private final String refreshRatePath;
    private final long defaultRate;

    /**
     * Assigned only in getInitialRate; onShutdown assumes that ran first, otherwise unsubscribe
     * hits null.
     */
    private PropertyTree.Subscription rateSubscription;

    public PerspectivePollingFuture(PerspectiveContext context, PropertyTree props, String refreshRatePath, long defaultRate, Supplier<CompletableFuture<V>> fetch, BiConsumer<V, Throwable> consumer, String diagnosticId) {
        this(
            context.getScheduler(),
            context.getExecutorService(),
            props,
            refreshRatePath,
            defaultRate,
            fetch,
            consumer,
            diagnosticId
        );
    }

    public PerspectivePollingFuture(ScheduledExecutorService scheduler, ExecutorService executor, PropertyTree props, String refreshRatePath, long defaultRate, Supplier<CompletableFuture<V>> fetch, BiConsumer<V, Throwable> consumer, String diagnosticId) {
        super(
            scheduler,
            executor,
            fetch,
            consumer,
            defaultRate,
            TimeUnit.MILLISECONDS,
            diagnosticId
        );

        this.props = props;
        this.refreshRatePath = refreshRatePath;
        this.defaultRate = defaultRate;
    }

    /**
     * Reads the current value before subscribing, so the starting rate comes from the tree and
     * changes arriving later go through onRefreshRateChange.
     */
    protected long getInitialRate() {
        long rate = getRefreshRateFromProps();
        rateSubscription = props.subscribe(refreshRatePath, Origin.ANY, this::onRefreshRateChange);
        return rate;
    }

    /**
     * Synchronized with onRefreshRateChange so a rate change cannot run at the same time as
     * shutdown.
     */
    @Override
    protected synchronized void onShutdown() {
        super.onShutdown();
        rateSubscription.unsubscribe();
    }

    /**
     * A removed, null or non-numeric value falls back to defaultRate rather than keeping the
     * previous rate.
     */
    protected synchronized void onRefreshRateChange(PropertyTreeChangeEvent event) {
        long rate = parseLong(event.readValue()).orElse(defaultRate);
        super.setRate(rate, TimeUnit.MILLISECONDS);
    }

    protected long getRefreshRateFromProps() {
        return props.read(refreshRatePath)
            .flatMap(this::parseLong)
            .orElse(defaultRate);
    }

    /**
     * Empty for null or a value TypeUtilities cannot convert, so callers use the default rate.
     */
    protected Optional<Long> parseLong(QualifiedValue qv) {
        Object value = qv.getValue();

        if (value != null) {
            try {
                return Optional.of(TypeUtilities.toLong(value));
            } catch (ClassCastException ignored) {
                // Not the right type, we like our ints and longs
            }
        }

        return Optional.empty();
    }
}
