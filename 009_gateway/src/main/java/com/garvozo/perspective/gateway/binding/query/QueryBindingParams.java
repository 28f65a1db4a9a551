/*
 * Holds everything one execution of a named query needs: the manager, the project and query path,
 * the gathered parameter values, the cache and limit flags and the return format. When the manager
 * is a SecuredNamedQueryManager, the constructor also takes a snapshot of its roles and zones.
 * equals and hashCode compare that snapshot and every field except the manager itself, so two
 * parameter sets built with the same inputs under the same security state compare equal.
 */
package com.garvozo.perspective.gateway.binding.query;

import com.garvozo.ignition.common.db.namedquery.NamedQueryManager;
import com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager;
import com.garvozo.perspective.common.config.binding.QueryReturnFormat;

import java.util.Map;
import java.util.Objects;

public class QueryBindingParams {
    final NamedQueryManager queryManager;
    /**
     * Null when the manager is not a SecuredNamedQueryManager; two null snapshots count as equal.
     */
    final SecuredNamedQueryManager.RolesAndZonesSnapshot snapshot;
    final String projectName;
    final String queryPath;
    /**
     * Stored as given, without copying; QueryBinding passes in a new map built by gather on each
     * fetch.
     */
    final Map<String, Object> params;
    final boolean enableValueCache;
    final boolean designerUseLimit;
    final QueryReturnFormat returnFormat;

    public QueryBindingParams(NamedQueryManager queryManager, String projectName, String queryPath,
                              Map<String, Object> params, boolean enableValueCache, boolean designerUseLimit,
                              QueryReturnFormat returnFormat) {

        this.queryManager = queryManager;
        if (queryManager instanceof SecuredNamedQueryManager) {
            snapshot = ((SecuredNamedQueryManager) queryManager).getRolesAndZonesSnapshot();
        } else {
            snapshot = null;
        }

        this.projectName = projectName;
        this.queryPath = queryPath;
        this.params = params;
        this.enableValueCache = enableValueCache;
        this.designerUseLimit = designerUseLimit;
        this.returnFormat = returnFormat;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        QueryBindingParams that = (QueryBindingParams) o;
        // The manager is left out of the comparison on purpose; only the snapshot it produced is
        // compared, along with the other six fields.
        return enableValueCache == that.enableValueCache
                && designerUseLimit == that.designerUseLimit
                && Objects.equals(snapshot, that.snapshot)
                && Objects.equals(projectName, that.projectName)
                && Objects.equals(queryPath, that.queryPath)
                && Objects.equals(params, that.params)
                && returnFormat == that.returnFormat;
    }

    @Override
    public int hashCode() {
        return Objects.hash(snapshot, projectName, queryPath, params, enableValueCache,
                designerUseLimit, returnFormat);
    }
}
