/*
 * Exposes a component model to scripts and resolves each attribute name in a fixed order: first a
 * custom method on the component, then a method the model delegate lists as script-callable, then
 * the inherited lookup over the inner safety wrapper. The inner wrapper adds navigation by child
 * path, sibling name and parent. It also hands binding refresh, focus and tooltip requests to the
 * session queue, and of these only refreshBinding waits for its work.
 */
package com.garvozo.perspective.gateway.script;

import com.google.common.collect.Iterators;
import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.ComponentModelDelegate;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.model.ComponentModel;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.python.core.PyJavaType;
import org.python.core.PyMethod;
import org.python.core.PyObject;

public class ComponentModelScriptWrapper extends PropertyTreeOwnerScriptWrapper {

    private final ComponentModel componentModel;

    // Python view of the model delegate, used to reach its script-callable methods; null if there is no delegate.
    private final PyObject wrappedModelDelegate;

    public ComponentModelScriptWrapper(ComponentModel component) {
        super(new ComponentModelScriptWrapper.SafetyWrapper(component));
        this.componentModel = component;
        // Wrapped once here, so attribute lookups reuse one Python view of the delegate.
        this.wrappedModelDelegate = component.getModelDelegate().map(PyJavaType::wrapJavaObject).orElse(null);
    }

    @Override
    public PyObject __findattr_ex__(String name) {
        // allow custom method overrides to system methods.
        Optional<PyMethod> customMethod = componentModel.findCustomMethod(name);
        if (customMethod.isPresent()) {
            return customMethod.get();
        }

        // next, script-callable methods of the model delegate
        Optional<ComponentModelDelegate> delegate = componentModel.getModelDelegate();
        // When wrappedModelDelegate is null, a listed name falls through to the base lookup.
        if (delegate.isPresent() && delegate.get().getScriptCallableMethods().contains(name)) {
            if (wrappedModelDelegate != null) {
                return wrappedModelDelegate.__findattr_ex__(name);
            }
        }

        return super.__findattr_ex__(name);
    }

    @SuppressWarnings("unused")
    public static class SafetyWrapper extends AbstractSafetyWrapper {

        private final ComponentModel component;

        SafetyWrapper(ComponentModel component) {
            super(component);
            this.component = component;
        }

        public PerspectiveElement getChild(String name) {
            // Splits the name on '/' into a sequence of names, so "Row/Label" becomes Row then
            // Label. StringUtils.split drops empty segments from leading, trailing or doubled
            // slashes. No match gives null.
            return component.findChildByName(Iterators.forArray(StringUtils.split(name, '/'))).orElse(null);
        }

        public PerspectiveElement getSibling(String name) {
            // Siblings are found among the parent's children. A component whose parent is null or
            // not a ComponentModel gets null, and the name is matched as a single segment without
            // splitting.
            Component p = getParent();
            if (p instanceof ComponentModel) {
                ComponentModel parent = (ComponentModel) p;
                return parent.findChildByName(Iterators.singletonIterator(name)).orElse(null);
            } else {
                return null;
            }
        }

        public Collection<Component> getChildren() {
            return component.getChildren();
        }

        /**
         * Blocks the calling script until the queued refresh completes, then returns true. A
         * failure inside the refresh is rethrown as its original cause rather than the
         * ExecutionException.
         */
        public boolean refreshBinding(String propertyStr) throws Throwable {
            PropertyKey property = PropertyKey.fromString(propertyStr);

            CompletableFuture<Void> result = component.getSession()
                .queue()
                .runOrSubmit((FragileRunnable) () -> component.refreshBinding(property));

            try {
                return result.thenApply(v -> true).get();
            } catch (ExecutionException e) {
                throw e.getCause();
            }
        }

        public void focus() {
            // Does not wait for the queued focus, so it may not have happened yet when this
            // returns. The two tooltip methods behave the same way.
            component.getSession().queue().runOrSubmit((FragileRunnable) component::focus);
        }

        public void requestTooltip() {
            component.getSession().queue().runOrSubmit((FragileRunnable) component::requestTooltip);
        }

        public void removeTooltip() {
            component.getSession().queue().runOrSubmit((FragileRunnable) component::removeTooltip);
        }

        @Nullable
        public Component getParent() {
            return component.getParent();
        }
    }
}
