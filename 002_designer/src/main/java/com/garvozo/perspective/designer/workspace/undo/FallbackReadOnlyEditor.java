/*
 * Shows a view resource as pretty-printed JSON in a non-editable text area under an error banner,
 * for when the browser-based editor cannot load. Reading goes through deserialize with the same
 * Gson used for display. Both save hooks throw and commit does nothing, so this editor does not
 * write the resource back.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceBuilder;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.DesignerHook;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A fallback editor for perspective views in the event of browser load failure.
 *
 * Shows the view as read-only JSON.
 */
public class FallbackReadOnlyEditor extends ResourceEditor<ViewConfig> {

    /**
     * Pretty printing is switched on through the builder callback, so the JSON shown is indented.
     */
    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson(GsonBuilder::setPrettyPrinting);

    private JTextArea editor;
    private JScrollPane scrollPane;

    public FallbackReadOnlyEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
        super(workspace, path);
    }

    @Override
    protected void init(ViewConfig selectedView) {
        setLayout(new BorderLayout());

        // The text area and scroll pane are created on the first init only. A later init reuses
        // them and just replaces the text.
        if (scrollPane == null) {
            JTextArea jsonEditor = new JTextArea();
            jsonEditor.setEditable(false);
            editor = jsonEditor;
            scrollPane = new JScrollPane(editor);
        }

        editor.setText(GSON.toJson(selectedView));
        add(scrollPane, BorderLayout.CENTER);

        // The html prefix makes the JLabel interpret the message as HTML markup.
        JLabel banner = new JLabel("<html>" + DesignerHook.getBrowserFailedMessage());
        banner.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        banner.setFont(banner.getFont().deriveFont(18f));
        add(banner, BorderLayout.NORTH);
    }

    /**
     * Throwing here stops any save path from writing a resource this editor could not have
     * changed.
     */
    @Override
    protected ViewConfig getObjectForSave() {
        // this should never happen, but just in case
        throw new IllegalStateException("The fallback editor cannot make changes to Perspective resources");
    }

    @Override
    protected void serializeResource(ProjectResourceBuilder builder, ViewConfig viewConfig) {
        // this should never happen, but just in case
        throw new IllegalStateException("The fallback editor cannot make changes to Perspective resources");
    }

    @Override
    protected ViewConfig deserialize(ProjectResource resource) {
        return ViewConfig.fromProjectResource(resource, GSON);
    }

    @Override
    public void commit() {
    }
}
