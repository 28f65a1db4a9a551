// Stand-in for the host platform's com.garvozo.ignition.common.alarming.PyAlarmEventImpl (not in the repository).
package com.garvozo.ignition.common.alarming;

import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.Property;

import org.python.core.Py;
import org.python.core.PyObject;

/** An alarm event as scripts see it: its properties read by name, e.g. event.get("priority") or event["name"]. */
public class PyAlarmEventImpl extends PyObject {

    private final AlarmEvent event;

    public PyAlarmEventImpl(AlarmEvent event) {
        this.event = event;
    }

    public PyObject get(String propertyName) {
        for (Property<?> property : CommonAlarmProperties.ALL) {
            if (property.getName().equals(propertyName)) {
                Object value = event.get(property);
                return Py.java2py(value == null || value instanceof Number || value instanceof Boolean ? value : value.toString());
            }
        }
        return Py.None;
    }

    @Override
    public PyObject __finditem__(String key) {
        return get(key);
    }

    @Override
    public PyObject __finditem__(PyObject key) {
        return get(key.toString());
    }
}
