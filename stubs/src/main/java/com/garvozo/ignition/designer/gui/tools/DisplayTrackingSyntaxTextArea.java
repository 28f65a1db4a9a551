// Stand-in for the host platform's com.garvozo.ignition.designer.gui.tools.DisplayTrackingSyntaxTextArea (not in the repository).
package com.garvozo.ignition.designer.gui.tools;

public class DisplayTrackingSyntaxTextArea {
}
