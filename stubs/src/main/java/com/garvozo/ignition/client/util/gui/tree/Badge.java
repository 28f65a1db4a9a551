// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.Badge (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

public class Badge {
}
