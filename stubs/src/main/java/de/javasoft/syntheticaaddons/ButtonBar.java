// Stand-in for Synthetica Addons' de.javasoft.syntheticaaddons.ButtonBar (not served by any registry).
package de.javasoft.syntheticaaddons;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/** A row of buttons laid side by side, drawn as one joined bar. */
public class ButtonBar extends JPanel {
    public ButtonBar() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setOpaque(false);
    }
}
