/*
 * Provides the designer tab that edits the NFC scan event script and the tree node that creates
 * one. deserialize turns a stored Resource into an NfcScanScript record, and init loads that
 * record into the inherited checkbox and script editor. getObjectForSave reads the checkbox and
 * editor back into a new record, and serializeResource writes a record into a ResourceBuilder.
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
import com.garvozo.perspective.common.config.SystemEventsConfig;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class NfcScanScriptTab extends EventScriptTab<SystemEventsConfig.NfcScanScript> {
    public NfcScanScriptTab(ResourceWorkspace workspace, ResourcePath resourcePath) {
        // The same key string and the "event-nfc" icon also appear in NfcScanScriptNode, so a
        // change to one should be made in the other too.
        super(workspace, resourcePath, "perspective.Action.NfcNdef.Event");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("event-nfc");
    }

    @Override
    protected SystemEventsConfig.NfcScanScript deserialize(Resource res) throws Exception {
        return SystemEventsConfig.NfcScanScript.ofResource(res);
    }

    @Override
    protected void serializeResource(
        ResourceBuilder builder,
        SystemEventsConfig.NfcScanScript config
    ) throws Exception {
        // serialize returns a consumer that is applied to the builder here, and only the script
        // text and the enabled flag are written.
        SystemEventsConfig.NfcScanScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected SystemEventsConfig.NfcScanScript getObjectForSave() throws Exception {
        // The record is built from the live editor text and checkbox state, so edits not yet saved
        // are what gets saved.
        return new SystemEventsConfig.NfcScanScript(
            scriptEditor.getUserScript(),
            enabledCheckbox.isSelected()
        );
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return SystemEventsConfig.NfcScanScript.DESCRIPTOR;
    }

    @Override
    protected void init(SystemEventsConfig.NfcScanScript config) {
        // Clears the components from any earlier init, so loading again does not stack a second
        // editor panel.
        this.removeAll();
        this.setLayout(new MigLayout("fill, insets 8"));

        initEditorPanel();

        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());
        // "push, grow" lets the editor panel take all the space inside the 8 pixel insets set
        // above.
        this.add(editorPanel, "push, grow");
    }

    public static class NfcScanScriptNode extends EventScriptNode {
        public NfcScanScriptNode(TabbedResourceWorkspace ctx) {
            // The supplier builds a serializer for a script of a single tab character with enabled
            // set to true, and builds a new one on each call.
            super(
                ctx,
                SystemEventsConfig.NfcScanScript.RESOURCE_TYPE.rootPath(),
                VectorIcons.getInteractive("event-nfc"),
                "perspective.Action.NfcNdef.Event",
                () -> SystemEventsConfig.NfcScanScript.serialize("\t", true));
        }
    }

}
