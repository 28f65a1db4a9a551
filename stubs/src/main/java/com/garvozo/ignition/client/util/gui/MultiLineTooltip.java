// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.MultiLineTooltip (not in the repository).
package com.garvozo.ignition.client.util.gui;

import javax.swing.JComponent;
import javax.swing.JToolTip;

/** A tooltip that keeps the line breaks of its text; with format on, long lines are also wrapped. */
public class MultiLineTooltip extends JToolTip {
    private boolean format = true;

    public MultiLineTooltip(JComponent component) {
        setComponent(component);
    }

    public void setFormat(boolean format) {
        this.format = format;
    }

    @Override
    public void setTipText(String tipText) {
        if (tipText == null || tipText.startsWith("<html>")) {
            super.setTipText(tipText);
            return;
        }
        String escaped = tipText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
        super.setTipText(format ? "<html><div style='width:300px'>" + escaped + "</div>" : "<html>" + escaped);
    }
}
