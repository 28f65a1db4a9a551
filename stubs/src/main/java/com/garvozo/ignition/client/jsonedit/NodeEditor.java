// Stand-in for the host platform's com.garvozo.ignition.client.jsonedit.NodeEditor (not in the repository).
package com.garvozo.ignition.client.jsonedit;

public class NodeEditor {
}
