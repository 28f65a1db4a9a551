// Stand-in for the host platform's com.garvozo.ignition.common.util.Changeable (not in the repository).
package com.garvozo.ignition.common.util;

import javax.swing.event.ChangeListener;

/** An object that tells its listeners when it changes. */
public interface Changeable {
    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
