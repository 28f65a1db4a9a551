// Stand-in for the host platform's com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo (not in the repository).
package com.garvozo.ignition.common.tags.browsing;

public class NodeBrowseInfo {
}
