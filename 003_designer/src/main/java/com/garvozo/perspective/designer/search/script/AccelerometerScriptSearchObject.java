/*
 * Bridges one resource's accelerometer event script into the designer's script search. The
 * constructor parses the resource once into a script record held in a field. getText reads that
 * field, and setText replaces it and then calls saveResource. serializeResource writes the field's
 * script and enabled flag back into a builder, so serialization reflects the latest setText.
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

public class AccelerometerScriptSearchObject extends AbstractScriptSearchObject {
    /**
     * Parsed script plus enabled flag; setText replaces the whole record rather than editing it.
     */
    private SystemEventsConfig.AccelerometerScript accelerometerScript;

    public AccelerometerScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        accelerometerScript = SystemEventsConfig.AccelerometerScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("event-accelerometer");
    }

    @Override
    public String getOwnerName() {
        return "Accelerometer";
    }

    @Override
    public String getText() {
        return accelerometerScript.script();
    }

    /**
     * Only the script text changes; the enabled flag is carried over from the current record
     * before saving.
     */
    @Override
    public void setText(String value) throws IllegalArgumentException {
        accelerometerScript = new SystemEventsConfig.AccelerometerScript(value, accelerometerScript.enabled());
        saveResource();
    }

    /**
     * Requires the workspace to be a TabbedResourceWorkspace, or the cast throws
     * ClassCastException.
     */
    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        SystemEventsConfig.AccelerometerScript.serialize(accelerometerScript.script(), accelerometerScript.enabled()).accept(builder);
    }

}
