// Stand-in for the host platform's com.garvozo.ignition.designer.model.DelegatingEditActionHandler (not in the repository).
package com.garvozo.ignition.designer.model;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;

import javax.swing.event.ChangeListener;

/** Passes every edit action to a delegate that can be swapped; listeners hear of the delegate's changes and of swaps. */
public class DelegatingEditActionHandler extends AbstractEditActionHandler {
    private final ChangeListener relay = e -> fireChangeEvent();
    private EditActionHandler delegate;

    public DelegatingEditActionHandler(EditActionHandler delegate) {
        setDelegate(delegate);
    }

    public void setDelegate(EditActionHandler delegate) {
        if (this.delegate != null) {
            this.delegate.removeChangeListener(relay);
        }
        this.delegate = delegate;
        if (delegate != null) {
            delegate.addChangeListener(relay);
        }
        fireChangeEvent();
    }

    @Override
    public boolean canCopy() {
        return delegate != null && delegate.canCopy();
    }

    @Override
    public boolean canCut() {
        return delegate != null && delegate.canCut();
    }

    @Override
    public boolean canDelete() {
        return delegate != null && delegate.canDelete();
    }

    @Override
    public boolean canPaste(Clipboard clipboard) {
        return delegate != null && delegate.canPaste(clipboard);
    }

    @Override
    public Transferable doCopy() {
        return delegate == null ? null : delegate.doCopy();
    }

    @Override
    public Transferable doCut() {
        return delegate == null ? null : delegate.doCut();
    }

    @Override
    public void doDelete() {
        if (delegate != null) {
            delegate.doDelete();
        }
    }

    @Override
    public void doPaste(Transferable clipboardContents) {
        if (delegate != null) {
            delegate.doPaste(clipboardContents);
        }
    }
}
