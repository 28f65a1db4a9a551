// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.event.TagChangeListener (not in the repository).
package com.garvozo.ignition.common.tags.model.event;

public interface TagChangeListener {
    void tagChanged(TagChangeEvent e);
}
