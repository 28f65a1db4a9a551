// Stand-in for the host platform's com.garvozo.ignition.common.script.adapters.PyJsonObjectAdapter (not in the repository).
package com.garvozo.ignition.common.script.adapters;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.abc.AbstractJythonMap;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import org.python.core.Py;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyTuple;

/** A JSON object seen from scripts as a read-only dict; members are also readable as attributes. */
public class PyJsonObjectAdapter extends AbstractJythonMap {

    private final JsonObject json;

    public PyJsonObjectAdapter(JsonObject json) {
        this.json = json;
    }

    @Override
    public PyList keys() {
        PyList keys = new PyList();
        json.keySet().forEach(k -> keys.append(Py.newUnicode(k)));
        return keys;
    }

    @Override
    public PyList values() {
        PyList values = new PyList();
        json.entrySet().forEach(e -> values.append(TypeUtilities.gsonToPy(e.getValue())));
        return values;
    }

    @Override
    public PyList items() {
        PyList items = new PyList();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            items.append(new PyTuple(Py.newUnicode(e.getKey()), TypeUtilities.gsonToPy(e.getValue())));
        }
        return items;
    }

    @Override
    public PyObject get(PyObject key, PyObject def) {
        String k = key.toString();
        return json.has(k) ? TypeUtilities.gsonToPy(json.get(k)) : def;
    }

    @Override
    public PyObject __finditem__(String key) {
        return json.has(key) ? TypeUtilities.gsonToPy(json.get(key)) : null;
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        return json.has(name) ? TypeUtilities.gsonToPy(json.get(name)) : super.__findattr_ex__(name);
    }

    @Override
    public Object __tojava__(Class<?> c) {
        return c.isInstance(json) ? json : super.__tojava__(c);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
