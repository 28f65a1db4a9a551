// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.JRadioButtonChoice (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class JRadioButtonChoice<T> {
}
