// Stand-in for the host platform's com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor (not in the repository).
package com.garvozo.ignition.designer.tabbedworkspace;

public class ResourceEditor<T> {
}
