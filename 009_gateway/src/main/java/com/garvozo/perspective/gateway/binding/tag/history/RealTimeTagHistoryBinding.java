/*
 * Queries tag history over a trailing window given by a most-recent amount from an expression and
 * configured units, on top of the shared tag history binding. The amount flows from its callback
 * through buildFetchParameters into createParams. Polling stays blocked in isReady until that
 * expression supplies a good value.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.RealtimeTagHistoryQueryParams;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.Objects;

import javax.annotation.Nonnull;

class RealTimeTagHistoryBinding extends AbstractTagHistoryBinding {

    /**
     * Amount of the trailing window, converted from the most-recent expression with intValue; it
     * stays 0 until the first value is applied.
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
        this.mostRecentExpr = PerspectiveExpression.create(bindingContext, bindingConfig.mostRecent);
    }

    private synchronized void onMostRecentChanged(QualifiedValue qv) {
        mostRecentValue = qv;
        dirtyMostRecent = true;
        scheduleNow();
    }

    @Override
    protected TagHistoryBindingParams buildFetchParameters() {
        if (dirtyMostRecent) {
            // Converted before delegating, because super.buildFetchParameters calls createParams,
            // which reads mostRecent.
            mostRecent = TypeUtilities.toNumber(mostRecentValue.getValue()).intValue();
            dirtyMostRecent = false;
        }
        return super.buildFetchParameters();
    }

    @Override
    protected boolean isDirty() {
        return dirtyMostRecent || super.isDirty();
    }

    @Override
    protected synchronized boolean isReady() {
        // A non-null, good-quality most-recent value is required in addition to the base's
        // conditions.
        return Objects.nonNull(mostRecentValue) && mostRecentValue.getQuality()
            .isGood() &&

            super.isReady();
    }

    @Override
    public synchronized void startup() {
        // The base's expressions and polling start before the most-recent expression. Until that
        // expression's first value arrives, isReady returns false.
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
        // Only interval mode passes returnSizeExtraUnits alongside the amount; other modes omit
        // units, and mostRecentUnits always qualifies the window length.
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
        }
        else {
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
