// Stand-in for the host platform's designer status bar (not in the repository).
package com.garvozo.ignition.designer.gui;

import javax.swing.JComponent;

/** The strip at the bottom of the designer window: a message and small displays. */
public interface StatusBar {
    void addDisplay(JComponent display);

    void removeDisplay(JComponent display);

    void setMessage(String message, boolean clearOnNextChange);
}
