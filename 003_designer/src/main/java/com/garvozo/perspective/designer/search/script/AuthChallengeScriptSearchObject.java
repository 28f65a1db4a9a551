/*
 * Makes one resource's authentication challenge event script searchable and editable from the
 * designer's script search. A script record is parsed from the resource when the object is built
 * and kept in a single field. getText reads that field, and setText swaps it out before calling
 * saveResource. serializeResource rebuilds the stored form from that same field's script and
 * enabled flag, passing the builder to the serializer's consumer.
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

public class AuthChallengeScriptSearchObject extends AbstractScriptSearchObject {
    /**
     * Current script and enabled flag; starts as the parsed resource content.
     */
    private SystemEventsConfig.AuthChallengeScript authChallengeScript;

    public AuthChallengeScriptSearchObject(ResourceWorkspace workspace, DesignerContext context, Resource resource) {
        super(workspace, context, resource);
        authChallengeScript = SystemEventsConfig.AuthChallengeScript.ofResource(resource);
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    public String getOwnerName() {
        return "Auth Challenge";
    }

    @Override
    public String getText() {
        return authChallengeScript.script();
    }

    /**
     * Edits touch only the script; enabled is copied from the previous record, so a replace cannot
     * toggle it.
     */
    @Override
    public void setText(String value) throws IllegalArgumentException {
        authChallengeScript = new SystemEventsConfig.AuthChallengeScript(value, authChallengeScript.enabled());
        saveResource();
    }

    @Override
    protected void openEditor() {
        ((TabbedResourceWorkspace) workspace).open(resource.getResourcePath());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder) {
        SystemEventsConfig.AuthChallengeScript.serialize(authChallengeScript.script(), authChallengeScript.enabled()).accept(builder);
    }

}
