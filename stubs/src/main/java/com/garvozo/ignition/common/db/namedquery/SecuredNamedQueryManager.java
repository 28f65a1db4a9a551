// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

import java.util.Objects;
import java.util.Set;

/** A named query manager that checks the caller's roles and security zones. */
public interface SecuredNamedQueryManager {

    RolesAndZonesSnapshot getRolesAndZonesSnapshot();

    /** The roles and zones in force when a query was requested. */
    final class RolesAndZonesSnapshot {
        private final Set<String> roles;
        private final Set<String> zones;

        public RolesAndZonesSnapshot(Set<String> roles, Set<String> zones) {
            this.roles = Set.copyOf(roles);
            this.zones = Set.copyOf(zones);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof RolesAndZonesSnapshot && roles.equals(((RolesAndZonesSnapshot) o).roles)
                && zones.equals(((RolesAndZonesSnapshot) o).zones);
        }

        @Override
        public int hashCode() {
            return Objects.hash(roles, zones);
        }
    }
}
