// Stand-in for JxBrowser's com.teamdev.jxbrowser.js.JsException (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.js;

public class JsException extends RuntimeException {
    public JsException(String message) {
        super(message);
    }
}
