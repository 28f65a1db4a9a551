// Stand-in for the host platform's com.garvozo.ignition.designer.gui.tools.ImageBrowser (not in the repository).
package com.garvozo.ignition.designer.gui.tools;

import java.awt.BorderLayout;
import java.awt.Window;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Picks a folder of the gateway's image store; the stand-in host has no folder tree, so it is typed in. */
public class ImageBrowser extends JPanel {
    private final JTextField folderField = new JTextField();

    public ImageBrowser(Window owner, String initialFolder, boolean foldersOnly) {
        super(new BorderLayout(4, 4));
        add(new JLabel("Folder:"), BorderLayout.WEST);
        add(folderField, BorderLayout.CENTER);
        folderField.setText(initialFolder == null ? "" : initialFolder);
    }

    /** The chosen folder, "" for the root, otherwise ending in '/'. */
    public String getFolder() {
        String folder = folderField.getText().trim().replaceAll("^/+", "");
        return folder.isEmpty() || folder.endsWith("/") ? folder : folder + "/";
    }
}
