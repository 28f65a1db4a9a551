// Stand-in for JxBrowser's com.teamdev.jxbrowser.event.Observer (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.event;

@FunctionalInterface
public interface Observer<E> {
    void on(E event);
}
