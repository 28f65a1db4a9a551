// Stand-in for the host platform's com.garvozo.ignition.common.tags.model.event.TagChangeEvent (not in the repository).
package com.garvozo.ignition.common.tags.model.event;

public class TagChangeEvent {
}
