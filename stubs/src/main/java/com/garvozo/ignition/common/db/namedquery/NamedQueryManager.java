// Stand-in for the host platform's com.garvozo.ignition.common.db.namedquery.NamedQueryManager (not in the repository).
package com.garvozo.ignition.common.db.namedquery;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.google.gson.Gson;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a project's named queries (resources "ignition/named-query/<path>" with "query.sql") on the host's embedded
 * in-memory H2 database. ":name" placeholders in the SQL take the parameter of that name, as statement parameters.
 */
public class NamedQueryManager {

    private static final Pattern PARAMETER = Pattern.compile("(?<!:):(\\w+)");

    private final Function<String, Optional<RuntimeProject>> projects;
    private final String jdbcUrl = "jdbc:h2:mem:gateway-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1";

    /** A manager that sees no projects (a subclass that hands its queries on). */
    public NamedQueryManager() {
        this(projectName -> Optional.empty());
    }

    public NamedQueryManager(Function<String, Optional<RuntimeProject>> projects) {
        this.projects = projects;
    }

    /** A query's rows as a dataset, or the update count of any other statement. */
    public Object execute(String projectName, String queryPath, Map<String, Object> parameters, boolean canCache,
                          boolean withLimit, String transactionId, boolean getKey) throws Exception {
        NamedQuery query = projects.apply(projectName)
            .flatMap(p -> p.getResource(new ResourcePath(NamedQuery.RESOURCE_TYPE, queryPath)))
            .map(resource -> NamedQuery.fromResource(resource, new Gson()))
            .filter(q -> q.getQuery() != null)
            .orElseThrow(() -> new IllegalArgumentException(
                String.format("Named query '%s' not found in project '%s'", queryPath, projectName)));
        return execute(query, parameters);
    }

    /** Runs the given query, one that need not be a resource of the project (a designer's unsaved one). */
    public Object execute(NamedQuery query, Map<String, Object> parameters) throws Exception {
        List<Object> values = new ArrayList<>();
        Matcher matcher = PARAMETER.matcher(query.getQuery());
        StringBuilder sql = new StringBuilder();
        while (matcher.find()) {
            values.add(parameters == null ? null : parameters.get(matcher.group(1)));
            matcher.appendReplacement(sql, "?");
        }
        matcher.appendTail(sql);

        try (Connection connection = DriverManager.getConnection(jdbcUrl);
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            if (!statement.execute()) {
                return statement.getUpdateCount();
            }
            try (ResultSet rs = statement.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                List<String> names = new ArrayList<>();
                List<Class<?>> types = new ArrayList<>();
                for (int c = 1; c <= meta.getColumnCount(); c++) {
                    names.add(meta.getColumnLabel(c));
                    types.add(Class.forName(meta.getColumnClassName(c)));
                }
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[names.size()];
                    for (int c = 0; c < row.length; c++) {
                        row[c] = rs.getObject(c + 1);
                    }
                    rows.add(row);
                }
                return new ResultDataset(names, types, rows);
            }
        }
    }

    private record ResultDataset(List<String> names, List<Class<?>> types, List<Object[]> rows) implements Dataset {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public int getColumnCount() {
            return names.size();
        }

        @Override
        public String getColumnName(int col) {
            return names.get(col);
        }

        @Override
        public Class<?> getColumnType(int col) {
            return types.get(col);
        }

        @Override
        public Object getValueAt(int row, int col) {
            return rows.get(row)[col];
        }
    }
}
