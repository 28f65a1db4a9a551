// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchObject (not in the repository).
package com.garvozo.ignition.designer.findreplace;

public interface SearchObject {
}
