// Stand-in for the host platform's com.garvozo.ignition.designer.model.EditActionHandler (not in the repository).
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

/** Carries out the designer's cut, copy, paste and delete for whatever has the focus. */
public interface EditActionHandler {
    boolean canCopy();

    boolean canCut();

    boolean canDelete();

    boolean canPaste(Clipboard clipboard);

    Transferable doCopy();

    Transferable doCut();

    void doDelete();

    void doPaste(Transferable clipboardContents);

    void addChangeListener(ChangeListener listener);

    void removeChangeListener(ChangeListener listener);
}
