// Stand-in for the host platform's com.garvozo.ignition.common.JsonDataset (not in the repository).
package com.garvozo.ignition.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dataset kept as columns, with its JSON column form:
 * [{"name": "a", "type": "Integer", "data": [1, 2]}, ...]. Dates are written as epoch milliseconds.
 */
public class JsonDataset implements Dataset {

    private final List<String> names;
    private final List<Class<?>> types;
    private final List<List<Object>> columns;

    private JsonDataset(List<String> names, List<Class<?>> types, List<List<Object>> columns) {
        this.names = names;
        this.types = types;
        this.columns = columns;
    }

    public static JsonArray toColumns(Dataset dataset) {
        JsonArray result = new JsonArray();
        if (dataset == null) {
            return result;
        }
        for (int col = 0; col < dataset.getColumnCount(); col++) {
            Class<?> type = dataset.getColumnType(col);
            JsonObject column = new JsonObject();
            column.addProperty("name", dataset.getColumnName(col));
            column.addProperty("type", type == null ? "Object" : type.getSimpleName());
            JsonArray data = new JsonArray();
            for (int row = 0; row < dataset.getRowCount(); row++) {
                data.add(toJson(dataset.getValueAt(row, col)));
            }
            column.add("data", data);
            result.add(column);
        }
        return result;
    }

    public static Dataset fromColumns(JsonArray json) {
        List<String> names = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        List<List<Object>> columns = new ArrayList<>();
        for (JsonElement element : json) {
            JsonObject column = element.getAsJsonObject();
            Class<?> type = typeOf(column.has("type") ? column.get("type").getAsString() : "Object");
            List<Object> values = new ArrayList<>();
            if (column.has("data")) {
                for (JsonElement value : column.getAsJsonArray("data")) {
                    values.add(fromJson(value, type));
                }
            }
            names.add(column.get("name").getAsString());
            types.add(type);
            columns.add(values);
        }
        return new JsonDataset(names, types, columns);
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            return com.google.gson.JsonNull.INSTANCE;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else if (value instanceof Date) {
            return new JsonPrimitive(((Date) value).getTime());
        }
        return new JsonPrimitive(value.toString());
    }

    private static Class<?> typeOf(String name) {
        switch (name) {
            case "String": return String.class;
            case "Integer": return Integer.class;
            case "Long": return Long.class;
            case "Short": return Short.class;
            case "Byte": return Byte.class;
            case "Double": return Double.class;
            case "Float": return Float.class;
            case "Boolean": return Boolean.class;
            case "Date": return Date.class;
            default: return Object.class;
        }
    }

    private static Object fromJson(JsonElement value, Class<?> type) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (!value.isJsonPrimitive()) {
            return value.toString();
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        if (type == Integer.class) return p.getAsInt();
        if (type == Long.class) return p.getAsLong();
        if (type == Short.class) return p.getAsShort();
        if (type == Byte.class) return p.getAsByte();
        if (type == Double.class) return p.getAsDouble();
        if (type == Float.class) return p.getAsFloat();
        if (type == Boolean.class) return p.getAsBoolean();
        if (type == Date.class) return new Date(p.getAsLong());
        if (type == String.class) return p.getAsString();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) return p.getAsNumber();
        return p.getAsString();
    }

    @Override
    public int getRowCount() {
        return columns.isEmpty() ? 0 : columns.get(0).size();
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
        return columns.get(col).get(row);
    }
}
