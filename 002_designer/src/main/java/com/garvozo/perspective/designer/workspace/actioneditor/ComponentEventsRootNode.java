/*
 * Builds the hidden root of the event tree. It adds a System Events group with fixed startup and
 * shutdown events, then a Component Events group when the component declares any. Outside views it
 * also adds one group per DOM event category read from a bundled JSON resource. Every leaf is an
 * EventTreeNodeImpl tagged system, component or dom, the same keys the frame reads from a saved
 * config's event groups.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentEventDescriptor;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.swing.tree.DefaultMutableTreeNode;

public class ComponentEventsRootNode extends DefaultMutableTreeNode {
    
    public ComponentEventsRootNode(Collection<ComponentEventDescriptor> componentEvents, boolean isView) {
    
        // System Events
        DefaultMutableTreeNode systemEventsNode = new DefaultMutableTreeNode("System Events");
        
        // there isn't any custom event or action schema for system events... nulls.
        ComponentEventDescriptor onStartup = new ComponentEventDescriptor("onStartup", null, null,
            "https://links.docs.example/81-system-events");
        systemEventsNode.add(new EventTreeNodeImpl("system", onStartup));
        
        ComponentEventDescriptor onShutdown = new ComponentEventDescriptor("onShutdown", null, null,
            "https://links.docs.example/81-system-events");
        systemEventsNode.add(new EventTreeNodeImpl("system", onShutdown));
        
        add(systemEventsNode);
    
        // Component Events
        if (!componentEvents.isEmpty()) {
            // The group is left out entirely when the component declares no events.
            DefaultMutableTreeNode componentEventsNode = new DefaultMutableTreeNode("Component Events");
        
            for (ComponentEventDescriptor event : componentEvents) {
                componentEventsNode.add(new EventTreeNodeImpl("component", event));
            }
            
            add(componentEventsNode);
        }
    
        if (!isView) {
            // DOM events json is grouped by category, each with a name, documentation url, event names and an
            // event object schema. each category becomes a node with one event node per event.
    
            Reader domEventsFileReader = new InputStreamReader(
                ComponentEventsRootNode.class.getResourceAsStream("/dom_events.json"),
                StandardCharsets.UTF_8
            );
    
            // Parsed with the module's Gson setup, so the JSON fields must line up with those of
            // DomEventsCollection and DomEventCategory.
            DomEventsCollection collection = PerspectiveModule.createPerspectiveCompatibleGson()
                .fromJson(domEventsFileReader, DomEventsCollection.class);
            
            for (DomEventCategory category : collection.categories) {
                add(new DomEventCategoryNode(category));
            }
        }
    }
    
    /**
     * Gson targets whose fields are filled reflectively rather than through constructors.
     */
    public static class DomEventsCollection {
        DomEventCategory[] categories;
    }
    
    public static class DomEventCategory {
        String name;
        String documentationUrl;
        String[] events;
        JsonSchema eventObjectSchema;
    }
    
}
