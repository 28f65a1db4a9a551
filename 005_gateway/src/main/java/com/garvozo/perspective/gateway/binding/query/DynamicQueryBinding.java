/*
 * Binds a property to a named query whose path comes from an expression, or from the configured
 * path when no expression is given. The path is held in a driven value that shares this binding as
 * its lock and takes part in readiness, dirtiness, references and lifecycle through the hooks of
 * the abstract base. Each fetch drains the current path and parameters, and records the path so
 * that the update listener compares events against the query actually run. Invalid path values
 * publish an error value to the bound property and are rejected.
 */
package com.garvozo.perspective.gateway.binding.query;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.binding.PerspectiveExpression;
import com.garvozo.perspective.gateway.driven.AbstractStaticDrivenValue;
import com.garvozo.perspective.gateway.driven.DrivenValue;
import com.garvozo.perspective.gateway.driven.ExpressionDrivenValue;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * AbstractBinding used for bindings that are generated via passing a
 * binding "source" instead of a query path. The value property of the query
 * binding config gets filled with the expression that points to our query,
 * instead of the query path, and we need to evaluate that expression in order
 * to execute the query.
 */
class DynamicQueryBinding extends AbstractQueryBinding {

    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "binding.DynamicQuery");

    /**
     * Either expression-driven or static, chosen once in the constructor.
     */
    private final DrivenValue<String> queryPath;

    // keep track of the last _query path_ is used so the listener can be updated with the configured query's binding
    // instead of the expression that's producing the query path
    private volatile String lastUsedQueryPath;

    DynamicQueryBinding(
        @NonNull BindingContext bindingContext,
        @NonNull QueryBindingConfig config,
        @Nullable PerspectiveExpression queryPathExpression
    )
        throws ConfigurationException
    {
        super(bindingContext, config, AbstractQueryBinding::execute);

        // Without an expression the path is the static config.queryPath. An expression-driven path
        // calls scheduleNow whenever it produces a new valid value.
        if (queryPathExpression != null) {
            queryPath = new QueryPathDrivenValue(this, queryPathExpression, this::scheduleNow);
        } else {
            queryPath = new AbstractStaticDrivenValue<>(config.queryPath);
        }
    }

    @Override
    protected String getQueryPathForListener() {
        // Being volatile, this field lets the listener, which does not hold the binding's lock,
        // see the latest path written by buildFetchParameters.
        return lastUsedQueryPath;
    }

    @Override
    protected boolean isQueryPathReady() {
        return queryPath.isReady();
    }

    @Override
    protected boolean isQueryPathDirty() {
        return queryPath.isDirty();
    }

    @Override
    protected Collection<PropertyReference> resolveQueryPathReferences() {
        return queryPath.resolveReferences();
    }

    @Override
    protected void startupQueryPath() {
        queryPath.startup();
    }

    @Override
    protected void shutdownQueryPath() {
        queryPath.shutdown();
    }

    @Override
    protected QueryBindingParams buildFetchParameters() {
        // An empty path here means the fetch was built while the path had no value, and the
        // IllegalStateException aborts it.
        final String path = queryPath.getAndClear().orElseThrow(
            () -> new IllegalStateException("Query path not ready in buildFetchParameters")
        );
        // An incomplete parameter set becomes an empty map, as in the direct binding.
        final Map<String, Object> params = getParameters().getAndClear().orElseGet(HashMap::new);
        // Recorded before the query runs, so an update event that arrives during execution is
        // compared against this new path.
        lastUsedQueryPath = path;

        boolean isDesigner = context.getSession().scope() == SessionScope.Designer;
        return new QueryBindingParams(
            context.getSession().getNamedQueryManager(),
            context.getSession().getProjectName(),
            path,
            params,
            config.enableValueCache && !isDesigner,
            config.designerUseLimit && isDesigner,
            config.returnFormat
        );
    }

    /**
     * Validates each result of the path expression and converts it to a string path.
     */
    private class QueryPathDrivenValue extends ExpressionDrivenValue<String> {

        protected QueryPathDrivenValue(
            @NonNull Object lock,
            @NonNull PerspectiveExpression expr,
            @NonNull Runnable valueChangedCallback
        )
        {
            super(lock, expr, valueChangedCallback);
        }

        @Override
        protected boolean isValidValue(QualifiedValue value) {
            // Each rejection publishes an error value to the bound property. A null value
            // publishes EXPRESSION_EVAL_ERROR, while a bad quality or a value that converts to a
            // null string publishes CONFIG_ERROR.
            if (value == null) {
                log.debug("Query path expression evaluation error: got a null QualifiedValue");
                context.publish(QualifiedValue.EXPRESSION_EVAL_ERROR.derive());
                return false;
            }
            if (!value.getQuality().isGood()) {
                log.debugf(
                    "Config error: incoming query path from the expression has quality '%s'",
                    value.getQuality().toString()
                );
                context.publish(QualifiedValue.CONFIG_ERROR.derive());
                return false;
            }

            // Uses the same TypeUtilities.toString conversion as getAndClearInternal, so a value
            // that passes here yields a non-empty Optional there.
            String queryPath = TypeUtilities.toString(value.getValue());
            if (queryPath == null) {
                log.debugf("Query path expression evaluation error: got a null query path '%s'", value.getValue());
                context.publish(QualifiedValue.CONFIG_ERROR.derive());
                return false;
            }

            return true;
        }

        @Override
        protected @NonNull Optional<String> getAndClearInternal() {
            return Optional.ofNullable(TypeUtilities.toString(value.getValue()));
        }
    }
}
