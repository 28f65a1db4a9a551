/*
 * Turns a generic binding config into a QueryBindingConfig by parsing its JSON, then builds the
 * QueryBinding from it; a ConfigurationException from these steps propagates to the caller.
 */
package com.garvozo.perspective.gateway.binding.query;

import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.gateway.api.Binding;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.BindingFactory;

public class QueryBindingFactory implements BindingFactory {

    @Override
    public Binding create(BindingContext context, BindingConfig config) throws ConfigurationException {
        QueryBindingConfig qbc = QueryBindingConfig.fromJson(config.config);
        return new QueryBinding(context, qbc);
    }
}
