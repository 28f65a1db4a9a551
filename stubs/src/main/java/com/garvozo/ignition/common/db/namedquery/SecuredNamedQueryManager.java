// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.SecuredNamedQueryManager (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

public interface SecuredNamedQueryManager {
}
