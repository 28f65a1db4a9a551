/*
 * Builds a query binding from raw binding config by parsing the JSON into a QueryBindingConfig and
 * choosing a binding class from its mode. DIRECT mode yields a DirectQueryBinding. EXPRESSION and
 * every other mode yield a DynamicQueryBinding, which also gets an expression built from the query
 * path through the shared expression factory.
 */
package com.garvozo.perspective.gateway.binding.query;

import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.BindingFactory;
import com.garvozo.perspective.gateway.binding.PerspectiveExpressionFactory;

import org.jspecify.annotations.NonNull;

/**
 * Implementation of the {@link BindingFactory} pattern for Perspective query bindings.
 */
public class QueryBindingFactory implements BindingFactory
{
    private final PerspectiveExpressionFactory exprFactory;

    public QueryBindingFactory(@NonNull PerspectiveExpressionFactory exprFactory)
    {
        this.exprFactory = exprFactory;
    }

    @Override
    public Binding create(BindingContext context, BindingConfig config)
        throws ConfigurationException
    {
        QueryBindingConfig qbc = QueryBindingConfig.fromJson(config.config);

        AbstractQueryBinding binding;

        switch (qbc.mode)
        {
            case DIRECT:
                binding = new DirectQueryBinding(context, qbc);
                break;
            case EXPRESSION:
            default:
                // The default label shares this branch, so any mode other than DIRECT builds a
                // dynamic binding, and its expression is built from qbc.queryPath with the same
                // context the binding receives.
                binding = new DynamicQueryBinding(context, qbc, exprFactory.apply(context, qbc.queryPath));
                break;
        }

        return binding;
    }
}
