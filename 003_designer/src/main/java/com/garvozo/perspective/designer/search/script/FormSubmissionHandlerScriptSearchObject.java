/*
 * Lets the designer's script search read and rewrite the script of one form submission handler
 * resource. The resource is parsed once into a record pairing the handler with its script, and
 * getText returns the script. setText rebuilds the record with the same handler and the new text,
 * then saves. serializeResource writes handler and script back through a builder. Unlike the
 * system event scripts above, this record has no enabled flag.
 */
package com.garvozo.perspective.designer.search.script;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.search.AbstractScriptSearchObject;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.PerspectiveGatewayEventsConfig;

import javax.swing.Icon;

public class FormSubmissionHandlerScriptSearchObject extends AbstractScriptSearchObject {
    private PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript formSubmissionScript;

    public FormSubmissionHandlerScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        formSubmissionScript = PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("form-submission");
    }

    /**
     * The owner label carries the resource name, so a resource named orders gives "(P) Form
     * Submission Handlers[orders]".
     */
    @Override
    public String getOwnerName() {
        return String.format("(P) Form Submission Handlers[%s]", resource.getResourceName());
    }

    @Override
    public String getText() {
        return formSubmissionScript.script();
    }

    /**
     * The record takes the handler first and the script second; swapping them would store the text
     * as the handler.
     */
    @Override
    public void setText(String value) throws IllegalArgumentException {
        formSubmissionScript = new PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript(formSubmissionScript.formSubmissionHandler(), value);
        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        PerspectiveGatewayEventsConfig.FormSubmissionHandlerScript.serialize(formSubmissionScript.formSubmissionHandler(), formSubmissionScript.script()).accept(builder);
    }

}
