// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.color.ColorEditor (not in the repository).
package com.garvozo.ignition.client.util.gui.color;

public class ColorEditor {
}
