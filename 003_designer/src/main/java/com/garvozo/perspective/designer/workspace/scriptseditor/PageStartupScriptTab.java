/*
 * Provides the designer tab that edits the page startup session event script and the tree node
 * that creates one. deserialize reads an Resource into a PageStartupScript record, and init clears
 * the tab and loads that record into the inherited checkbox and script editor. getObjectForSave
 * reads both back into a new record, and serializeResource applies the record's serializer to a
 * ResourceBuilder.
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
import com.garvozo.perspective.common.config.SystemEventsConfig;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class PageStartupScriptTab extends EventScriptTab<SystemEventsConfig.PageStartupScript> {

    public PageStartupScriptTab(
        TabbedResourceWorkspace tabgen,
        ResourcePath resourcePath) {
        // The same title key and the "scroll-run" icon are repeated in PageStartupScriptNode, so
        // the two should be kept matching.
        super(tabgen, resourcePath, "perspective.SessionEvents.PageStartup");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    protected SystemEventsConfig.PageStartupScript deserialize(Resource res) throws Exception {
        return SystemEventsConfig.PageStartupScript.ofResource(res);
    }

    @Override
    protected void serializeResource(
        ResourceBuilder builder,
        SystemEventsConfig.PageStartupScript config
    ) {
        // Only the script and the enabled flag reach the builder, through the consumer that
        // serialize returns.
        SystemEventsConfig.PageStartupScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected SystemEventsConfig.PageStartupScript getObjectForSave() {
        // The record is built from the current editor text and checkbox, not from the last loaded
        // config.
        return new SystemEventsConfig.PageStartupScript(
            scriptEditor.getUserScript(),
            enabledCheckbox.isSelected()
        );
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return SystemEventsConfig.PageStartupScript.DESCRIPTOR;
    }

    @Override
    protected void init(SystemEventsConfig.PageStartupScript config) {
        // Removing all components first keeps a second init from adding the editor panel twice.
        this.removeAll();
        this.setLayout(new MigLayout("fill, insets 8"));

        initEditorPanel();

        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());
        this.add(editorPanel, "push, grow");
    }

    public static class PageStartupScriptNode extends EventScriptNode {
        public PageStartupScriptNode(TabbedResourceWorkspace ctx) {
            // Each call of the supplier builds a serializer for a one-tab script with enabled set
            // to true.
            super(
                ctx,
                SystemEventsConfig.PageStartupScript.RESOURCE_TYPE.rootPath(),
                VectorIcons.getInteractive("scroll-run"),
                "perspective.SessionEvents.PageStartup",
                () -> SystemEventsConfig.PageStartupScript
                    .serialize("\t", true));
        }
    }
}
