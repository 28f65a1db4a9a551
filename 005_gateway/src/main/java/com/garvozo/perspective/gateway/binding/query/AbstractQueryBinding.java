/*
 * Runs named queries for query bindings and turns each result into a qualified value, with query
 * parameters driven by expressions and polling inherited from the base class. Subclasses supply
 * the query path and its readiness, dirtiness, references and lifecycle through the abstract
 * hooks. The parameter collection shares this binding object as its lock, so it uses the same
 * monitor as the synchronized methods here. Any parameter change, any update event for the current
 * named query, or any change in the session's security levels calls scheduleNow for an immediate
 * re-fetch. The static execute method is the executor that both subclasses pass to the base class.
 */
package com.garvozo.perspective.gateway.binding.query;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.db.namedquery.NamedQueriesUpdatedEvent;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.common.config.binding.QueryReturnFormat;
import com.garvozo.perspective.common.config.constants.QueryBindingConstants;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.EventManager;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.WebAuthStatus;
import com.garvozo.perspective.gateway.binding.AbstractPollingBinding;
import com.garvozo.perspective.gateway.binding.BindingUtils;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.driven.ExpressionDrivenValue;
import com.garvozo.perspective.gateway.driven.LockGuardedDrivenValueCollection;
import com.garvozo.perspective.gateway.property.PropertyReference;
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * This abstract class is responsible for executing named queries for query bindings, with
 * expression-driven parameters and polling.
 */
abstract class AbstractQueryBinding extends AbstractPollingBinding<QueryBindingParams> implements QueryBindingConstants {

    /**
     * Protected so that subclasses can read the query path, return format, cache and limit flags
     * when they build fetch parameters.
     */
    protected final QueryBindingConfig config;

    /**
     * Built once in the constructor from config.parameters, which maps each parameter name to its
     * expression source.
     */
    private final ParameterCollection parameters;

    /**
     * A single instance serves both register and unregister, because the event bus matches
     * listeners by identity.
     */
    private final QueryUpdateListener queryUpdateListener;

    /**
     * Stays null until startup, so shutdown must allow for a binding that never started.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;

    /**
     * Passing `this` as the lock makes every parameter value guard its state with the same monitor
     * that the synchronized lifecycle methods hold. Any ConfigurationException raised while
     * building a parameter expression propagates out of this constructor.
     */
    protected AbstractQueryBinding(BindingContext context, QueryBindingConfig config, Function<QueryBindingParams, QualifiedValue> executor)
        throws ConfigurationException {

        super(context, config.polling.getRateExpression(), executor, config.enableValueCache);

        this.config = config;
        this.parameters = new ParameterCollection(this, context, config.parameters);
        this.queryUpdateListener = new QueryUpdateListener();
    }

    //
    // query path abstractions
    //

    protected abstract @Nullable String getQueryPathForListener();

    /**
     * Together with parameters.isReady(), gates isReady; a false here holds back the fetch however
     * ready the parameters are.
     */
    protected abstract boolean isQueryPathReady();

    /**
     * ORed with the parameters' dirty flag in isDirty, so a change on either side alone marks the
     * binding dirty.
     */
    protected abstract boolean isQueryPathDirty();

    /**
     * Merged into resolveReferences between the parameter references and the base class
     * references.
     */
    protected abstract Collection<PropertyReference> resolveQueryPathReferences();

    /**
     * Called first in startup, before the parameters and the polling base start; a no-op unless a
     * subclass has a path of its own to drive.
     */
    protected void startupQueryPath() {}

    /**
     * Called in shutdown after the event subscriptions are removed and before the parameters stop.
     */
    protected void shutdownQueryPath() {}


    //
    // binding lifecycle
    //

    @Override
    public synchronized Collection<PropertyReference> resolveReferences() {
        // Collects references in a fixed order: parameters, then query path, then whatever the
        // polling base depends on.
        List<PropertyReference> references = new ArrayList<>();
        references.addAll(parameters.resolveReferences());
        references.addAll(resolveQueryPathReferences());
        references.addAll(super.resolveReferences());
        return references;
    }

