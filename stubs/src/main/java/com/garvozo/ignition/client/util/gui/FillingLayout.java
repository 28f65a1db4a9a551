// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.FillingLayout (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;

/** Every child fills the whole container. */
public class FillingLayout extends BorderLayout {
}
