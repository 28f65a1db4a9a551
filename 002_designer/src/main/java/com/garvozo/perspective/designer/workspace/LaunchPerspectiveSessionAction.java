/*
 * Opens the current project's Perspective client URL, built by the parent class, in the external
 * web browser, using the root path "/" unless a path is given.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.BrowserLauncher;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.event.ActionEvent;

public class LaunchPerspectiveSessionAction extends PerspectiveUrlAction {

    public LaunchPerspectiveSessionAction(DesignerContext context, String bundleKey) {
        this(context, bundleKey, "/");
    }

    public LaunchPerspectiveSessionAction(DesignerContext context, String bundleKey, String url) {
        super(context, bundleKey, VectorIcons.get("launch"), url);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            String url = getUrl();
            BrowserLauncher.openURL(url);
        } catch (Exception ex) {
            // Any failure, including a missing project or a browser launch error, is shown in an
            // error dialog rather than propagated.
            ErrorUtil.showError("Unable to launch client", ex);
        }
    }

}
