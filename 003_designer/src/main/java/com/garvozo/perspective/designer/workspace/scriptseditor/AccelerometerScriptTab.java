/*
 * Provides the designer editor tab for one accelerometer event script resource, plus a tree node
 * that creates new resources of that kind. deserialize and serializeResource convert between a
 * stored Resource and an AccelerometerScript, which holds only a script string and an enabled
 * flag. init loads such a value into the inherited script editor and enabled checkbox.
 * getObjectForSave reads those same two widgets back into a new value, so anything not shown in
 * them is not carried over on save.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptNode;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.SystemEventsConfig.AccelerometerScript;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class AccelerometerScriptTab extends EventScriptTab<AccelerometerScript> {

    public AccelerometerScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath) {
        // The same text key is passed by the node class below, so the tab and the node share one
        // label.
        super(workspace, resourcePath, "perspective.Action.Accelerometer.Event");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("event-accelerometer");
    }

    @Override
    protected AccelerometerScript deserialize(Resource resource) throws Exception {
        return AccelerometerScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, AccelerometerScript config) throws Exception {
        // serialize takes just the two fields and returns something that is then applied to the
        // builder, so only script text and the enabled flag reach the saved resource.
        AccelerometerScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected AccelerometerScript getObjectForSave() throws Exception {
        // The value is built from the live widget state, so unsaved edits in the editor are what
        // gets saved, not the config originally given to init.
        return new AccelerometerScript(
            scriptEditor.getUserScript(), enabledCheckbox.isSelected()
        );
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return AccelerometerScript.DESCRIPTOR;
    }

    @Override
    protected void init(AccelerometerScript config) {
        // Clearing first lets init run again on the same tab without stacking a second editor
        // panel.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        // This must come before the checkbox, script editor and editorPanel are used below; keep
        // that order when editing this method.
        initEditorPanel();

        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());

        // With the "fill" layout constraint, "push, grow" makes the editor panel take all the
        // space inside the 8-pixel insets.
        add(editorPanel, "push, grow");
    }

    /**
     * A concrete implementation of a simple node used to create new AccelerometerScript
     * objects.
     */
    public static class AccelerometerScriptNode extends EventScriptNode {

        public AccelerometerScriptNode(TabbedResourceWorkspace workspace) {
            // A new resource goes under the resource type's root path with a one-tab-character
            // script and enabled set to true, using the tab's icon and label.
            super(
                workspace,
                AccelerometerScript.RESOURCE_TYPE.rootPath(),
                VectorIcons.getInteractive("event-accelerometer"),
                "perspective.Action.Accelerometer.Event",
                () -> AccelerometerScript.serialize("\t", true)
            );
        }
    }
}
