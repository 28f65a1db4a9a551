/*
 * Provides the designer tab for a session key event script. init lays out a split pane with a key
 * event settings panel on the left and the script editor on the right, and fills both from a
 * KeyEventScript that deserialize built from a resource. On save, getObjectForSave combines the
 * panel's key event, the enabled checkbox and the editor's script into a new KeyEventScript, which
 * serializeResource writes to the resource builder. The settings panel is created only in init, so
 * saving depends on init having run first.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptTab;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.SystemEventsConfig.KeyEventScript;
import com.garvozo.perspective.designer.sessionevents.KeyEventHandlerConfigPanel;

import javax.swing.Icon;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class KeyEventScriptTab extends EventScriptTab<KeyEventScript> {

    /**
     * This panel is recreated on every init and stays null until the first init runs, yet
     * getObjectForSave reads the key event from it.
     */
    private KeyEventHandlerConfigPanel keyEventConfigPanel;
    JSplitPane split;

    public KeyEventScriptTab(TabbedResourceWorkspace workspace, ResourcePath path) {
        super(workspace, path, "perspective.SessionEvents.KeyEvents");
    }

    public Icon getTabIcon() {
        return VectorIcons.getInteractive("keyboard-key");
    }

    @Override
    protected KeyEventScript deserialize(Resource resource) throws Exception {
        return KeyEventScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, KeyEventScript config) {
        KeyEventScript.serialize(config.keyEvent(), config.script()).accept(builder);
    }

    @Override
    protected KeyEventScript getObjectForSave() {
        KeyEvent keyEvent = keyEventConfigPanel.getKeyEvent();
        // Whatever enabled value the panel's key event held is overwritten with the checkbox
        // state.
        keyEvent.setEnabled(enabledCheckbox.isSelected());

        return new KeyEventScript(keyEvent, scriptEditor.getUserScript());
    }

    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return KeyEventScript.DESCRIPTOR;
    }

    @Override
    protected void init(KeyEventScript config) {
        removeAll();
        setLayout(new MigLayout("fill, insets 8"));

        initEditorPanel();

        split = new JSplitPane();
        split.setOneTouchExpandable(true);
        // The divider starts 400 pixels from the left edge, and the one-touch arrows let the user
        // collapse either side.
        split.setDividerLocation(400);

        keyEventConfigPanel = new KeyEventHandlerConfigPanel(config.keyEvent());
        split.setLeftComponent(keyEventConfigPanel);

        // enable or disable the key event config display with the checkbox
        enabledCheckbox.setSelected(config.keyEvent().getEnabled());
        // This listener is registered after setSelected and reacts only to later actions, so
        // loading a config does not call enableDisplay or disableDisplay.
        enabledCheckbox.addActionListener(e -> {
            if (enabledCheckbox.isSelected()) {
                keyEventConfigPanel.enableDisplay();
            } else {
                keyEventConfigPanel.disableDisplay();
            }
        });

        scriptEditor.setUserScript(config.script());
        // The split pane, not editorPanel, is what gets added to the tab, with the script editor
        // on its right.
        split.setRightComponent(editorPanel);

        add(split, "push, grow");
    }
}
