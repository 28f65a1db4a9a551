// Stand-in for the host platform's com.garvozo.ignition.designer.project.SingleResourceListener (not in the repository).
package com.garvozo.ignition.designer.project;

public class SingleResourceListener {
}
