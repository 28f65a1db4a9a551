// Stand-in for the host platform's com.garvozo.ignition.gateway.web.pages.NativeLauncherDownloadPage (not in the repository).
package com.garvozo.ignition.gateway.web.pages;

public class NativeLauncherDownloadPage {
}
