// Stand-in for the host platform's com.garvozo.ignition.common.TypeUtilities (not in the repository).
package com.garvozo.ignition.common;

import java.util.Date;
import java.awt.Color;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

/** Value comparison and conversion helpers. */
public class TypeUtilities {

    /** Case-insensitive string order; null sorts first. */
    public static final Comparator<String> NULL_SAFE_CASE_INSENSITIVE_ORDER =
        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

    /** The value as a boolean: a Boolean as is, a number when non-zero, a string when "true"/"1"/"yes"/"on"; else false. */
    public static boolean toBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value != null) {
            String s = value.toString().trim().toLowerCase(java.util.Locale.ROOT);
            return s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on");
        }
        return false;
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** Equality that looks into arrays when compareArrayContents is set. */
    public static boolean deepEquals(Object a, Object b, boolean compareArrayContents) {
        if (compareArrayContents && a != null && b != null && a.getClass().isArray() && b.getClass().isArray()) {
            return Objects.deepEquals(a, b);
        }
        return Objects.equals(a, b);
    }

    /** String form of a value; null stays null and arrays list their elements. */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Object[]) {
            return Arrays.deepToString((Object[]) value);
        }
        if (value.getClass().isArray()) {
            return Arrays.deepToString(new Object[]{value}).replaceAll("^\\[|\\]$", "");
        }
        return String.valueOf(value);
    }

    /** "rrggbb" (no leading '#'), with a trailing alpha byte ("rrggbbaa") when the color is not opaque. */
    public static String colorToHex(Color color) {
        if (color == null) {
            return null;
        }
        String hex = String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
        return color.getAlpha() == 255 ? hex : hex + String.format("%02x", color.getAlpha());
    }

    /** Parses "#rgb", "#rrggbb" or "#rrggbbaa" (the '#' is optional); null if it is not such a color. */
    public static Color getColorFromString(String s) {
        if (s == null) {
            return null;
        }
        String hex = s.trim();
        if (hex.startsWith("#")) {
            hex = hex.substring(1);
        }
        try {
            if (hex.length() == 3) {
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                return new Color(r, g, b);
            } else if (hex.length() == 6 || hex.length() == 8) {
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                int a = hex.length() == 8 ? Integer.parseInt(hex.substring(6, 8), 16) : 255;
                return new Color(r, g, b, a);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /**
     * Like getColorFromString, but also takes a color name known to java.awt.Color (e.g. "red"); text that is
     * neither throws ClassCastException, which the callers catch to tell a color from other text.
     */
    public static Color toColor(String s) {
        Color c = getColorFromString(s);
        if (c == null && s != null) {
            try {
                java.lang.reflect.Field f = Color.class.getField(s.trim().toLowerCase());
                if (f.getType() == Color.class) {
                    c = (Color) f.get(null);
                }
            } catch (ReflectiveOperationException e) {
                c = null;
            }
        }
        if (c == null) {
            throw new ClassCastException("Not a color: " + s);
        }
        return c;
    }

    /** True for the boxed and primitive number types (any Number subclass). */
    public static boolean isNumber(Class<?> c) {
        return c != null && (Number.class.isAssignableFrom(c) || c == int.class || c == long.class || c == short.class
            || c == byte.class || c == float.class || c == double.class);
    }

    /** Like isNumber, but for the fixed-size number types only (no BigDecimal, BigInteger or other Number). */
    public static boolean isProperNumber(Class<?> c) {
        return c == Integer.class || c == Long.class || c == Short.class || c == Byte.class || c == Float.class
            || c == Double.class || c == int.class || c == long.class || c == short.class || c == byte.class
            || c == float.class || c == double.class;
    }

    /** A number from a Number, a Boolean (1/0) or a numeric string; null stays null. */
    public static Number toNumber(Object o) throws ClassCastException {
        if (o == null || o instanceof Number) {
            return (Number) o;
        } else if (o instanceof Boolean) {
            return (Boolean) o ? 1 : 0;
        } else if (o instanceof Date) {
            return ((Date) o).getTime();
        }
        String s = o.toString().trim();
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            try {
                return Double.parseDouble(s);
            } catch (NumberFormatException e2) {
                throw new ClassCastException("Cannot coerce value '" + o + "' to a number");
            }
        }
    }

    public static Double toDouble(Object o) throws ClassCastException {
        Number n = toNumber(o);
        return n == null ? null : n.doubleValue();
    }

    public static Long toLong(Object o) throws ClassCastException {
        Number n = toNumber(o);
        return n == null ? null : n.longValue();
    }

    public static Integer toInteger(Object o) throws ClassCastException {
        Number n = toNumber(o);
        return n == null ? null : n.intValue();
    }

    /** A date from a Date, epoch milliseconds, or an ISO-8601 string; null stays null. */
    public static Date toDate(Object o) throws ClassCastException {
        if (o == null || o instanceof Date) {
            return (Date) o;
        } else if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        } else if (o instanceof java.time.temporal.TemporalAccessor) {
            try {
                return Date.from(java.time.Instant.from((java.time.temporal.TemporalAccessor) o));
            } catch (java.time.DateTimeException e) {
                throw new ClassCastException("Cannot coerce value '" + o + "' to a date");
            }
        }
        String s = o.toString().trim();
        try {
            return new Date(Long.parseLong(s));
        } catch (NumberFormatException e) {
            try {
                return Date.from(java.time.OffsetDateTime.parse(s).toInstant());
            } catch (java.time.DateTimeException e2) {
                try {
                    return Date.from(java.time.LocalDateTime.parse(s).atZone(java.time.ZoneId.systemDefault()).toInstant());
                } catch (java.time.DateTimeException e3) {
                    throw new ClassCastException("Cannot coerce value '" + o + "' to a date");
                }
            }
        }
    }

    /** Converts a value to the given type (number types, Boolean, String, Date), or throws ClassCastException. */
    @SuppressWarnings("unchecked")
    public static <T> T coerceGeneric(Object o, Class<T> type) throws ClassCastException {
        if (o == null || type.isInstance(o)) {
            return (T) o;
        } else if (type == String.class) {
            return (T) toString(o);
        } else if (type == Boolean.class || type == boolean.class) {
            if (o instanceof Number) {
                return (T) Boolean.valueOf(((Number) o).doubleValue() != 0);
            }
            String s = o.toString().trim();
            if (s.equalsIgnoreCase("true") || s.equals("1")) {
                return (T) Boolean.TRUE;
            } else if (s.equalsIgnoreCase("false") || s.equals("0")) {
                return (T) Boolean.FALSE;
            }
            throw new ClassCastException("Cannot coerce value '" + o + "' to a boolean");
        } else if (type == Integer.class || type == int.class) {
            return (T) toInteger(o);
        } else if (type == Long.class || type == long.class) {
            return (T) toLong(o);
        } else if (type == Double.class || type == double.class) {
            return (T) toDouble(o);
        } else if (type == Float.class || type == float.class) {
            return (T) Float.valueOf(toNumber(o).floatValue());
        } else if (type == Short.class || type == short.class) {
            return (T) Short.valueOf(toNumber(o).shortValue());
        } else if (type == Number.class) {
            return (T) toNumber(o);
        } else if (type == Date.class) {
            return (T) toDate(o);
        }
        throw new ClassCastException("Cannot coerce value '" + o + "' to " + type.getSimpleName());
    }

    public static boolean isBoolean(Class<?> c) {
        return c == Boolean.class || c == boolean.class;
    }

    /** Like coerceGeneric, but null asked as a primitive type gives that type's zero value (false for boolean). */
    @SuppressWarnings("unchecked")
    public static <T> T coerceNullSafe(Object o, Class<T> type) throws ClassCastException {
        if (o == null && type.isPrimitive()) {
            if (type == boolean.class) {
                return (T) Boolean.FALSE;
            } else if (type == char.class) {
                return (T) Character.valueOf((char) 0);
            }
            return coerceGeneric(0, type);
        }
        return coerceGeneric(o, type);
    }

    /**
     * A plain Java value from a Python one: mappings become ordered maps with string keys, sequences
     * (not strings) become lists, None becomes null, anything else goes through __tojava__.
     */
    public static Object pyToJava(org.python.core.PyObject o) {
        if (o == null || o == org.python.core.Py.None) {
            return null;
        } else if (o instanceof org.python.core.PyBaseString) {
            return o.toString();
        } else if (o.isMappingType()) {
            java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
            PyUtilities.streamEntries(o).forEach(e -> map.put(e.getKey().toString(), pyToJava(e.getValue())));
            return map;
        } else if (PyUtilities.isSequence(o)) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (org.python.core.PyObject item : o.asIterable()) {
                list.add(pyToJava(item));
            }
            return list;
        }
        Object value = o.__tojava__(Object.class);
        return value == org.python.core.Py.NoConversion ? o.toString() : value;
    }

    public static com.google.gson.JsonElement pyToGson(org.python.core.PyObject o, com.google.gson.Gson gson) {
        return gson.toJsonTree(pyToJava(o));
    }

    /** A Python value from JSON: objects become dicts, arrays lists, primitives numbers, booleans or strings. */
    public static org.python.core.PyObject gsonToPy(com.google.gson.JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return org.python.core.Py.None;
        } else if (e.isJsonObject()) {
            org.python.core.PyDictionary dict = new org.python.core.PyDictionary();
            for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : e.getAsJsonObject().entrySet()) {
                dict.__setitem__(org.python.core.Py.newUnicode(entry.getKey()), gsonToPy(entry.getValue()));
            }
            return dict;
        } else if (e.isJsonArray()) {
            org.python.core.PyList list = new org.python.core.PyList();
            for (com.google.gson.JsonElement item : e.getAsJsonArray()) {
                list.append(gsonToPy(item));
            }
            return list;
        }
        com.google.gson.JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return org.python.core.Py.newBoolean(p.getAsBoolean());
        } else if (p.isNumber()) {
            java.math.BigDecimal d = p.getAsBigDecimal();
            try {
                return org.python.core.Py.java2py(d.longValueExact());
            } catch (ArithmeticException notWhole) {
                return org.python.core.Py.newFloat(d.doubleValue());
            }
        }
        return org.python.core.Py.newUnicode(p.getAsString());
    }
}
