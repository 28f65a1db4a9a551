/*
 * Property browser for script editors that writes a Python expression reaching the picked
 * property, relative to the component the script belongs to. Either kind of editor is wrapped as a
 * TextlikeComponent, and the tree is pre-expanded to that component after construction.
 * onPropertySelected makes the chosen path relative, picks how to reach the target component from
 * self, then appends the property type and the property path.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.designer.gui.tools.PythonTextArea;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.model.ComponentPath;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.jidesoft.editor.CodeEditor;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.List;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

public class BrowsePropertiesForScriptButton extends BrowsePropertiesButton {

    private final ComponentPath componentPath;
    private final TextlikeComponent codeEditor;

    public BrowsePropertiesForScriptButton(DesignAdapter adapter, ComponentPath componentPath,
                                           CodeEditor editor) {
        super(adapter);
        this.componentPath = componentPath;
        this.codeEditor = TextlikeComponent.of(editor);
        // Queued so expandTree runs only after construction has completed.
        EventQueue.invokeLater(() -> expandTree(componentPath));
    }

    public BrowsePropertiesForScriptButton(DesignAdapter adapter, ComponentPath componentPath,
                                           PythonTextArea editor) {
        super(adapter);
        this.componentPath = componentPath;
        this.codeEditor = TextlikeComponent.of(editor);
        EventQueue.invokeLater(() -> expandTree(componentPath));
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onPropertySelected(PropertyPath path) {
        Component actualEditor = codeEditor.getInternalComponent();
        if (actualEditor instanceof CodeEditor) {
            CodeEditor castEditor = (CodeEditor) actualEditor;
            // A caret at the very start of the document is moved to the end before the new text is
            // set.
            if (castEditor.getCaretPosition() == 0) {
                castEditor.setCaretPosition(castEditor.getDocument().getLength());
            }
        } else {
            // Any editor other than a CodeEditor is taken to be a PythonTextArea, since those are
            // the only two kinds the constructors accept.
            RSyntaxTextArea castEditor = ((PythonTextArea) actualEditor).getTextArea();
            if (castEditor.getCaretPosition() == 0) {
                castEditor.setCaretPosition(castEditor.getDocument().getLength());
            }
        }

        // Made relative to the scripted component, so the branches below test where the target
        // sits as seen from that component.
        PropertyPath relativePath = path.makeRelative(componentPath);
        ComponentPath target = relativePath.getComponentPath();
        List<String> parts = target.getParts();

        String pythonToGetComponent;

        if (target.isThis()) {
            pythonToGetComponent = "self";

        } else if (target.isParent()) {
            pythonToGetComponent = "self.parent";

        } else if (target.isView()) {
            // When the script belongs to the view itself, self already is the view. The page and
            // session branches below follow the same rule.
            if (componentPath.isView()) {
                pythonToGetComponent = "self";
            } else {
                pythonToGetComponent = "self.view";
            }
        } else if (target.isPage()) {
            if (componentPath.isPage()) {
                pythonToGetComponent = "self";
            } else {
                pythonToGetComponent = "self.page";
            }
        } else if (target.isSession()) {
            if (componentPath.isSession()) {
                pythonToGetComponent = "self";
            } else {
                pythonToGetComponent = "self.session";
            }

        } else if (parts.size() == 2 && "..".equals(parts.get(0))) {
            // A path of exactly two parts starting with ".." names a sibling: for example, ["..",
            // "Label"] gives self.getSibling("Label").
            pythonToGetComponent = String.format("self.getSibling(\"%s\")", target.getLastPart());

        } else if (target.isRelative()) {
            assert parts.get(0).startsWith(".");

            StringBuilder builder = new StringBuilder("self");
            // The number of dots minus one is how many levels to climb. For example, ["...",
            // "Panel", "Btn"] gives self.parent.parent.getChild("Panel").getChild("Btn"). Math.max
            // keeps the repeat count from going negative.
            int levelsUp = parts.get(0).length() - 1;

            //For every . beyond the first we go UP to the parent
            builder.append(".parent".repeat(Math.max(0, levelsUp)));

            for (int i = 1; i < parts.size(); i++) {
                builder.append(String.format(".getChild(\"%s\")", parts.get(i)));
            }

            pythonToGetComponent = builder.toString();

        } else {
            // An absolute path walks down from the view root. For example, ["Root", "Btn"] from a
            // component that is not the view gives self.view.getChild("Root").getChild("Btn").
            StringBuilder builder = new StringBuilder();
            if (componentPath.isView()) {
                builder.append("self");
            } else {
                builder.append("self.view");
            }

            for (String part : parts) {
                builder.append(String.format(".getChild(\"%s\")", part));
            }

            pythonToGetComponent = builder.toString();
        }

        String propertyPath = relativePath.getPropertyPath().toString();

        // Index-style paths attach directly: type props with path [0] gives self.props[0], while
        // path text gives self.props.text.
        String separator = propertyPath.startsWith("[") ? "" : ".";

        codeEditor.setText(pythonToGetComponent + "." + relativePath.getPropertyType() + separator + propertyPath);
        // onPropertySelected runs before the popup is hidden, so focus is requested afterwards
        // through the event queue.
        EventQueue.invokeLater(codeEditor::requestFocus);
    }

}
