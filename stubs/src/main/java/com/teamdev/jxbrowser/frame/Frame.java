// Stand-in for JxBrowser's com.teamdev.jxbrowser.frame.Frame (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.frame;

import java.util.function.Consumer;

public interface Frame {
    boolean isMain();

    <T> T executeJavaScript(String javaScript);

    <T> void executeJavaScript(String javaScript, Consumer<T> callback);
}
