/*
 * Provides the designer tab for a form submission gateway event script. deserialize turns a
 * resource into a FormSubmissionHandlerScript, and init copies its enabled flag and script into
 * the inherited checkbox and script editor. On save, getObjectForSave builds a new config from
 * those two widgets, and serializeResource writes it back into a resource builder. The constructor
 * passes a fixed string key to EventScriptTab, and getFunctionDescriptor hands it the descriptor
 * for this event's script function.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.FormSubmissionHandler;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class FormSubmissionScriptTab extends EventScriptTab<PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript> {

    public FormSubmissionScriptTab(TabbedResourceWorkspace workspace, ResourcePath path) {
        super(workspace, path, "perspective.GatewayEvents.FormSubmission");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("form-submission");
    }

    @Override
    protected PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript deserialize(Resource resource) throws Exception {
        return PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript config) {
        // serialize returns a consumer for the handler and script, and applying it to the builder
        // fills in the resource being saved.
        PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.serialize(config.formSubmissionHandler(), config.script()).accept(builder);
    }

    @Override
    protected PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript getObjectForSave() {
        // A fresh handler is built on each save, so the checkbox's enabled flag is the only
        // handler field taken from the editor state.
        FormSubmissionHandler handler = new FormSubmissionHandler();
        handler.setEnabled(enabledCheckbox.isSelected());
        return new PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript(handler, scriptEditor.getUserScript());
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.DESCRIPTOR;
    }

    @Override
    protected void init(PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript config) {
        // removeAll clears the components of any earlier init, so editorPanel is not added a
        // second time.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        // This runs before the checkbox, scriptEditor and editorPanel are used below.
        initEditorPanel();

        // The loaded values go into the same widgets that getObjectForSave reads, so an unedited
        // tab saves what it loaded.
        enabledCheckbox.setSelected(config.formSubmissionHandler().getEnabled());
        scriptEditor.setUserScript(config.script());


        add(editorPanel, "push, grow");
    }

}
