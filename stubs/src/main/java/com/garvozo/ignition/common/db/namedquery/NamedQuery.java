// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.NamedQuery (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.google.gson.Gson;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** A named query resource: its settings as JSON under "resource.json" and its SQL under "query.sql". */
public class NamedQuery implements Serializable {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "named-query");
    public static final String DATA_KEY = "resource.json";
    public static final String QUERY_KEY = "query.sql";

    private String type;
    private String query;

    public String getQuery() {
        return query;
    }

    public static NamedQuery fromResource(ProjectResource resource, Gson gson) {
        byte[] data = resource.getData(DATA_KEY);
        NamedQuery namedQuery = data == null
            ? new NamedQuery()
            : gson.fromJson(new String(data, StandardCharsets.UTF_8), NamedQuery.class);
        byte[] sql = resource.getData(QUERY_KEY);
        if (sql != null) {
            namedQuery.query = new String(sql, StandardCharsets.UTF_8);
        }
        return namedQuery;
    }
}
