/*
 * Base panel for one event script: it puts a function editor in its center and leaves subclasses
 * to give the function signature and to map the script text to and from a script config. init
 * loads the signature and the stored text into the editor, and doSave passes whatever text the
 * editor holds at that moment to saveScript.
 */
package com.garvozo.perspective.designer.sessionevents;

import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor;

import java.awt.BorderLayout;
import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.border.EmptyBorder;

abstract class AbstractExtensionFunctionEditor extends GlobalScriptEditor.ScriptConfigPanel {

    private final String titleKey;
    private final Icon icon;

    private final ExtensionFunctionPanel editor;

    AbstractExtensionFunctionEditor(String titleKey, Icon icon) {
        super(new BorderLayout());
        this.titleKey = titleKey;
        this.icon = icon;

        editor = new ExtensionFunctionPanel();
        // Leaves 16 pixels of empty space above the editor and none on the other sides.
        editor.setBorder(new EmptyBorder(16, 0, 0, 0));
        add(editor, BorderLayout.CENTER);
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Icon getIcon() {
        return icon;
    }

    @Override
    public boolean init(ScriptConfig config) {
        // The descriptor is rebuilt on each init, so any work a subclass does in buildDescriptor,
        // such as reading a resource, repeats every time a config loads.
        editor.setDescriptor(buildDescriptor());
        editor.setUserScript(getScript(config));
        return true;
    }

    protected abstract ExtensionFunctionDescriptor buildDescriptor();

    protected abstract String getScript(ScriptConfig config);

    @Override
    public void doSave(ScriptConfig config) throws PropertyVetoException {
        saveScript(config, editor.getUserScript());
    }

    protected abstract void saveScript(ScriptConfig config, String script);

    @Override
    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        // The hints go to the inner script text editor, not to the surrounding panel.
        editor.getEditor().setScriptHintMap(hints);
    }
}
