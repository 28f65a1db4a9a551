// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.HolderPanel (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class HolderPanel<T> {
}
