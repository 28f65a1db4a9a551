// Stand-in for the host platform's com.garvozo.ignition.designer.findreplace.SearchObject (not in the repository).
package com.garvozo.ignition.designer.findreplace;

import javax.swing.Icon;

/** One searchable (and maybe replaceable) piece of text, with where it lives. */
public interface SearchObject {
    Icon getIcon();

    String getOwnerName();

    String getName();

    String getText();

    void setText(String value) throws IllegalArgumentException;

    void locate();

    /** False when a replace must leave this text alone. */
    default boolean isEditable() {
        return true;
    }
}
