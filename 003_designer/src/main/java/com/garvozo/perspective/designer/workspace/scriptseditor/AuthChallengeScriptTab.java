/*
 * Provides the designer editor tab for one session event script that runs when an auth challenge
 * completes, plus a node that creates such scripts. The stored Resource and an
 * AuthChallengeScript, which holds a script string and an enabled flag, are converted to each
 * other by deserialize and serializeResource. init copies a loaded value into the inherited script
 * editor and checkbox. getObjectForSave builds a fresh value from those widgets, so the widgets
 * are the only source of what is saved.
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
import com.garvozo.perspective.common.config.SystemEventsConfig.AuthChallengeScript;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

public class AuthChallengeScriptTab extends EventScriptTab<AuthChallengeScript> {

    public AuthChallengeScriptTab(TabbedResourceWorkspace workspace, ResourcePath path) {
        // The node below uses this same key for its label.
        super(workspace, path, "perspective.SessionEvents.AuthChallengeCompleted");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("scroll-run");
    }

    @Override
    protected AuthChallengeScript deserialize(Resource resource) throws Exception {
        return AuthChallengeScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, AuthChallengeScript config) {
        // Only the script text and the enabled flag are written; serialize's result is applied to
        // the builder.
        AuthChallengeScript.serialize(config.script(), config.enabled()).accept(builder);
    }

    @Override
    protected AuthChallengeScript getObjectForSave() {
        // Reads whatever is currently in the editor and checkbox, including edits not yet saved.
        return new AuthChallengeScript(
            scriptEditor.getUserScript(), enabledCheckbox.isSelected()
        );
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return AuthChallengeScript.DESCRIPTOR;
    }

    @Override
    protected void init(AuthChallengeScript config) {
        // Removing earlier children keeps a repeated init from adding a second editor panel.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        // The editor and checkbox are used right after this call, so it has to run first.
        initEditorPanel();

        enabledCheckbox.setSelected(config.enabled());
        scriptEditor.setUserScript(config.script());

        // Grows the editor panel to fill the tab.
        add(editorPanel, "push, grow");
    }

    /**
     * A concrete implementation of a simple node used to create new AuthChallengeScript
     * objects.
     */
    public static class AuthChallengeScriptNode extends EventScriptNode {

        public AuthChallengeScriptNode(TabbedResourceWorkspace workspace) {
            // A new script starts with a body of one tab character and enabled set to true, placed
            // under the resource type's root path.
            super(
                workspace,
                AuthChallengeScript.RESOURCE_TYPE.rootPath(),
                VectorIcons.getInteractive("scroll-run"),
                "perspective.SessionEvents.AuthChallengeCompleted",
                () -> AuthChallengeScript.serialize("\t", true)
            );
        }
    }
}
