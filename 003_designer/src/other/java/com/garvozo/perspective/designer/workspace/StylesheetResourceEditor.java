/*
 * Edits a stylesheet resource as plain CSS text. deserialize reads the "stylesheet.css" data, and
 * init shows it in a syntax-highlighted, foldable text area. getObjectForSave reads the text back,
 * and serializeResource writes it under the same data key, so the text survives a save and reload.
 * A listener registered in the constructor clears the property editor's scopes while a stylesheet
 * is selected and turns view previewing off when the user moves from a stylesheet to a view.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.designer.gui.tools.DisplayTrackingSyntaxTextArea;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.StylesheetConfig;

import javax.swing.Icon;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;

public class StylesheetResourceEditor extends ResourceEditor<StylesheetConfig> {


    /**
     * Created in init; getObjectForSave reads it, so init must run before a save.
     */
    private RSyntaxTextArea field;

    public StylesheetResourceEditor(ViewWorkspace workspace) {
        super(workspace, StylesheetConfig.RESOURCE_TYPE.rootPath());
        workspace.addTabbedWorkspaceListener(new StylesheetWorkspaceListener());
    }

    @Override
    protected StylesheetConfig deserialize(Resource resource) throws Exception {
        // Missing data, or data with no bytes, yields a placeholder CSS comment, so a new
        // stylesheet opens with a hint instead of an empty editor.
        return new StylesheetConfig(
            resource.getData("stylesheet.css").filter(ImmutableBytes::hasBytes)
                .map(ImmutableBytes::getBytesAsString)
                .orElse("/* Direct stylesheet authoring is an advanced feature. Knowledge of CSS required.*/\n\n")
        );
    }

    public Icon getTabIcon() {
        return InteractiveSvgIcon.createIcon("/images/svgicons/stylesheet.svg");
    }

    protected boolean isOptimizeCommits() {
        return true;
    }

    @Override
    protected void init(StylesheetConfig stylesheet) {

        field = new DisplayTrackingSyntaxTextArea();
        field.setSyntaxEditingStyle("text/css");
        field.setCodeFoldingEnabled(true);

        RTextScrollPane scrollPane = new RTextScrollPane(field);

        // Text is set only after the text area is wrapped in the scroll pane.
        field.setText(stylesheet.getStylesheet());

        // Clears any existing children before adding the new scroll pane; revalidate and repaint
        // make Swing redo the layout and redraw.
        removeAll();
        setLayout(new MigLayout("ins 0"));
        add(scrollPane, "push, grow");
        revalidate();
        repaint();
    }

    @Override
    protected StylesheetConfig getObjectForSave() throws Exception {
        return new StylesheetConfig(field.getText());
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, StylesheetConfig stylesheet) throws Exception {
        // Uses the same "stylesheet.css" key that deserialize reads, so the round trip returns the
        // same text.
        builder.putData("stylesheet.css", stylesheet.getStylesheet());
    }

    // true while a stylesheet editor is the selected editor
    boolean editorWasSelected = false;

    /**
     * Clears the applicable property scopes when a stylesheet is selected, and turns
     * previewing off when switching from a stylesheet to a view editor.
     */
    private class StylesheetWorkspaceListener implements TabbedWorkspaceListener {

        /**
         * Selecting a stylesheet sets the scopes to EMPTY and sets the flag. The next
         * non-stylesheet selection clears the flag, and previewing is turned off only if that
         * editor is a view editor. For example, stylesheet then view turns previewing off, while
         * view then view changes nothing.
         */
        @Override
        public void editorSelected(ResourceEditor editor) {
            if (editor instanceof StylesheetResourceEditor) {
                ((ViewWorkspace) workspace).getPropertyEditor()
                    .setApplicableScopes(PropertyType.EMPTY);
                editorWasSelected = true;
            } else if (editorWasSelected) {
                if (editor instanceof ViewResourceEditor) {
                    ((ViewResourceEditor) editor).getWorkspace().setPreviewing(false);
                }
                editorWasSelected = false;

            }
        }
    }

}
