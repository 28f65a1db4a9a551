// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.tree.BadgeFetcher (not in the repository).
package com.garvozo.ignition.client.util.gui.tree;

public class BadgeFetcher {
}
