/*
 * Provides the designer tab for the Bluetooth-scanned event script, plus the node used to create
 * new ones. A Resource is turned into a BluetoothScript (script text and enabled flag) by
 * deserialize and written back by serializeResource. init puts those two values into the inherited
 * script editor and checkbox. getObjectForSave builds a new BluetoothScript from the same widgets,
 * so only what they show is saved.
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
import com.garvozo.perspective.common.config.SystemEventsConfig.BluetoothScript;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class BluetoothScriptTab extends EventScriptTab<BluetoothScript> {

    public BluetoothScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath) {
        // The node below passes the same key, so both show the same label.
        super(workspace, resourcePath, "perspective.Action.Bluetooth.Event");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("bluetooth-scanned");
    }

    @Override
    protected BluetoothScript deserialize(Resource resource) throws Exception {
        return BluetoothScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, BluetoothScript config) throws Exception {
        // Only script text and the enabled flag are passed to serialize, whose result writes them
        // into the builder.
        BluetoothScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected BluetoothScript getObjectForSave() throws Exception {
        // Uses the widgets' current contents, so edits made since init are what gets saved.
        return new BluetoothScript(
            scriptEditor.getUserScript(), enabledCheckbox.isSelected()
        );
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return BluetoothScript.DESCRIPTOR;
    }

    @Override
    protected void init(BluetoothScript config) {
        // Dropping old children keeps a repeated init from adding the editor panel twice.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        // The checkbox, script editor and editorPanel are used after this call, so it must come
        // first.
        initEditorPanel();

        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());

        // Fills the tab with the editor panel.
        add(editorPanel, "push, grow");
    }

    /**
     * A concrete implementation of a simple node used to create new BluetoothScript
     * objects.
     */
    public static class BluetoothScriptNode extends EventScriptNode {

        public BluetoothScriptNode(TabbedResourceWorkspace workspace) {
            // A newly created resource has a single tab character as its script, is enabled, and
            // sits under the type's root path.
            super(
                workspace,
                BluetoothScript.RESOURCE_TYPE.rootPath(),
                VectorIcons.getInteractive("bluetooth-scanned"),
                "perspective.Action.Bluetooth.Event",
                () -> BluetoothScript.serialize("\t", true)
            );
        }
    }
}
