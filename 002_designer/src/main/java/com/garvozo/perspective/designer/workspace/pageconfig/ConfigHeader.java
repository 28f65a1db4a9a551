/*
 * Builds the header strip of the page configuration panel. It holds a large title with the project
 * name, the installed version of the module whose id is "com.garvozo.perspective", and a button
 * that creates a new view in the workspace's root folder. A line border along the bottom separates
 * it from the content below.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

public class ConfigHeader extends JPanel {

    private final DesignerContext context;

    ConfigHeader(ViewWorkspace workspace) {
        super(new MigLayout("ins 16px"));
        context = workspace.getContext();

        // Falls back to "?" when no loaded module has that id.
        String version = context.getModules()
            .stream()
            .filter(info -> "com.garvozo.perspective".equals(info.getId()))
            .findFirst()
            .map(moduleInfo -> moduleInfo.getVersion().toString())
            .orElse("?");

        Action newViewAction = new ViewWorkspace.NewViewAction(workspace, () -> (ResourceFolderNode) workspace.getRootNode());
        JButton newViewButton = new JButton(newViewAction);
        newViewButton.setText("Create New View");

        // The title pushes the button to the right edge, and the button spans both rows,
        // vertically centred beside the title and the version label.
        add(new Header1("Perspective [" + context.getProject().getName() + "]"), "push");
        add(newViewButton, "spany 2, ay 50%, wrap");
        add(new JLabel(version), "split");

        setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
    }
}
