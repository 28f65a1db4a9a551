/*
 * Binds a property to the single named query whose path is fixed in the binding configuration. The
 * path never changes, so readiness and dirtiness depend on the parameters alone. Each fetch builds
 * QueryBindingParams from the session's named query manager and project, the drained parameter
 * map, and cache and limit flags that depend on whether the session is in the Designer.
 */
package com.garvozo.perspective.gateway.binding.query;

import com.garvozo.perspective.common.ConfigurationException;
import com.garvozo.perspective.common.config.binding.QueryBindingConfig;
import com.garvozo.perspective.gateway.api.BindingContext;
import com.garvozo.perspective.gateway.api.SessionScope;
import com.garvozo.perspective.gateway.property.PropertyReference;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * This extension of {@link AbstractQueryBinding} executes the named query at the
 * fixed query path from its configuration.
 */
public class DirectQueryBinding extends AbstractQueryBinding
{
    /**
     * Uses the shared static execute as the executor, so results are shaped by the configured
     * return format.
     */
    DirectQueryBinding(BindingContext context, QueryBindingConfig config)
        throws ConfigurationException {

        super(context, config, AbstractQueryBinding::execute);
    }

    // *******************************************************************************************************
    // ****  Binding Lifecycle - happens after a component is added to a session, and after an edit
    // *******************************************************************************************************

    @Override
    protected String getQueryPathForListener() {
        // The update listener watches this same configured path for changes.
        return config.queryPath;
    }

    @Override
    protected boolean isQueryPathReady() {
        // A fixed path is always ready and never dirty, so these two hooks leave the decision to
        // the parameters.
        return true;
    }

    @Override
    protected boolean isQueryPathDirty() {
        return false;
    }

    @Override
    protected Collection<PropertyReference> resolveQueryPathReferences() {
        return Collections.emptyList();
    }

    @Override
    protected synchronized boolean isReady() {
        return getParameters().isReady();
    }

    @Override
    protected synchronized boolean isDirty() {
        return getParameters().isDirty();
    }

    @Override
    protected QueryBindingParams buildFetchParameters() {
        // The scope decides the two flags below: the value cache applies only outside the
        // Designer, and designerUseLimit applies only inside it.
        boolean isDesigner = context.getSession().scope() == SessionScope.Designer;

        return new QueryBindingParams(
            context.getSession().getNamedQueryManager(),
            context.getSession().getProjectName(),
            config.queryPath,
            getParameters().getAndClear().orElseGet(HashMap::new),
            config.enableValueCache && !isDesigner,
            config.designerUseLimit && isDesigner,
            config.returnFormat
        );
    }

}
