/*
 * Exposes a view to scripts through a SafetyWrapper that the property-tree owner wrapper fronts.
 * It adds child lookup by path, the root container, the view id as a string, and a blocking
 * binding refresh that runs on the owning session's queue.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.gateway.api.Component;
import com.garvozo.perspective.gateway.api.PerspectiveElement;
import com.garvozo.perspective.gateway.model.ViewModel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public class ViewModelScriptWrapper extends PropertyTreeOwnerScriptWrapper {
    public ViewModelScriptWrapper(ViewModel view) {
        super(new SafetyWrapper(view));
    }

    public static class SafetyWrapper extends AbstractSafetyWrapper {
        private final ViewModel view;

        public SafetyWrapper(ViewModel view) {
            super(view);

            this.view = view;
        }

        public PerspectiveElement getChild(String name) {
            // Returns null when no child matches the path.
            return view.findChildByPath(name).orElse(null);
        }

        public Component getRootContainer() {
            return view.getRootContainer();
        }

        public String getId() {
            return view.getId().toString();
        }

        public boolean refreshBinding(String propertyStr) throws Throwable {
            PropertyKey property = PropertyKey.fromString(propertyStr);

            CompletableFuture<Void> result = view.getSession().queue()
                .runOrSubmit((FragileRunnable) () -> view.refreshBinding(property));
            try {
                return result.thenApply(v -> true).get();
            } catch (ExecutionException e) {
                throw e.getCause();
            }
        }

    }

}
