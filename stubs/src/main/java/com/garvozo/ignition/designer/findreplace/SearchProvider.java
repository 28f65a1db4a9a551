// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchProvider (not in the repository).
package com.garvozo.ignition.designer.findreplace;

/** A source of find/replace results, registered with the designer under its id. */
public interface SearchProvider {
    String getId();
}
