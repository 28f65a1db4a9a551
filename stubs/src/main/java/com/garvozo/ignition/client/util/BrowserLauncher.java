// Stand-in for the host platform's com.garvozo.ignition.client.util.BrowserLauncher (not in the repository).
package com.garvozo.ignition.client.util;

public class BrowserLauncher {
}
