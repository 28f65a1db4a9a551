/*
 * Wraps an object that owns property trees so scripts can reach each tree as an attribute named
 * after a PropertyType constant. Reading such a name returns the owner's tree of that type.
 * Assigning to it merges a dict or pair sequence into that tree. Every other attribute read or
 * write goes through the delegate built from the wrapped owner.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.script.PyDelegateObject;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.api.PropertyTreeOwner;
import com.garvozo.perspective.gateway.property.PropertyTree;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.python.core.JyAttribute;
import org.python.core.Py;
import org.python.core.PyJavaType;
import org.python.core.PyObject;

public class PropertyTreeOwnerScriptWrapper extends PyDelegateObject {

    /**
     * Built once from the enum, so only exact, case-sensitive constant names are intercepted, and
     * each lookup is a set test.
     */
    private final static Set<String> ALL_PROPERTY_TYPE_NAMES = Arrays.stream(PropertyType.values())
        .map(PropertyType::name).collect(Collectors.toSet());

    private final PropertyTreeOwner propertyTreeOwner;

    public PropertyTreeOwnerScriptWrapper(PropertyTreeOwner propertyTreeOwner) {
        super(PyJavaType.wrapJavaObject(propertyTreeOwner));

        this.propertyTreeOwner = propertyTreeOwner;

        // Attach the real owner to this wrapper as its Java proxy attribute
        JyAttribute.setAttr(this, (byte) -128, propertyTreeOwner);
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        if (ALL_PROPERTY_TYPE_NAMES.contains(name)) {
            PropertyType type = PropertyType.valueOf(name);
            // The tree goes through Py.java2py, so its script form depends on whichever adapters
            // Jython has registered.
            return Py.java2py(propertyTreeOwner.getPropertyTreeOf(type));
        }

        return delegate.__findattr_ex__(name);
    }

    @Override
    public void __setattr__(String name, PyObject value) {
        if (ALL_PROPERTY_TYPE_NAMES.contains(name)) {
            PropertyType type = PropertyType.valueOf(name);
            PropertyTree tree = propertyTreeOwner.getPropertyTreeOf(type);
            // If the owner has no tree of this type, the assignment is dropped without an error.
            if (tree != null) {
                JsonObject update = PropertyTreeScriptWrapper.parseSequence(value);
                // Both merge flags are true here, whereas the map wrapper's update passes false
                // for the first one.
                tree.merge(update, true, true);
            }
        } else {
            // Names that are not property types use PyDelegateObject's normal attribute
            // assignment.
            super.__setattr__(name, value);
        }
    }
}
