package com.garvozo.perspective.designer.sessionevents;

import com.garvozo.perspective.common.config.KeyEvent;

/**
 * The key event configuration form of the session events dialog, for the key event script tab.
 * Edits write straight into the given key event, which getKeyEvent hands back. The tab has its
 * own enabled checkbox, so the form's one is hidden.
 */
public class KeyEventHandlerConfigPanel extends KeyEventScriptEditor.KeyEventHandlerConfigPanel {

    private final KeyEvent keyEvent;

    public KeyEventHandlerConfigPanel(KeyEvent keyEvent) {
        super(keyEvent);
        // Kept so getKeyEvent hands back the same object the form writes into.
        this.keyEvent = keyEvent;
        // Hidden rather than removed, so the form's layout stays as built.
        enabledPanel.setVisible(false);
    }

    public KeyEvent getKeyEvent() {
        return keyEvent;
    }

    @Override
    public void enableDisplay() {
        super.enableDisplay();
    }

    @Override
    public void disableDisplay() {
        super.disableDisplay();
    }
}
