// Stand-in for the host platform's com.garvozo.ignition.designer.project.CreateResourceDialog (not in the repository).
package com.garvozo.ignition.designer.project;

public class CreateResourceDialog {
}
