/*
 * Shows a view resource as read-only, pretty-printed JSON under an error banner. Resources are
 * read through deserialize with the same Gson that formats the text. commit does nothing and both
 * save hooks throw IllegalStateException, so any attempt to save through this editor fails instead
 * of writing the resource.
 */
package com.garvozo.perspective.designer.workspace.undo;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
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
 * Read-only fallback for a view: shows a notice about the browser failure and a JSON view of the resource.
 */
public class FallbackReadOnlyEditor extends ResourceEditor<ViewConfig> {
    /**
     * Pretty printing spreads the JSON over indented lines for reading.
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

        // The text area and scroll pane are made on the first init and reused after that; later
        // calls only replace the text.
        if (scrollPane == null) {
            JTextArea jsonEditor = new JTextArea();
            jsonEditor.setEditable(false);
            editor = jsonEditor;
            scrollPane = new JScrollPane(editor);
        }
        editor.setText(GSON.toJson(selectedView));
        add(scrollPane, BorderLayout.CENTER);

        // The leading html tag makes the JLabel render the message as HTML.
        JLabel banner = new JLabel("<html>" + DesignerHook.getBrowserFailedMessage());
        banner.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
        // Enlarged to 18 points so the notice stands out above the JSON.
        banner.setFont(banner.getFont().deriveFont(18.0f));
        add(banner, BorderLayout.NORTH);
    }

    @Override
    public void commit() {

    }

    @Override
    protected ViewConfig getObjectForSave() {
        throw new IllegalStateException("The fallback editor cannot make changes to Perspective resources");
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, ViewConfig viewConfig) {
        throw new IllegalStateException("The fallback editor cannot make changes to Perspective resources");
    }

    @Override
    protected ViewConfig deserialize(Resource resource) {
        return ViewConfig.fromProjectResource(resource, GSON);
    }
}
