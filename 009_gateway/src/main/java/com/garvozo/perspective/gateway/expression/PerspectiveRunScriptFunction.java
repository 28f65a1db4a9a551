/*
 * Script-running expression function whose script locals expose the owning element as self and its
 * session, plus view and page when the element has them.
 */
package com.garvozo.perspective.gateway.expression;

import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.expressions.functions.ScriptFunction;
import com.garvozo.perspective.gateway.api.PerspectiveElement;

import org.python.core.Py;
import org.python.core.PyStringMap;

public class PerspectiveRunScriptFunction extends ScriptFunction {

    private final PerspectiveElement element;

    public PerspectiveRunScriptFunction(PerspectiveElement element) {
        this.element = element;
    }

    @Override
    protected void initLocalsMap(PyStringMap map) {

        map.__setitem__("self", Py.java2py(this.element));
        map.__setitem__("session", Py.java2py(this.element.getSession()));

        // view and page are bound only when present, so scripts cannot count on those names
        // existing.
        if (this.element.getView() != null) {
            map.__setitem__("view", Py.java2py(this.element.getView()));
        }

        if (this.element.getPage() != null) {
            map.__setitem__("page", Py.java2py(this.element.getPage()));
        }
    }

    @Override
    public Function copy() {
        // Returns the same instance, so every copy shares one element.
        return this;
    }
}
