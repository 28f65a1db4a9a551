/*
 * Takes a one-time snapshot of a ComponentModel's name, address path and its counts of bindings,
 * children, property trees, actions and change scripts, using "Unidentified" or 0 where a value is
 * absent.
 */
package com.garvozo.perspective.gateway.model;

public class ComponentModelInfo {
    String name;
    String addressPath;
    int bindings;
    int children;
    int properties;
    int actions;
    int propertyChangeScripts;

    public ComponentModelInfo(ComponentModel componentModel) {
       // Uses "Unidentified" when meta is null or has no "name" key; getAsString is applied to the
       // stored element.
       this.name = componentModel.config.meta != null && componentModel.config.meta.has("name")  ? componentModel.config.meta.get("name").getAsString() : "Unidentified";
        this.addressPath = componentModel.addressPathString != null ? componentModel.addressPathString : "Unidentified" ;
        this.bindings = componentModel.bindings != null ? componentModel.bindings.size() : 0;
        this.children = componentModel.children() != null ? componentModel.children().size() : 0;
        // Counts property trees, not individual properties; initProperties creates four.
        this.properties = componentModel.properties != null ? componentModel.properties.size() : 0;
        this.actions = componentModel.actions.actions != null ? componentModel.actions.actions.size() : 0;
        this.propertyChangeScripts = componentModel.changeScripts != null ? componentModel.changeScripts.size() : 0;
    }
}
