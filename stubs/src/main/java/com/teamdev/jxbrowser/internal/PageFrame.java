// Stand-in for the main frame of the embedded browser's stand-in page (the module's browser client is not rebuilt).
package com.teamdev.jxbrowser.internal;

import com.teamdev.jxbrowser.frame.Frame;

import java.util.function.Consumer;

/**
 * Evaluates the one kind of script the module runs: a dotted path from {@code window} to a page object.
 */
public final class PageFrame implements Frame {
    private final PageObject window;

    public PageFrame(PageObject window) {
        this.window = window;
    }

    @Override
    public boolean isMain() {
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T executeJavaScript(String javaScript) {
        String[] names = javaScript.trim().split("\\.");
        Object value = "window".equals(names[0]) ? window : null;
        for (int i = 1; i < names.length; i++) {
            value = value instanceof PageObject object ? object.property(names[i]).orElse(null) : null;
        }
        return (T) value;
    }

    @Override
    public <T> void executeJavaScript(String javaScript, Consumer<T> callback) {
        callback.accept(executeJavaScript(javaScript));
    }
}
