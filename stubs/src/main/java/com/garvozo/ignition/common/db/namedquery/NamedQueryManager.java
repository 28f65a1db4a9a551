// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.NamedQueryManager (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

import java.util.Map;

/** Runs a project's named queries. The stand-in host holds no named queries. */
public class NamedQueryManager {

    public Object execute(String projectName, String queryPath, Map<String, Object> parameters, boolean canCache,
                          boolean withLimit, String transactionId, boolean getKey) throws Exception {
        throw new IllegalArgumentException(String.format("Named query '%s' not found in project '%s'", queryPath, projectName));
    }
}
