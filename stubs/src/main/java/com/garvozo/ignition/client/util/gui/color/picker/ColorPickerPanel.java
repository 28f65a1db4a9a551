// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel (not in the repository).
package com.garvozo.ignition.client.util.gui.color.picker;

public class ColorPickerPanel {
}
