// Stand-in for the host platform's com.garvozo.ignition.designer.palette.ExpandAction (not in the repository).
package com.garvozo.ignition.designer.palette;

public class ExpandAction {
}
