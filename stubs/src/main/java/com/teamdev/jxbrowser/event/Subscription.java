// Stand-in for JxBrowser's com.teamdev.jxbrowser.event.Subscription (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.event;

public interface Subscription {
    void unsubscribe();
}
