package com.garvozo.perspective.gateway.binding;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.JsonDataset;
import com.garvozo.ignition.common.document.DocumentElement;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.perspective.gateway.property.PropertyTree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Turns the values that bindings and scripts produce (qualified values, maps, lists, arrays, dates,
 * datasets, Python objects) into JSON, and strips qualified values down to their raw values.
 */
public final class BindingUtils {

    /**
     * How values that JSON has no plain form for are written.
     */
    public enum JsonEncoding {
        /**
         * Qualified values are replaced by their values, dates become epoch milliseconds and
         * datasets become an array of row objects.
         */
        Plain,
        /**
         * The "$" form read by the property tree: qualified values keep quality and timestamp
         * ({"$": [type, quality, timestamp], ...}), dates become "ts" and datasets "ds" objects.
         */
        DollarQualified
    }

    private BindingUtils() {
    }

    @Nonnull
    public static JsonElement toJsonDeep(@Nullable Object value) {
        return toJsonDeep(value, JsonEncoding.Plain);
    }

    @Nonnull
    public static JsonElement toJsonDeep(@Nullable Object value, @Nonnull JsonEncoding encoding) {
        // Checked before the null test so a qualified value holding null still carries its quality
        // and timestamp in the "$" form.
        if (value instanceof QualifiedValue) {
            QualifiedValue qv = (QualifiedValue) value;
            if (encoding == JsonEncoding.DollarQualified) {
                return toQualifiedJson(qv.getValue(), qv.getQuality(), timestampOf(qv));
            }
            // Qualified values nested inside are unwrapped by the same recursion.
            return toJsonDeep(qv.getValue(), encoding);
        }
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        // Returned as the same instance, so changing the result changes the input too.
        if (value instanceof JsonElement) {
            return (JsonElement) value;
        }
        if (value instanceof DocumentElement) {
            return ((DocumentElement) value).toJsonElement();
        }
        if (value instanceof String) {
            return new JsonPrimitive((String) value);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Character) {
            return new JsonPrimitive((Character) value);
        }
        // Enums are written by name, not by ordinal or toString.
        if (value instanceof Enum) {
            return new JsonPrimitive(((Enum<?>) value).name());
        }
        if (value instanceof Date) {
            if (encoding == JsonEncoding.DollarQualified) {
                // A bare date or dataset has no quality of its own, so it gets Good_Unspecified
                // and the current time.
                return toQualifiedJson(value, QualityCode.Good_Unspecified, System.currentTimeMillis());
            }
            return new JsonPrimitive(((Date) value).getTime());
        }
        if (value instanceof Dataset) {
            if (encoding == JsonEncoding.DollarQualified) {
                return toQualifiedJson(value, QualityCode.Good_Unspecified, System.currentTimeMillis());
            }
            return datasetToJson((Dataset) value);
        }
        if (value instanceof Map) {
            // Keys go through String.valueOf, so a null key becomes "null".
            JsonObject object = new JsonObject();
            ((Map<?, ?>) value).forEach((k, v) -> object.add(String.valueOf(k), toJsonDeep(v, encoding)));
            return object;
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object element : (Collection<?>) value) {
                array.add(toJsonDeep(element, encoding));
            }
            return array;
        }
        // Arrays of primitives are handled too, e.g. int[]{1, 2} gives [1, 2].
        if (value.getClass().isArray()) {
            JsonArray array = new JsonArray();
            int length = Array.getLength(value);
            for (int i = 0; i < length; i++) {
                array.add(toJsonDeep(Array.get(value, i), encoding));
            }
            return array;
        }
        if (value instanceof PyObject) {
            // Python dicts and lists are Maps and Lists and were handled above; scalars convert to
            // their Java counterparts.
            Object java = ((PyObject) value).__tojava__(Object.class);
            // The same object back, or NoConversion, means no Java form exists, so the value falls
            // through to toString.
            if (java != value && java != Py.NoConversion) {
                return toJsonDeep(java, encoding);
            }
        }
        return new JsonPrimitive(value.toString());
    }

    /**
     * A dataset as an array with one object per row, keyed by column name.
     */
    @Nonnull
    public static JsonElement datasetToJson(@Nonnull Dataset dataset) {
        JsonArray rows = new JsonArray();
        int columns = dataset.getColumnCount();
        // Cells use the Plain encoding whatever the caller's, so qualified cells lose quality and
        // timestamp. Two rows with columns "a" and "b" give [{"a": ..., "b": ...}, {"a": ..., "b":
        // ...}].
        for (int row = 0; row < dataset.getRowCount(); row++) {
            JsonObject object = new JsonObject();
            for (int col = 0; col < columns; col++) {
                object.add(dataset.getColumnName(col), toJsonDeep(dataset.getValueAt(row, col)));
            }
            rows.add(object);
        }
        return rows;
    }

    /**
     * Replaces a qualified value by its value, and the qualified values inside maps, lists and
     * arrays by theirs, at any depth.
     */
    @Nullable
    public static Object unQualify(@Nullable Object value) {
        if (value instanceof QualifiedValue) {
            return unQualify(((QualifiedValue) value).getValue());
        }
        if (value instanceof Map) {
            // A new map in the input's iteration order; the input is not changed.
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, unQualify(v)));
            return map;
        }
        // Only Lists and QualifiedValue arrays are descended into; sets, other collections and
        // Object arrays come back as given.
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(unQualify(element));
            }
            return list;
        }
        if (value instanceof QualifiedValue[]) {
            QualifiedValue[] array = (QualifiedValue[]) value;
            Object[] raw = new Object[array.length];
            for (int i = 0; i < array.length; i++) {
                raw[i] = unQualify(array[i]);
            }
            return raw;
        }
        return value;
    }

    private static long timestampOf(QualifiedValue qv) {
        Date timestamp = qv.getTimestamp();
        // A qualified value without a timestamp is stamped with the current time.
        return timestamp != null ? timestamp.getTime() : System.currentTimeMillis();
    }

    /**
     * The "$" form of one value, as the property tree nodes write it: "qv" with "$v" for null and
     * primitives, "ts" with "$ts", "ds" with "$columns", "array" with "$a" and "map" with the
     * entries beside "$".
     */
    private static JsonObject toQualifiedJson(@Nullable Object value, QualityCode quality, long timestamp) {
        // Dates and datasets are handled here, before toJsonDeep, which would wrap them again with
        // Good_Unspecified and the current time instead of the quality and timestamp passed in.
        if (value instanceof Date) {
            JsonObject object = PropertyTree.newDollarQualifiedObject("ts", quality, timestamp);
            object.addProperty("$ts", ((Date) value).getTime());
            return object;
        }
        if (value instanceof Dataset) {
            JsonObject object = PropertyTree.newDollarQualifiedObject("ds", quality, timestamp);
            object.add("$columns", JsonDataset.toColumns((Dataset) value));
            return object;
        }
        JsonElement json = toJsonDeep(value, JsonEncoding.DollarQualified);
        // An object already holding "$" is returned as is, dropping this quality and timestamp; a
        // plain map with a "$" key is taken the same way.
        if (json.isJsonObject() && json.getAsJsonObject().has("$")) {
            return json.getAsJsonObject();
        }
        if (json.isJsonObject()) {
            JsonObject object = PropertyTree.newDollarQualifiedObject("map", quality, timestamp);
            json.getAsJsonObject().entrySet().forEach(e -> object.add(e.getKey(), e.getValue()));
            return object;
        }
        if (json.isJsonArray()) {
            JsonObject object = PropertyTree.newDollarQualifiedObject("array", quality, timestamp);
            object.add("$a", json);
            return object;
        }
        JsonObject object = PropertyTree.newDollarQualifiedObject("qv", quality, timestamp);
        object.add("$v", json);
        return object;
    }
}
