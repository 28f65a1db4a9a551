// Stand-in for the host platform's com.garvozo.ignition.designer.navtree.EventScriptSingletonNode (not in the repository).
package com.garvozo.ignition.designer.navtree;

public class EventScriptSingletonNode {
}
