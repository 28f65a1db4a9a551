/*
 * Edits a project's CSS stylesheet resource in a designer tab through a syntax-highlighted text
 * area. The resource's "stylesheet.css" bytes are decoded as UTF-8 into a StylesheetConfig and
 * shown by init. On save, the text area's contents are wrapped again and written back as UTF-8
 * bytes under the same key. A listener registered in the constructor reacts to tab selection to
 * adjust the property editor and view previewing.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedWorkspaceListener;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.StylesheetConfig;

import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.miginfocom.swing.MigLayout;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;

public class StylesheetResourceEditor extends ResourceEditor<StylesheetConfig> {

    /**
     * Created in init and read by getObjectForSave, so init must run before any save.
     */
    private RSyntaxTextArea field;


    public StylesheetResourceEditor(ViewWorkspace workspace) {
        super(workspace, StylesheetConfig.RESOURCE_TYPE.rootPath());

        workspace.addTabbedWorkspaceListener(new StylesheetWorkspaceListener());
    }

    @Override
    protected StylesheetConfig deserialize(ProjectResource resource) throws Exception {
        // A resource with no "stylesheet.css" data gets a default CSS comment, so a new stylesheet
        // opens with a note instead of blank text.
        return new StylesheetConfig(Optional.ofNullable(resource.getData("stylesheet.css"))
            .map(b -> new String(b, StandardCharsets.UTF_8))
            .orElse("/* Direct stylesheet authoring is an advanced feature. Knowledge of CSS required.*/\n\n")
        );
    }

    @Override
    protected boolean isOptimizeCommits() {
        return true;
    }

    @Override
    protected void init(StylesheetConfig stylesheet) {
        field = new RSyntaxTextArea();
        field.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_CSS);
        field.setCodeFoldingEnabled(true);
        RTextScrollPane scrollPane = new RTextScrollPane(field);

        field.setText(stylesheet.getStylesheet());

        // Clearing earlier children keeps repeated init calls from stacking scroll panes.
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
    protected void serializeResource(ProjectResourceBuilder builder, StylesheetConfig stylesheet) throws Exception {
        // Uses the same key and charset as deserialize, so saved text reloads unchanged.
        builder.putData("stylesheet.css", stylesheet.getStylesheet().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Set by the listener while this editor type is selected, so leaving it is handled once per
     * switch.
     */
    boolean editorWasSelected = false;

    private class StylesheetWorkspaceListener implements TabbedWorkspaceListener {

        @Override
        public void editorSelected(ResourceEditor editor) {
            // If the Stylesheet editor is selected, ensure that applicable "types" in the property editor are set to EMPTY.
            // When switching from the stylesheet editor to a view editor, turn off previewing in its workspace.
            if (editor instanceof StylesheetResourceEditor) {
                ((ViewWorkspace) workspace).getPropertyEditor().setApplicableScopes(PropertyType.EMPTY);
                editorWasSelected = true;
            } else if (editorWasSelected) {
                // Only view editors have previewing turned off, but the flag resets for any other
                // editor.
                if (editor instanceof ViewResourceEditor) {
                    ((ViewResourceEditor) editor).getWorkspace().setPreviewing(false);
                }
                editorWasSelected = false;
            }
        }
    }
}
