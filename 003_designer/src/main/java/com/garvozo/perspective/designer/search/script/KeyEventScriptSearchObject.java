/*
 * Presents the script of one keystroke event resource to the designer's script search. At
 * construction the resource is parsed into a record of the key event and its script, which is kept
 * in a field. getText reads the script from that record, and setText replaces the record with the
 * same key event and the new text before saving. serializeResource writes the key event, then the
 * script, into a builder.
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

public class KeyEventScriptSearchObject extends AbstractScriptSearchObject {
    private SystemEventsConfig.KeyEventScript keyEventScript;

    public KeyEventScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        keyEventScript = SystemEventsConfig.KeyEventScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("keyboard-key");
    }

    /**
     * The owner label embeds the resource name, so a resource named save appears as "(P) Keystroke
     * Scripts[save]".
     */
    @Override
    public String getOwnerName() {
        return String.format("(P) Keystroke Scripts[%s]", resource.getResourceName());
    }

    @Override
    public String getText() {
        return keyEventScript.script();
    }

    /**
     * The key event is carried over unchanged; only the script is replaced.
     */
    @Override
    public void setText(String value) throws IllegalArgumentException {
        keyEventScript = new SystemEventsConfig.KeyEventScript(keyEventScript.keyEvent(), value);
        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        SystemEventsConfig.KeyEventScript.serialize(keyEventScript.keyEvent(), keyEventScript.script()).accept(builder);
    }

}
