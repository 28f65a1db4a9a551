// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.ItemSelectionPanel (not in the repository).
package com.garvozo.ignition.client.util.gui;

public class ItemSelectionPanel<T0, T1> {
}
