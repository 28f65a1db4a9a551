// Stand-in for JxBrowser's com.teamdev.jxbrowser.js.ConsoleMessageLevel (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.js;

public enum ConsoleMessageLevel {
    VERBOSE,
    DEBUG,
    LOG,
    WARNING,
    LEVEL_ERROR,
    UNKNOWN
}
