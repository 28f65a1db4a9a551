// Stand-in for JxBrowser's com.teamdev.jxbrowser.engine.EngineOptions (the embedded browser; not served by a public registry).
package com.teamdev.jxbrowser.engine;

public final class EngineOptions {
    private final RenderingMode renderingMode;
    private final String licenseKey;

    public EngineOptions(RenderingMode renderingMode, String licenseKey) {
        this.renderingMode = renderingMode;
        this.licenseKey = licenseKey;
    }
}
