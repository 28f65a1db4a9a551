/*
 * Turns one DOM event category into a tree group labelled with the category name, holding one dom
 * event node per event name; all events in a category share its event object schema and
 * documentation URL.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.garvozo.perspective.common.api.ComponentEventDescriptor;

import javax.swing.tree.DefaultMutableTreeNode;

public class DomEventCategoryNode extends DefaultMutableTreeNode {
    
    DomEventCategoryNode(ComponentEventsRootNode.DomEventCategory category) {
        super(category.name);
        
        for (String name : category.events) {
            add(new EventTreeNodeImpl("dom", new ComponentEventDescriptor(
                name,
                null,
                category.eventObjectSchema,
                category.documentationUrl
            )));
        }
    }
}
