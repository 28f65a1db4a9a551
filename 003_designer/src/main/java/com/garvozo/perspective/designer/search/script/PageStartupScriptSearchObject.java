/*
 * Adapts one resource's page startup event script for the designer's script search. A record of
 * script and enabled flag is parsed from the resource at construction and held in a field that
 * every later read and write uses. setText creates a record from the new text and the existing
 * flag, stores it, then calls saveResource. serializeResource hands the stored script and flag to
 * the serializer and applies the result to the builder.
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

public class PageStartupScriptSearchObject extends AbstractScriptSearchObject {
    private SystemEventsConfig.PageStartupScript pageStartupScript;

    /**
     * The resource is parsed only here; this object never re-reads it afterwards.
     */
    public PageStartupScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        pageStartupScript = SystemEventsConfig.PageStartupScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    public String getOwnerName() {
        return "Page Startup";
    }

    @Override
    public String getText() {
        return pageStartupScript.script();
    }

    /**
     * Assigning the field first means serializeResource sees the new text.
     */
    @Override
    public void setText(String value) throws IllegalArgumentException {
        pageStartupScript = new SystemEventsConfig.PageStartupScript(value, pageStartupScript.enabled());
        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        SystemEventsConfig.PageStartupScript.serialize(pageStartupScript.script(), pageStartupScript.enabled()).accept(builder);
    }

}
