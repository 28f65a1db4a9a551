// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.popup.PopupLocation (not in the repository).
package com.garvozo.ignition.client.util.gui.popup;

/** Where a popup opens relative to the component that shows it. */
public enum PopupLocation {
    UnderneathLeftAlign, UnderneathRightAlign;
}
