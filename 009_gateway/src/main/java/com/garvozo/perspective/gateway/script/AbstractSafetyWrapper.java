/*
 * Base for script-facing wrappers around a PerspectiveElement. It forwards property-tree lookup
 * and the view, session, page and name getters straight to the wrapped element.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.api.PropertyTreeOwner;
import com.garvozo.perspective.gateway.api.Session;
import com.garvozo.perspective.gateway.api.View;
import com.garvozo.perspective.gateway.property.PropertyTree;

import javax.annotation.Nullable;

abstract class AbstractSafetyWrapper implements PropertyTreeOwner {

    protected final PerspectiveElement element;

    AbstractSafetyWrapper(PerspectiveElement element) {
        this.element = element;
    }

    @Nullable
    @Override
    public PropertyTree getPropertyTreeOf(@Nullable PropertyType propertyType) {
        return element.getPropertyTreeOf(propertyType);
    }

    public void print(String message) {
        // The send is handed to the session queue rather than run directly. The message is
        // prefixed in brackets with the element's qualified path, encoded as a JSON string
        // literal, and sent to the page under remote-console-print.
        element.getSession().queue().runOrSubmit((FragileRunnable) () -> {
            getPage().send(
                "remote-console-print",
                new JsonPrimitive(String.format("[%s] %s", element.getQualifiedPath(), message)).toString());
        });
    }

    public View getView() {
        return element.getView();
    }

    public Session getSession() {
        return element.getSession();
    }

    public Page getPage() {
        return element.getPage();
    }

    public String getName() {
        return element.getName();
    }

}
