// Stand-in for the host platform's com.garvozo.ignition.designer.project.SingleProjectResourceListener (not in the repository).
package com.garvozo.ignition.designer.project;

public class SingleProjectResourceListener {
}
