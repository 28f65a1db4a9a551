// Stand-in for the host platform's com.garvozo.ignition.designer.IgnitionDesigner (not in the repository).
package com.garvozo.ignition.designer;

public class IgnitionDesigner {
}
