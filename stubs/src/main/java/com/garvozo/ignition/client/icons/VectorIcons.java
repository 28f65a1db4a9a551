// Stand-in for the host platform's com.garvozo.ignition.client.icons.VectorIcons (not in the repository).
package com.garvozo.ignition.client.icons;

public class VectorIcons {
}
