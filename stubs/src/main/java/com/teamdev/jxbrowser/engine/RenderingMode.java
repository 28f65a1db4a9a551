// Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.RenderingMode (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
    HARDWARE_ACCELERATED,
    OFF_SCREEN
}
