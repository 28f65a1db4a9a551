// Stand-in for Synthetica's de.javasoft.textfield.JYTextField (a commercial look-and-feel add-on; not served).
package de.javasoft.textfield;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A text field that shows prompt text while empty and can hold components at its leading and
 * trailing edges.
 */
public class JYTextField extends JTextField {
    public enum PromptStrategy {
        NO_TEXT,
        NO_FOCUS_AND_NO_TEXT
    }

    private final JPanel leading = new JPanel();
    private final JPanel trailing = new JPanel();
    private String promptText;
    private Color promptForeground = Color.GRAY;
    private PromptStrategy promptStrategy = PromptStrategy.NO_FOCUS_AND_NO_TEXT;

    public JYTextField() {
        this("");
    }

    public JYTextField(int columns) {
        this();
        setColumns(columns);
    }

    public JYTextField(String text) {
        super(text);
        setLayout(new BorderLayout());
        leading.setOpaque(false);
        trailing.setOpaque(false);
        leading.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING, 0, 0));
        trailing.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.TRAILING, 0, 0));
        add(leading, BorderLayout.WEST);
        add(trailing, BorderLayout.EAST);
    }

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        this.promptText = promptText;
        repaint();
    }

    public void setPromptForeground(Color promptForeground) {
        this.promptForeground = promptForeground;
        repaint();
    }

    public void setPromptStrategy(PromptStrategy promptStrategy) {
        this.promptStrategy = promptStrategy;
        repaint();
    }

    public void addLeadingComponent(Component c) {
        leading.add(c);
        revalidate();
    }

    public void addTrailingComponent(Component c) {
        trailing.add(c);
        revalidate();
    }

    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        if (leading == null || trailing == null) {
            return insets;
        }
        return new Insets(insets.top, insets.left + leading.getPreferredSize().width * (leading.getComponentCount() > 0 ? 1 : 0),
            insets.bottom, insets.right + trailing.getPreferredSize().width * (trailing.getComponentCount() > 0 ? 1 : 0));
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        boolean show = promptText != null && getText().isEmpty()
            && (promptStrategy == PromptStrategy.NO_TEXT || !hasFocus());
        if (show) {
            Insets insets = getInsets();
            g.setColor(promptForeground);
            g.setFont(getFont());
            g.drawString(promptText, insets.left, insets.top + g.getFontMetrics().getAscent());
        }
    }
}
