/*
 * Reuses the native launcher download page for the Workstation launcher type, changing only the
 * CSS class of the header logo.
 */
package com.garvozo.perspective.gateway.web;

import com.garvozo.ignition.gateway.web.pages.NativeLauncherDownloadPage;

public class WorkstationDownloadPage extends NativeLauncherDownloadPage {
    public WorkstationDownloadPage() {
        super(LauncherType.Workstation);
    }

    @Override
    protected String getHeaderLogoCssClass() {
        return "perspective-workstation";
    }
}
