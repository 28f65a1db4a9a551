/*
 * Exposes one resource's Bluetooth event script to the designer's script search. Construction
 * parses the resource into a script record, and after that the record in the field is the only
 * source for the text search sees and for what gets serialized. setText keeps the enabled flag,
 * substitutes the new script and calls saveResource. serializeResource passes script, then
 * enabled, to the serializer and applies it to the builder.
 */
package com.garvozo.perspective.designer.search.script;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.search.AbstractScriptSearchObject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.SystemEventsConfig;

import javax.swing.Icon;

public class BluetoothScriptSearchObject extends AbstractScriptSearchObject {
    /**
     * Parsed from the resource once; this object does not re-read it later.
     */
    private SystemEventsConfig.BluetoothScript bluetoothScript;

    public BluetoothScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        bluetoothScript = SystemEventsConfig.BluetoothScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("bluetooth-scanned");
    }

    @Override
    public String getOwnerName() {
        return "Bluetooth";
    }

    @Override
    public String getText() {
        return bluetoothScript.script();
    }

    /**
     * The field is reassigned before saveResource, so serializeResource from here on reads the new
     * text.
     */
    @Override
    public void setText(String value) throws IllegalArgumentException {
        bluetoothScript = new SystemEventsConfig.BluetoothScript(value, bluetoothScript.enabled());
        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        SystemEventsConfig.BluetoothScript.serialize(bluetoothScript.script(), bluetoothScript.enabled()).accept(builder);
    }

}
