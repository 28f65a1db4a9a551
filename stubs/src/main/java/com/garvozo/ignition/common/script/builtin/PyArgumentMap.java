// Stand-in for the host platform's com.garvozo.ignition.common.script.builtin.PyArgumentMap (not in the repository).
package com.garvozo.ignition.common.script.builtin;

import org.python.core.PyObject;
import org.python.core.Py;
import java.util.Map;
import java.util.LinkedHashMap;
import java.lang.reflect.Method;
public class PyArgumentMap {

    private final Map<String, PyObject> args = new LinkedHashMap<>();

    public static PyArgumentMap empty() {
        return new PyArgumentMap();
    }

    /**
     * Names the arguments of a Jython call: the leading positional values take the names in order,
     * the trailing values take the keyword names Jython passed alongside them.
     */
    public static PyArgumentMap interpretPyArgs(PyObject[] pyArgs, String[] keywords, String[] names, Class<?>[] types) {
        PyArgumentMap map = new PyArgumentMap();
        int positional = pyArgs.length - keywords.length;
        for (int i = 0; i < positional; i++) {
            if (i >= names.length) {
                throw new IllegalArgumentException("Too many arguments: expected at most " + names.length);
            }
            map.args.put(names[i], pyArgs[i]);
        }
        for (int i = 0; i < keywords.length; i++) {
            map.args.put(keywords[i], pyArgs[positional + i]);
        }
        return map;
    }

    /** Reads the names and types from the {@link KeywordArgs} annotation of the named method. */
    public static PyArgumentMap interpretPyArgs(PyObject[] pyArgs, String[] keywords, Class<?> clazz, String methodName) {
        for (Method method : clazz.getMethods()) {
            KeywordArgs keywordArgs = method.getAnnotation(KeywordArgs.class);
            if (method.getName().equals(methodName) && keywordArgs != null) {
                return interpretPyArgs(pyArgs, keywords, keywordArgs.names(), keywordArgs.types());
            }
        }
        throw new IllegalArgumentException("No @KeywordArgs on " + clazz.getName() + "." + methodName);
    }

    /** The raw Python value, or null when absent. */
    public Object get(String name) {
        return args.get(name);
    }

    /** The value converted to Java; null when absent or None. */
    public Object getArg(String name) {
        PyObject value = args.get(name);
        return value == null || value == Py.None ? null : value.__tojava__(Object.class);
    }

    public String getStringArg(String name) {
        Object value = getArg(name);
        return value == null ? null : value.toString();
    }

    public String getStringArg(String name, String defaultValue) {
        return args.containsKey(name) ? getStringArg(name) : defaultValue;
    }

    public Boolean getBooleanArg(String name) {
        Object value = getArg(name);
        return value == null ? null : value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : Boolean.valueOf(value.toString());
    }

    public Boolean getBooleanArg(String name, Boolean defaultValue) {
        return args.containsKey(name) ? getBooleanArg(name) : defaultValue;
    }

    public Integer getIntArg(String name) {
        Object value = getArg(name);
        return value == null ? null : value instanceof Number n ? n.intValue() : Integer.valueOf(value.toString());
    }

    public Long getLongArg(String name) {
        Object value = getArg(name);
        return value == null ? null : value instanceof Number n ? n.longValue() : Long.valueOf(value.toString());
    }

    public Long getLongArg(String name, Long defaultValue) {
        return args.containsKey(name) ? getLongArg(name) : defaultValue;
    }

    public Double getDoubleArg(String name) {
        Object value = getArg(name);
        return value == null ? null : value instanceof Number n ? n.doubleValue() : Double.valueOf(value.toString());
    }

    /** A Python sequence of strings as a String array; null when absent or None. */
    public String[] getStringArray(String name) {
        PyObject value = args.get(name);
        if (value == null || value == Py.None) {
            return null;
        }
        int length = value.__len__();
        String[] strings = new String[length];
        for (int i = 0; i < length; i++) {
            strings[i] = value.__getitem__(i).toString();
        }
        return strings;
    }
}
