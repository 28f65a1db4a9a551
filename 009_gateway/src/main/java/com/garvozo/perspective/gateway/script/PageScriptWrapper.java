/*
 * Exposes a Perspective page to scripts by giving the property-tree-owner base a SafetyWrapper
 * around the page instead of the page itself. Scripts therefore see the page's id, views,
 * connection state and a close call. Close is handed to the session's queue through runOrSubmit,
 * and the returned value is not awaited.
 */
package com.garvozo.perspective.gateway.script;

import com.garvozo.ignition.common.functional.FragileRunnable;
import com.garvozo.perspective.gateway.api.Page;
import com.garvozo.perspective.gateway.model.ViewModel;

import java.util.List;

import javax.annotation.Nullable;

public class PageScriptWrapper extends PropertyTreeOwnerScriptWrapper {

    public PageScriptWrapper(Page page) {
        // The base class delegates to this SafetyWrapper, so attribute names that are not property
        // types resolve to the SafetyWrapper's public methods rather than to the page's.
        super(new SafetyWrapper(page));
    }

    /**
     * This class wraps the Page object so we can present a safer version for use in scripts.
     */
    public static class SafetyWrapper extends AbstractSafetyWrapper {
        private final Page page;

        public SafetyWrapper(Page page) {
            super(page);
            this.page = page;
        }

        public String getId() {
            return page.getId();
        }

        public List<ViewModel> getViews() {
            return page.getViews();
        }

        public boolean isConnected() {
            return page.isConnected();
        }

        public void close() {
            // The no-argument form closes with a null message.
            close(null);
        }

        public void close(@Nullable String message) {
            page.getSession().queue().runOrSubmit((FragileRunnable) () -> page.close(message));
        }
    }
}
