// Stand-in for the host platform's com.garvozo.ignition.gateway.datasource.BasicStreamingDataset (not in the repository).
package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.Dataset;

import java.util.ArrayList;
import java.util.List;

/** A dataset that a query streams its columns and rows into; empty until something is streamed. */
public class BasicStreamingDataset implements Dataset {

    private final List<String> columnNames = new ArrayList<>();
    private final List<Class<?>> columnTypes = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public void initialize(List<String> names, List<Class<?>> types) {
        columnNames.addAll(names);
        columnTypes.addAll(types);
    }

    public void offerRow(Object[] row) {
        rows.add(row);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    public Class<?> getColumnType(int col) {
        return columnTypes.get(col);
    }

    @Override
    public Object getValueAt(int row, int col) {
        return rows.get(row)[col];
    }
}
