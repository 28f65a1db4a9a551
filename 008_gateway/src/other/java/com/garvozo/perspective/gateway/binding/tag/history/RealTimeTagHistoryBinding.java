/*
 * Runs a tag history query over a window that reaches back a "most recent" amount, in configured
 * units, from one expression. startup starts the base binding, then subscribes the expression. Its
 * callback stores the value, marks it dirty and schedules a fetch. isReady waits for a present,
 * good-quality value. buildFetchParameters turns that value into an int, which createParams uses
 * for the query window.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.RealtimeTagHistoryQueryParams;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;

class RealTimeTagHistoryBinding extends AbstractTagHistoryBinding {

    /**
     * The window length read by createParams; it is updated only in buildFetchParameters.
     */
    private int mostRecent;
    private QualifiedValue mostRecentValue;
    private final PerspectiveExpression mostRecentExpr;

    private boolean dirtyMostRecent;

    RealTimeTagHistoryBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull TagHistoryBindingConfig bindingConfig
    ) throws ConfigurationException {
        super(bindingContext, bindingConfig);

        mostRecentExpr = PerspectiveExpression.create(bindingContext, bindingConfig.mostRecent);
    }

    /**
     * Synchronized with isReady, so the stored value and dirty flag change together.
     */
    private synchronized void onMostRecentChanged(QualifiedValue qv) {
        mostRecentValue = qv;
        dirtyMostRecent = true;

        scheduleNow();
    }

    @Override
    protected TagHistoryBindingParams buildFetchParameters() {
        if (dirtyMostRecent) {
            // TypeUtilities.toNumber followed by intValue drops any fraction, so an expression
            // result of 2.9 gives a window of 2 units.
            mostRecent = TypeUtilities.toNumber(mostRecentValue.getValue()).intValue();
            dirtyMostRecent = false;
        }

        return super.buildFetchParameters();
    }

    @Override
    protected boolean isDirty() {
        // A new window length forces a refetch even when the base binding is otherwise unchanged.
        return dirtyMostRecent || super.isDirty();
    }

    @Override
    protected synchronized boolean isReady() {
        // A missing or bad-quality value holds back every fetch, whatever the state of the base
        // binding.
        return Objects.nonNull(mostRecentValue) && mostRecentValue.getQuality().isGood()
            && super.isReady();
    }

    @Override
    public synchronized Collection<PropertyReference> resolveReferences() {
        // Adds the expression's references to the base binding's collection, so property changes
        // that feed the window length are tracked.
        Collection<PropertyReference> references = super.resolveReferences();
        references.addAll(mostRecentExpr.resolveReferences());

        return references;
    }

    @Override
    public synchronized void startup() {
        // Unlike the historical variant, the base binding starts before the expression is
        // subscribed.
        super.startup();
        mostRecentExpr.startup(this::onMostRecentChanged);
    }

    @Override
    public synchronized void shutdown() {
        mostRecentExpr.shutdown();
        super.shutdown();
    }

    @Override
    RealtimeTagHistoryQueryParams createParams(int amountOrSize) {
        if (bindingConfig.returnSize == TagHistoryBindingConfig.ReturnSize.INTERVAL) {
            return new RealtimeTagHistoryQueryParams(
                tagPaths,
                mostRecent,
                bindingConfig.mostRecentUnits,
                amountOrSize,
                bindingConfig.returnSizeExtraUnits,
                bindingConfig.aggregate,
                bindingConfig.returnFormat,
                aliases,
                getColumnAggregationModes()
            );
        } else {
            return new RealtimeTagHistoryQueryParams(
                tagPaths,
                mostRecent,
                bindingConfig.mostRecentUnits,
                amountOrSize,
                bindingConfig.aggregate,
                bindingConfig.returnFormat,
                aliases,
                getColumnAggregationModes()
            );
        }
    }

}
