/*
 * Registers how Jython turns Perspective gateway objects into script-facing wrappers. Each
 * pre-class entry is an InterfaceWrapper that pairs a Java type with a wrapper constructor, and
 * any object of that type is passed to the constructor. Jython tries the pre-class adapters in
 * registration order and uses the first one whose canAdapt accepts the object. So when an object
 * matches more than one listed type, its position in this list decides which wrapper scripts get.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.perspective.gateway.api.AuthChallengeCompleteEvent;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.model.ComponentModel;
import com.garvozo.perspective.gateway.model.ViewModel;
import com.garvozo.perspective.gateway.property.PropertyTree;

import java.util.function.Function;

import org.python.core.PyObject;
import org.python.core.adapter.ExtensiblePyObjectAdapter;
import org.python.core.adapter.PyObjectAdapter;

public class PerspectiveObjectAdapter extends ExtensiblePyObjectAdapter {

    public PerspectiveObjectAdapter() {

        addPreClass(new InterfaceWrapper<>(PropertyTree.class, PropertyTreeScriptWrapper::new));
        addPreClass(new InterfaceWrapper<>(ComponentModel.class, ComponentModelScriptWrapper::new));
        addPreClass(new InterfaceWrapper<>(ViewModel.class, ViewModelScriptWrapper::new));
        addPreClass(new InterfaceWrapper<>(Session.class, SessionScriptWrapper::new));
        addPreClass(new InterfaceWrapper<>(Page.class, PageScriptWrapper::new));

        addPreClass(new InterfaceWrapper<>(AuthChallengeCompleteEvent.Result.Success.class,
            AuthChallengeSuccessResultScriptWrapper::new));
        addPreClass(new InterfaceWrapper<>(AuthChallengeCompleteEvent.Result.Error.Generic.class,
            AuthChallengeGenericErrorResultScriptWrapper::new));

        // Registered through add rather than addPreClass, so Jython tries it only after the
        // pre-class adapters and its class-based lookup.
        add(new DotReferenceMap.Adapter());
    }

    /**
     * Wraps an interface in a lambda that knows how to wrap it
     */
    private static class InterfaceWrapper<T> implements PyObjectAdapter {
        private final Class<T> interfaceClass;
        private final Function<T, PyObject> wrappingFunction;

        private InterfaceWrapper(Class<T> interfaceClass, Function<T, PyObject> creator) {
            this.interfaceClass = interfaceClass;
            this.wrappingFunction = creator;
        }

        @Override
        public boolean canAdapt(Object o) {
            // isAssignableFrom on the runtime class also matches implementers and subclasses of
            // interfaceClass; null never matches.
            return (o != null && interfaceClass.isAssignableFrom(o.getClass()));
        }

        @SuppressWarnings("unchecked")
        @Override
        public PyObject adapt(Object o) {
            // The unchecked cast holds because canAdapt has already confirmed that the object is
            // assignable to interfaceClass.
            return wrappingFunction.apply((T) o);
        }
    }
}
