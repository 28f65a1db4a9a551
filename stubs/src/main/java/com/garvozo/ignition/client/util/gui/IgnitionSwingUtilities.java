// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class IgnitionSwingUtilities {
}
