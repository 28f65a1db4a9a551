/*
 * Leaf for one event, holding its group key and descriptor. Its user object is the Pair of group
 * and event name, which the frame searches for with TreeUtils.findTreeNode and which gives the
 * default label text.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.garvozo.perspective.common.api.ComponentEventDescriptor;

import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.commons.lang3.tuple.Pair;

public class EventTreeNodeImpl extends DefaultMutableTreeNode implements EventTreeNode {
    
    private final String groupName;
    private final ComponentEventDescriptor eventDescriptor;
    
    public EventTreeNodeImpl(String groupName, ComponentEventDescriptor descriptor) {
        super(Pair.of(groupName, descriptor.getName()));
        this.groupName = groupName;
        eventDescriptor = descriptor;
    }
    
    @Override
    public ComponentEventDescriptor getEventDescriptor() {
        return eventDescriptor;
    }
    
    @Override
    public String getEventGroup() {
        return groupName;
    }

}
