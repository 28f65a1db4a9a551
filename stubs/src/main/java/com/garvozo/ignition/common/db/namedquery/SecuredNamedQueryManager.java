// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

import java.util.Collection;
import java.util.Map;
import java.util.function.Supplier;

/**
 * A named query manager that runs queries through another one on behalf of a caller whose roles and
 * security zones it reads, when asked, from the snapshot supplier.
 */
public class SecuredNamedQueryManager extends NamedQueryManager {

    private final NamedQueryManager delegate;
    private final Supplier<? extends RolesAndZonesSnapshot> snapshotSupplier;

    public SecuredNamedQueryManager(NamedQueryManager delegate, Supplier<? extends RolesAndZonesSnapshot> snapshotSupplier) {
        this.delegate = delegate;
        this.snapshotSupplier = snapshotSupplier;
    }

    /** The caller's roles and zones as they are now. */
    public RolesAndZonesSnapshot getRolesAndZonesSnapshot() {
        return snapshotSupplier.get();
    }

    @Override
    public Object execute(String projectName, String queryPath, Map<String, Object> parameters, boolean canCache,
                          boolean withLimit, String transactionId, boolean getKey) throws Exception {
        return delegate.execute(projectName, queryPath, parameters, canCache, withLimit, transactionId, getKey);
    }

    /** The roles and zones in force when a query was requested. */
    public interface RolesAndZonesSnapshot {

        Collection<String> getRoles();

        Collection<String> getZones();
    }
}
