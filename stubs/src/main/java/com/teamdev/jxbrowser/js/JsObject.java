// Stand-in for JxBrowser's com.teamdev.jxbrowser.js.JsObject (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.js;

import java.util.List;
import java.util.Optional;

public interface JsObject {
    boolean hasProperty(String name);

    <T> Optional<T> property(String name);

    boolean putProperty(String name, Object value);

    List<String> ownPropertyNames();

    <T> T call(String methodName, Object... args);
}
