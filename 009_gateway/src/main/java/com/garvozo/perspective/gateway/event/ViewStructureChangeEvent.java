package com.garvozo.perspective.gateway.event;

/**
 * A marker event fired when an aspect of the structure of a view has changed that is directly
 * related to the display of its nodes. This occurs when a new node is added to the tree,
 * one is removed, or one is moved from place to another within the tree.
 */
public interface ViewStructureChangeEvent {

}
