package com.garvozo.perspective.designer.workspace.pageconfig;

import java.awt.Font;

import javax.swing.JLabel;

/**
 * The top-level heading of a page-config panel: its text in a large bold font.
 */
class Header1 extends JLabel {

    Header1(String text) {
        super(text);
        Font font = getFont();
        // Bold at 1.5 times the current size; for example, a 12 pt font becomes 18 pt.
        setFont(font.deriveFont(Font.BOLD, font.getSize2D() * 1.5f));
    }
}