    @Override
    public synchronized void startup() {
        // Inputs start before super.startup(). The gateway event bus listener and the auth
        // subscription are attached last, so their scheduleNow calls reach a started binding.
        startupQueryPath();
        parameters.startup();
        super.startup();

        context.getSession()
                .getGatewayContext()
                .getEventBus()
                .register(queryUpdateListener);

        webAuthStatusChangeSubscription = context.getSession()
                .getEventManager()
                .subscribe(Session.WebAuthStatusChangeEvent.class, this::onWebAuthStatusChange);
    }

    @Override
    public synchronized void shutdown() {
        // The subscription is null when startup never ran, and Optional.ofNullable skips the
        // unsubscribe in that case.
        Optional.ofNullable(webAuthStatusChangeSubscription)
            .ifPresent(EventManager.Subscription::unsubscribe);

        // The exception from the event bus is logged rather than rethrown, so the query path, the
        // parameters and the base class still shut down.
        try {
            context.getSession().getGatewayContext().getEventBus().unregister(queryUpdateListener);
        }
        catch (IllegalArgumentException e) {
            // this is thrown if we try to unregister a listener that hasn't been registered yet
            context.getLogger().error("Unable to unregister named query update listener from gateway event bus", e);
        }

        shutdownQueryPath();
        parameters.shutdown();
        super.shutdown();
    }

    @Override
    protected synchronized boolean isReady() {
        // Both inputs must be ready. For example, a query path that is ready paired with one
        // parameter still without a value gives false.
        return isQueryPathReady() && parameters.isReady();
    }

    @Override
    protected synchronized boolean isDirty() {
        return isQueryPathDirty() || parameters.isDirty();
    }

    protected final ParameterCollection getParameters() {
        return parameters;
    }

    /**
     * Executes the named query described by the given params and wraps the result in a qualified value.
     */
    public static QualifiedValue execute(QueryBindingParams params) {

        try {
            BlockingWork.begin();

            Object object = params.queryManager.execute(
                params.projectName,
                params.queryPath,
                params.params,
                params.enableValueCache,
                params.designerUseLimit,
                null,
                false
            );

            // If the query returns a single value, and the return format is 'scalar', send the value out with its quality.
            // Else, just return dataset with an always-good quality.
            QueryReturnFormat returnFormat = params.returnFormat;
            // Scalar format takes only cell (0,0) with its own cell quality; a 3x2 dataset yields
            // the value at row 0, column 0. Any non-Dataset result falls through to the final
            // branch whatever the format.
            if (object instanceof Dataset && returnFormat == QueryReturnFormat.scalar) {

                Dataset dataset = (Dataset) object;

                // A dataset with zero rows or zero columns has no cell (0,0), so the result is a
                // null value.
                if (dataset.getRowCount() > 0 && dataset.getColumnCount() > 0) {
                    QualityCode quality = dataset.getQualityAt(0, 0);
                    Object scalar = dataset.getValueAt(0, 0);
                    return new BasicQualifiedValue(scalar, quality);
                } else {
                    // Really, this should be some sort of no_results quality, but I'm not sure if qualities can
                    // be added or if it's a predefined list.
                    return new BasicQualifiedValue(null);
                }
            } else if (object instanceof Dataset && returnFormat == QueryReturnFormat.json) {
                Dataset dataset = (Dataset) object;
                // JSON format converts the whole dataset through BindingUtils.datasetToJson.
                JsonElement document = BindingUtils.datasetToJson(dataset);
                return new BasicQualifiedValue(document);
            } else {

                return new BasicQualifiedValue(object);
            }

        } catch (Exception ex) {

            return new BasicQualifiedValue(
                null,
                new QualityCode(QualityCode.Error_Exception, ex.getMessage())
            );
        }
    }

