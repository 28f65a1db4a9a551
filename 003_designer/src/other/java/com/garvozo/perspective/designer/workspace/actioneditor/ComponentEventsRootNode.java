/*
 * Builds the hidden root of the event tree: a System Events category with two fixed events, a
 * Component Events category when the component declares any events, and, unless the target is a
 * view, one category per entry read from the bundled dom_events.json resource. Leaves carry the
 * group name ("system" or "component") that the editor frame and MutableEventConfig use as the
 * first part of their keys.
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
        DefaultMutableTreeNode systemEventsNode = new DefaultMutableTreeNode("System Events");
        systemEventsNode.add(new EventTreeNodeImpl(
            "system",
            new ComponentEventDescriptor("onStartup", null, null, "https://docs.example/83-system-events")));
        systemEventsNode.add(new EventTreeNodeImpl(
            "system",
            new ComponentEventDescriptor("onShutdown", null, null, "https://docs.example/83-system-events")));
        add(systemEventsNode);

        // Left out when empty so the tree shows no empty category.
        if (!componentEvents.isEmpty()) {
            DefaultMutableTreeNode componentEventsNode = new DefaultMutableTreeNode(
                "Component Events");
            for (ComponentEventDescriptor event : componentEvents) {
                componentEventsNode.add(new EventTreeNodeImpl("component", event));
            }
            add(componentEventsNode);
        }

        // views are abstract (i.e. no DOM)
        if (!isView) {
            // The resource is parsed with the module's Gson setup into DomEventsCollection, and
            // each parsed category becomes its own top-level subtree node.
            Reader domEventsFileReader = new InputStreamReader(ComponentEventsRootNode.class.getResourceAsStream("/dom_events.json"), StandardCharsets.UTF_8);
            DomEventsCollection collection = PerspectiveModule
                .createPerspectiveCompatibleGson()
                .fromJson(domEventsFileReader, DomEventsCollection.class);
            for (DomEventCategory category : collection.categories) {
                add(new DomEventCategoryNode(category));
            }
        }
    }

    // Read from /dom_events.json.
    public static class DomEventsCollection {
        DomEventCategory[] categories;
    }

    /**
     * One category of DOM events: its name, a documentation URL, the event names and the schema of
     * the event object; consumed by DomEventCategoryNode.
     */
    public static class DomEventCategory {

        String name;
        String documentationUrl;
        String[] events;
        JsonSchema eventObjectSchema;
    }
}
