// Stand-in for the host platform's com.garvozo.ignition.designer.gui.LearnMoreLabel (not in the repository).
package com.garvozo.ignition.designer.gui;

public class LearnMoreLabel {
}
