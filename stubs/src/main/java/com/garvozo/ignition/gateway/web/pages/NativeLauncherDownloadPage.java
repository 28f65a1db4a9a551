// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.NativeLauncherDownloadPage (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.markup.html.WebPage;
import org.apache.wicket.markup.html.basic.Label;

/**
 * The download page of a native launcher.
 */
public abstract class NativeLauncherDownloadPage extends WebPage {

    public enum LauncherType {
        Vision, Perspective, Workstation
    }

    private final LauncherType launcherType;

    protected NativeLauncherDownloadPage(LauncherType launcherType) {
        this.launcherType = launcherType;
    }

    protected abstract String getHeaderLogoCssClass();

    @Override
    protected void onInitialize() {
        super.onInitialize();
        add(new Label("header", launcherType + " launcher").add(AttributeModifier.replace("class", getHeaderLogoCssClass())));
    }
}
