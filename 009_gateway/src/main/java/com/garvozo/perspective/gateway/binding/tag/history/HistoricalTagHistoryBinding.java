/*
 * Queries tag history between a start date and an end date, both supplied by expressions, on top
 * of the shared tag history binding. The date callbacks store each value and mark the range dirty.
 * buildFetchParameters converts both values to Dates before delegating to the base, so
 * createParams always sees the current window.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;

import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;

class HistoricalTagHistoryBinding extends AbstractTagHistoryBinding {

    private final PerspectiveExpression startDateExpr;
    private final PerspectiveExpression endDateExpr;

    private Date startDate;
    private Date endDate;

    /**
     * One flag covers both dates, so a change to either date reconverts both.
     */
    private boolean dirtyDateRange;
    private QualifiedValue startDateValue;
    private QualifiedValue endDateValue;

    HistoricalTagHistoryBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull TagHistoryBindingConfig bindingConfig
    ) throws ConfigurationException {
        super(bindingContext, bindingConfig);
        this.startDateExpr = PerspectiveExpression.create(bindingContext, bindingConfig.startDate);
        this.endDateExpr = PerspectiveExpression.create(bindingContext, bindingConfig.endDate);
    }

    private synchronized void onStartDateChanged(QualifiedValue qv) {
        startDateValue = qv;
        dirtyDateRange = true;
        scheduleNow();
    }

    private synchronized void onEndDateChanged(QualifiedValue qv) {
        endDateValue = qv;
        dirtyDateRange = true;
        scheduleNow();
    }

    @Override
    protected synchronized boolean isReady() {
        // Both dates need a non-null value of good quality before any query runs, in addition to
        // the base's conditions.
        return Objects.nonNull(startDateValue) && startDateValue.getQuality()
            .isGood() &&
            Objects.nonNull(endDateValue) && endDateValue
            .getQuality()
            .isGood() &&

            super.isReady();
    }

    @Override
    protected boolean isDirty() {
        return dirtyDateRange || super.isDirty();
    }

    @Override
    protected TagHistoryBindingParams buildFetchParameters() {

        // The dates must be converted first, because super.buildFetchParameters calls
        // createParams, which reads startDate and endDate.
        if (dirtyDateRange) {
            startDate = TypeUtilities.toDate(startDateValue.getValue());
            endDate = TypeUtilities.toDate(endDateValue.getValue());
            dirtyDateRange = false;
        }
        return super.buildFetchParameters();
    }

    @Override
    public synchronized void startup() {
        // Both date expressions start before the base, whose polling waits in isReady until both
        // have good values.
        startDateExpr.startup(this::onStartDateChanged);
        endDateExpr.startup(this::onEndDateChanged);
        super.startup();
    }

    @Override
    public synchronized void shutdown() {
        startDateExpr.shutdown();
        endDateExpr.shutdown();
        super.shutdown();
    }

    @Override
    BasicTagHistoryQueryParams createParams(int amountOrSize) {
        // Only interval mode passes returnSizeExtraUnits, so the amount is read in those units;
        // other modes use the constructor without units, with -1 for raw and 0 for other sizes.
        if (bindingConfig.returnSize == TagHistoryBindingConfig.ReturnSize.INTERVAL) {

            return new BasicTagHistoryQueryParams(
                tagPaths,
                startDate,
                endDate,
                amountOrSize,
                bindingConfig.returnSizeExtraUnits,
                bindingConfig.aggregate,
                bindingConfig.returnFormat,
                aliases,
                getColumnAggregationModes()
            );
        }
        else {
            return new BasicTagHistoryQueryParams(
                tagPaths,
                startDate,
                endDate,
                amountOrSize,
                bindingConfig.aggregate,
                bindingConfig.returnFormat,
                aliases,
                getColumnAggregationModes()
            );
        }
    }

}
