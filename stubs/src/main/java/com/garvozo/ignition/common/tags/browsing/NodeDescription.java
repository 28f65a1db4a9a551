// Stand-in for the host platform's com.garvozo.ignition.common.tags.browsing.NodeDescription (not in the repository).
package com.garvozo.ignition.common.tags.browsing;

public class NodeDescription {
}
