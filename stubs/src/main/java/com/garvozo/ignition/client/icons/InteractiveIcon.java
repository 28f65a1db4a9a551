// Stand-in for the host platform's com.garvozo.ignition.client.icons.InteractiveIcon (not in the repository).
package com.garvozo.ignition.client.icons;

import javax.swing.Icon;

/** An icon with variants for selected and disabled rows. */
public interface InteractiveIcon extends Icon {
    Icon getSelected();

    Icon getDisabled();

    /** The variant for a focused row; the selected one unless an icon has its own. */
    default Icon getFocused() {
        return getSelected();
    }
}
