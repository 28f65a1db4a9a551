// Stand-in for the host platform's com.garvozo.ignition.client.util.JxBrowserUtil (not in the repository).
package com.garvozo.ignition.client.util;

import com.garvozo.ignition.common.util.LoggerEx;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.callback.VerifyCertificateCallback;
import com.teamdev.jxbrowser.ui.event.MouseWheel;
import com.teamdev.jxbrowser.zoom.ZoomLevel;

public class JxBrowserUtil {
    private static final int ZOOM_STEP_PERCENT = 10;
    private static final int MIN_ZOOM_PERCENT = 10;

    public static VerifyCertificateCallback.Response verifyCertificate(VerifyCertificateCallback.Params params) {
        return VerifyCertificateCallback.Response.invalid();
    }

    /** The one engine of this designer, made on first request; empty when it cannot be made. */
    public static synchronized java.util.Optional<com.teamdev.jxbrowser.engine.Engine> getOrCreateEngine(
        java.util.Properties launchContext, com.teamdev.jxbrowser.engine.RenderingMode mode, String licenseKey) {
        if (engine == null || engine.isClosed()) {
            try {
                engine = com.teamdev.jxbrowser.engine.Engine.newInstance(
                    new com.teamdev.jxbrowser.engine.EngineOptions(mode, licenseKey));
            } catch (RuntimeException e) {
                return java.util.Optional.empty();
            }
        }
        return java.util.Optional.of(engine);
    }

    public static synchronized void shutdown(com.teamdev.jxbrowser.engine.EngineOptions options) {
        if (engine != null && engine.options() == options) {
            engine.close();
            engine = null;
        }
    }

    private static com.teamdev.jxbrowser.engine.Engine engine;

    public static void neverAskToSavePasswords(Browser browser) {
    }

    public static void initNavLifecycleObserverLogging(Browser browser, LoggerEx logger) {
    }

    /**
     * The zoom percent after one wheel step from the current level: wheel up zooms in.
     */
    public static int zoomPercentFromMouseWheelEvent(MouseWheel event, ZoomLevel current) {
        int percent = (int) Math.round(current.value() * 100);
        if (event.deltaY() < 0) {
            percent += ZOOM_STEP_PERCENT;
        } else if (event.deltaY() > 0) {
            percent -= ZOOM_STEP_PERCENT;
        }
        return Math.max(MIN_ZOOM_PERCENT, percent);
    }
}
