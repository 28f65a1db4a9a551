// Stand-in for JxBrowser's com.teamdev.jxbrowser.permission.Permissions (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.permission;

import com.teamdev.jxbrowser.internal.Callbacks;


public final class Permissions {
    private final Callbacks callbacks = new Callbacks();

    /**
     * Only stores callbacks and nothing here calls them, while JxBrowser invokes them when a page
     * asks for a permission.
     */
    public <C> Permissions set(Class<C> callbackClass, C callback) {
        callbacks.set(callbackClass, callback);
        return this;
    }
}
