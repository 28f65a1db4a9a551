/*
 * Runs a tag history query over an absolute date range whose start and end each come from their
 * own expression. startup subscribes both expressions. Each callback stores the latest value,
 * marks the range dirty and schedules a fetch. isReady holds back fetching until both values exist
 * with good quality. buildFetchParameters converts them to Dates once per change, and createParams
 * reads those cached Dates when building the query.
 */
package com.garvozo.perspective.gateway.binding.tag.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.history.BasicTagHistoryQueryParams;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;

import javax.annotation.Nonnull;

class HistoricalTagHistoryBinding extends AbstractTagHistoryBinding {

    private final PerspectiveExpression startDateExpr;
    private final PerspectiveExpression endDateExpr;
    /**
     * The converted dates read by createParams; they change only inside buildFetchParameters.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Set by either date callback and cleared once both values have been converted to Dates.
     */
    private boolean dirtyDateRange;
    private QualifiedValue startDateValue;
    private QualifiedValue endDateValue;

    HistoricalTagHistoryBinding(
        @Nonnull BindingContext bindingContext,
        @Nonnull TagHistoryBindingConfig bindingConfig
    ) throws ConfigurationException {
        super(bindingContext, bindingConfig);

        // Only builds the expressions; no date values arrive until startup subscribes to them.
        startDateExpr = PerspectiveExpression.create(bindingContext, bindingConfig.startDate);
        endDateExpr = PerspectiveExpression.create(bindingContext, bindingConfig.endDate);
    }

    /**
     * Synchronized with isReady, so a readiness check never sees one date updated halfway.
     */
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

    /**
     * Both dates must be present and good; for example, a good start with a null end date reports
     * not ready even if the base binding is ready.
     */
    @Override
    protected synchronized boolean isReady() {
        return Objects.nonNull(startDateValue) && startDateValue.getQuality().isGood()
            && Objects.nonNull(endDateValue) && endDateValue.getQuality().isGood()
            && super.isReady();
    }

    @Override
    protected boolean isDirty() {
        // A change to either date forces a new fetch even when nothing in the base binding
        // changed.
        return dirtyDateRange || super.isDirty();
    }

    @Override
    protected TagHistoryBindingParams buildFetchParameters() {
        // Converts only after a change; later fetches reuse the cached Dates until a callback
        // marks the range dirty again.
        if (dirtyDateRange) {
            startDate = TypeUtilities.toDate(startDateValue.getValue());
            endDate = TypeUtilities.toDate(endDateValue.getValue());
            dirtyDateRange = false;
        }
        return super.buildFetchParameters();
    }

    @Override
    public synchronized Collection<PropertyReference> resolveReferences() {
        // Adds both date expressions' references to the collection returned by the base class, so
        // changes to those properties are tracked too.
        Collection<PropertyReference> references = super.resolveReferences();
        references.addAll(startDateExpr.resolveReferences());
        references.addAll(endDateExpr.resolveReferences());

        return references;
    }

    @Override
    public synchronized void startup() {
        // The date expressions are subscribed before the base binding starts.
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
        } else {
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
