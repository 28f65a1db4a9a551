/*
 * Action that copies its URL to the system clipboard, passing the context, label key and a copy
 * icon to the base URL action.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;

public class CopyUrlAction extends PerspectiveUrlAction {
    public CopyUrlAction(DesignerContext context,
                         String bundleKey,
                         String url) {
        super(context, bundleKey, VectorIcons.get("copy"), url);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        String url = getUrl();
        // No clipboard owner is given, so nothing is told when the contents are later replaced.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
    }
}
