// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper (not in the repository).
package com.garvozo.ignition.client.util.gui.popup;

public class JPopupMenuHelper {
}
