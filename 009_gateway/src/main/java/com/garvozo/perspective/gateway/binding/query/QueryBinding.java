/*
 * Runs a named query as a polling binding whose inputs are parameter expressions. Each expression
 * delivers values into ParameterCollection, which stores them, marks them dirty and calls
 * scheduleNow. The class supplies isReady, isDirty, buildFetchParameters and the static execute to
 * the polling base class; gather takes a snapshot of the parameter values and clears their dirty
 * flags in one locked step. A rerun is also requested when a named-query update in the same
 * project touches this query's path, or when the session's security levels change. Parameter state
 * is guarded by the binding instance itself, the same monitor the synchronized startup and
 * shutdown hold.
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
import com.garvozo.perspective.gateway.threading.BlockingWork;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.concurrent.GuardedBy;

import org.apache.commons.lang3.StringUtils;

public class QueryBinding extends AbstractPollingBinding<QueryBindingParams> implements QueryBindingConstants {

    private final QueryBindingConfig config;
    private final ParameterCollection parameters;
    private final QueryUpdateListener queryUpdateListener;
    /**
     * Set in startup; stays null if startup never ran, which shutdown allows for.
     */
    private EventManager.Subscription webAuthStatusChangeSubscription;

    QueryBinding(BindingContext context, QueryBindingConfig config) throws ConfigurationException {
        // Hands the base class the poll rate expression, execute as the fetch function and the
        // value-cache flag.
        super(context, config.polling.getRateExpression(), QueryBinding::execute, config.enableValueCache);

        this.config = config;
        // Every parameter expression is created here, so one that cannot be created makes the
        // whole binding fail with ConfigurationException.
        parameters = new ParameterCollection(context, config.parameters);
        queryUpdateListener = new QueryUpdateListener();
    }

    @Override
    public synchronized void startup() {
        // Parameters are started first, so their expressions can begin delivering values; the
        // event bus listener and the auth subscription are added last.
        parameters.startup();
        super.startup();
        context.getSession().getGatewayContext().getEventBus().register(queryUpdateListener);
        webAuthStatusChangeSubscription = context.getSession().getEventManager()
                                                 .subscribe(Session.WebAuthStatusChangeEvent.class,
                                                            this::onWebAuthStatusChange);
    }

    @Override
    public synchronized void shutdown() {
        // ofNullable covers a shutdown without a prior startup, when no subscription exists.
        Optional.ofNullable(webAuthStatusChangeSubscription).ifPresent(EventManager.Subscription::unsubscribe);
        // Guava's EventBus.unregister throws IllegalArgumentException for a listener that is not
        // registered; catching it lets the parameters and the base class still shut down.
        try {
            context.getSession().getGatewayContext().getEventBus().unregister(queryUpdateListener);
        } catch (IllegalArgumentException e) {
            context.getLogger().error("Unable to unregister named query update listener from gateway event bus", e);
        }
        parameters.shutdown();
        super.shutdown();
    }

    @Override
    protected boolean isReady() {
        // True only when every parameter holds a non-null value of good quality; with no
        // parameters, allMatch gives true at once.
        return parameters.isReady();
    }

    @Override
    protected QueryBindingParams buildFetchParameters() {
        // gather clears the dirty flags while it copies the values, so building the parameters
        // also marks the current values as used.
        return new QueryBindingParams(
                context.getSession().getNamedQueryManager(),
                context.getSession().getProjectName(),
                config.queryPath,
                parameters.gather(),
                config.enableValueCache,
                config.designerUseLimit,
                config.returnFormat
        );
    }

    /**
     * Static and stateless: everything it needs comes from params. Its result is always a
     * QualifiedValue, since every exception is turned into an error-quality value and none is
     * rethrown.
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

            // The return type depends on the query itself (update vs query), and the returnFormat.
            // The possibilities are taken into account with the if statements that follow.
            QueryReturnFormat returnFormat = params.returnFormat;
            // Scalar format takes only cell (0,0) together with that cell's quality; for a 3×2
            // dataset only its first row and first column are used. A dataset with no rows or no
            // columns gives a null value.
            if (object instanceof Dataset && returnFormat == QueryReturnFormat.scalar) {
                Dataset dataset = (Dataset) object;
                if (dataset.getRowCount() > 0 && dataset.getColumnCount() > 0) {
                    QualityCode quality = dataset.getQualityAt(0, 0);
                    Object scalar = dataset.getValueAt(0, 0);
                    return new BasicQualifiedValue(scalar, quality);
                } else {
                    return new BasicQualifiedValue(null);
                }
            } else if (object instanceof Dataset && returnFormat == QueryReturnFormat.json) {
                Dataset dataset = (Dataset) object;
                // JSON format converts the whole dataset through BindingUtils.datasetToJson.
                JsonElement document = BindingUtils.datasetToJson(dataset);
                return new BasicQualifiedValue(document);
            } else {
                // Any result that is not a Dataset, or a Dataset with any other return format, is
                // wrapped unchanged.
                return new BasicQualifiedValue(object);
            }
        } catch (Exception ex) {
            // The exception message travels in the Error_Exception quality code and the value is
            // null.
            return new BasicQualifiedValue(null, new QualityCode(QualityCode.Error_Exception, ex.getMessage()));
        }
    }

    @Override
    protected boolean isDirty() {
        // True when any parameter has received a value since the last gather; with no parameters
        // it is always false.
        return parameters.isDirty();
    }

    private class ParameterCollection {
        /**
         * Locking on the outer binding puts parameter access under the same monitor as
         * QueryBinding's synchronized startup and shutdown.
         */
        private final Object lock = QueryBinding.this;

        /**
         * Keyed by parameter name; filled only in the constructor and never changed afterwards.
         */
        private final Map<String, Parameter> parameters = new HashMap<>();

        ParameterCollection(BindingContext context, Map<String, String> sources) throws ConfigurationException {
            for (Map.Entry<String, String> entry : sources.entrySet()) {
                String paramName = entry.getKey();
                String expressionSource = entry.getValue();

                PerspectiveExpression expression = PerspectiveExpression.create(
                        context,
                        expressionSource
                );

                parameters.put(paramName, new Parameter(expression));
            }
        }

        boolean isReady() {
            synchronized (lock) {
                return parameters.values().stream().allMatch(Parameter::isReady);
            }
        }

        boolean isDirty() {
            synchronized (lock) {
                return parameters.values().stream().anyMatch(Parameter::isDirty);
            }
        }

        /**
         * Builds a new map from name to the raw value, without its quality, and clears each dirty
         * flag in the same locked pass; a value arriving afterwards marks its parameter dirty
         * again.
         */
        Map<String, Object> gather() {
            synchronized (lock) {
                return parameters.entrySet().stream().collect(
                        HashMap::new,
                        (map, entry) -> map.put(entry.getKey(), entry.getValue().getAndClear()),
                        HashMap::putAll
                );
            }
        }

        void startup() {
            // Starting and stopping the expressions happens without taking the lock; only value
            // access is guarded.
            parameters.values().forEach(Parameter::startup);
        }

        void shutdown() {
            parameters.values().forEach(Parameter::shutdown);
        }

        private class Parameter {
            private final PerspectiveExpression expression;

            /**
             * Null until the expression delivers its first value, which keeps isReady false until
             * then.
             */
            private QualifiedValue value;
            private boolean dirty = false;

            Parameter(PerspectiveExpression expression) {
                this.expression = expression;
            }

            void startup() {
                expression.startup(this::onValue);
            }

            void shutdown() {
                expression.shutdown();
            }

            void onValue(QualifiedValue value) {
                // Storing the value, setting dirty and calling scheduleNow happen under one lock,
                // so gather never sees a new value without its dirty flag.
                synchronized (lock) {
                    this.value = value;
                    dirty = true;
                    scheduleNow();
                }
            }

            @GuardedBy("lock")
            boolean isReady() {
                // When assertions are enabled, this checks that the caller already holds the
                // shared monitor, as ParameterCollection's methods do.
                assert Thread.holdsLock(lock);
                return value != null && value.getQuality().isGood();
            }

            @GuardedBy("lock")
            boolean isDirty() {
                assert Thread.holdsLock(lock);
                return dirty;
            }

            @GuardedBy("lock")
            Object getAndClear() {
                assert Thread.holdsLock(lock);
                dirty = false;
                return value.getValue();
            }
        }
    }

    private class QueryUpdateListener {
        @Subscribe
        private void onQueryUpdated(NamedQueriesUpdatedEvent event) {
            // StringUtils.equals is null-safe and treats two null project names as equal.
            String sessionProjectName = context.getSession().getProjectName();
            String eventProjectName = event.getProjectName();
            if (StringUtils.equals(sessionProjectName, eventProjectName)) {
                // The updated resource paths are matched exactly against the configured query
                // path; only a match requests a rerun.
                boolean targetChanged = event.getUpdatedQueries().stream()
                                             .map(ResourcePath::getPath)
                                             .anyMatch(path -> path.equals(config.queryPath));
                if (targetChanged) {
                    scheduleNow();
                }
            }
        }
    }


    private void onWebAuthStatusChange(Session.WebAuthStatusChangeEvent event) {
        WebAuthStatus.Diff diff = event.getDiff();
        // Only changed security levels cause a rerun; other parts of the auth status diff are
        // ignored.
        if (diff.areSecurityLevelsChanged()) {
            scheduleNow();
        }
    }

}
