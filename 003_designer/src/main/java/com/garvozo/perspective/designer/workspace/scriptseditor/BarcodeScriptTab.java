/*
 * Provides the designer tab for editing the barcode-scanned event script, plus a node that creates
 * new ones. deserialize and serializeResource convert between a Resource and a BarcodeScript,
 * whose only fields are script and enabled. init shows a loaded value in the inherited script
 * editor and enabled checkbox. getObjectForSave reads those widgets back into a new value for
 * saving.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptNode;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.SystemEventsConfig.BarcodeScript;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class BarcodeScriptTab extends EventScriptTab<BarcodeScript> {

    public BarcodeScriptTab(TabbedResourceWorkspace workspace, ResourcePath path) {
        // The node below passes this same key, so the tab and the node show matching text.
        super(workspace, path, "perspective.Action.Barcode.Event");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("barcode-scanned");
    }

    @Override
    protected BarcodeScript deserialize(Resource resource) throws Exception {
        return BarcodeScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, BarcodeScript config) {
        // serialize receives only the script text and enabled flag; its result is applied to the
        // builder to write them.
        BarcodeScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected BarcodeScript getObjectForSave() throws Exception {
        // Built from current widget state, so pending edits are saved rather than the value init
        // received.
        return new BarcodeScript(
            scriptEditor.getUserScript(), enabledCheckbox.isSelected()
        );
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return BarcodeScript.DESCRIPTOR;
    }

    @Override
    protected void init(BarcodeScript config) {
        // Clears a previous layout so init can be called again without duplicating the panel.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        // It must run before the widgets and editorPanel are used below.
        initEditorPanel();

        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());

        // "push, grow" lets the panel fill the whole tab.
        add(editorPanel, "push, grow");
    }

    /**
     * A concrete implementation of a simple node used to create new BarcodeScript
     * objects.
     */
    public static class BarcodeScriptNode extends EventScriptNode {

        public BarcodeScriptNode(TabbedResourceWorkspace workspace) {
            // New resources go under the root path with a one-tab script and enabled set to true.
            super(
                workspace,
                BarcodeScript.RESOURCE_TYPE.rootPath(),
                VectorIcons.getInteractive("barcode-scanned"),
                "perspective.Action.Barcode.Event",
                () -> BarcodeScript.serialize("\t", true)
            );
        }
    }
}