    /**
     * Gathers the named parameter values into one map for a fetch, or reports that the map is
     * incomplete.
     */
    protected class ParameterCollection extends LockGuardedDrivenValueCollection<Map<String, Object>, QualifiedValue, ExpressionDrivenValue<QualifiedValue>> {

        private final Map<String, ExpressionDrivenValue<QualifiedValue>> parameters = new HashMap<>();

        ParameterCollection(Object lock, BindingContext context, Map<String, String> sources) throws ConfigurationException {
            super(lock);

            for (var entry : sources.entrySet()) {
                String paramName = entry.getKey();
                String expressionSource = entry.getValue();

                var expression = PerspectiveExpression.create(context, expressionSource);

                // Each parameter calls scheduleNow when its expression produces a new value, so an
                // input change triggers a fetch without waiting for the poll.
                parameters.put(paramName, new Parameter(lock, expression, AbstractQueryBinding.this::scheduleNow));
            }
        }

        @Override
        protected @NonNull Collection<ExpressionDrivenValue<QualifiedValue>> getCollection() {
            return parameters.values();
        }

        @Override
        protected @NonNull Optional<Map<String, Object>> getAndClearInternal() {
            // The loop never breaks early, so every parameter is drained even after a missing one
            // is found. Bad and good values are both cleared in the same pass.
            var ret = new HashMap<String, Object>();
            boolean containsEmptyValue = false;

            for (var entry : parameters.entrySet()) {
                String key = entry.getKey();

                Optional<QualifiedValue> value = entry.getValue().getAndClear();

                // A missing value or one with non-good quality voids the whole map. Parameters {a:
                // good 5, b: bad} give Optional.empty(), not {a: 5}.
                if (value.isEmpty() || !value.get().getQuality().isGood()) {
                    containsEmptyValue = true;
                } else {
                    ret.put(key, value.get().getValue());
                }
            }

            return containsEmptyValue ? Optional.empty() : Optional.of(ret);
        }

        /**
         * Only a null QualifiedValue is rejected. Bad-quality values are accepted here and
         * filtered out later by the collection.
         */
        private static class Parameter extends ExpressionDrivenValue<QualifiedValue> {
            protected Parameter(@NonNull Object lock, @NonNull PerspectiveExpression expr, @NonNull Runnable valueChangedCallback) {
                super(lock, expr, valueChangedCallback);
            }

            @Override
            protected boolean isValidValue(QualifiedValue value) {
                return value != null;
            }

            @Override
            protected @NonNull Optional<QualifiedValue> getAndClearInternal() {
                // Hands back the latest stored value, which may be absent if none has arrived yet.
                return Optional.ofNullable(value);
            }
        }

    }

    private class QueryUpdateListener {

        @Subscribe
        private void onQueryUpdated(NamedQueriesUpdatedEvent event) {
            // StringUtils.equals is null-safe, so the check passes only when both project names
            // are equal, or both are null.
            String sessionProjectName = context.getSession().getProjectName();
            String eventProjectName = event.getProjectName();

            if (StringUtils.equals(sessionProjectName, eventProjectName)) {
                // A null path, such as the dynamic binding before its first fetch, makes the
                // listener ignore every update.
                String queryPath = getQueryPathForListener();
                if (queryPath != null) {
                    // Matches by exact path equality against each updated resource's path; a
                    // prefix or a case difference does not count.
                    boolean targetChanged = event.getUpdatedQueries()
                        .stream()
                        .map(ResourcePath::getPath)
                        .anyMatch(path -> path.equals(queryPath));

                    if (targetChanged) {
                        scheduleNow();
                    }
                }
            }
        }
    }

    private void onWebAuthStatusChange(Session.WebAuthStatusChangeEvent event) {
        // Changes that leave security levels the same do not trigger a re-fetch.
        WebAuthStatus.Diff diff = event.getDiff();
        // a change in security levels may change the query's result, so refresh
        if (diff.areSecurityLevelsChanged()) {
            scheduleNow();
        }
    }
}
