/*
 * Script editor tab for a session message handler. init rebuilds the panel from a saved
 * MessageHandlerScript, filling the enabled checkbox and the script text. getObjectForSave reads
 * those two widgets back into a new MessageHandlerScript. The function descriptor it supplies
 * comes from SystemEventsConfig.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.scripteditor.workspace.MessageHandlerScriptTab;
import com.garvozo.perspective.common.config.SystemEventsConfig;

import net.miginfocom.swing.MigLayout;

public class SessionMessageHandlerScriptTab extends MessageHandlerScriptTab {

    public SessionMessageHandlerScriptTab(ResourceWorkspace workspace,
                                          ResourcePath resourcePath) {
        super(workspace, resourcePath, "perspective.Action.Message.Event");
    }

    @Override
    protected ScriptConfig.MessageHandlerScript getObjectForSave() {
        // A fresh key is built on each save, and only its enabled flag is set from the panel.
        MessageHandlerKey mk = new MessageHandlerKey();
        mk.setEnabled(enabledCheckbox.isSelected());
        return new ScriptConfig.MessageHandlerScript(mk, scriptEditor.getUserScript());
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return SystemEventsConfig.MESSAGE_HANDLER_DESCRIPTOR;
    }

    @Override
    protected void init(ScriptConfig.MessageHandlerScript config) {
        // Clearing the panel first lets init run again without stacking a second editor panel
        // beside the old one.
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        initEditorPanel();

        enabledCheckbox.setSelected(config.messageHandlerKey()
            .isEnabled());
        scriptEditor.setUserScript(config.script());
        // push, grow lets the editor panel take all the space the fill layout gives it.
        add(editorPanel, "push, grow");
    }
}
