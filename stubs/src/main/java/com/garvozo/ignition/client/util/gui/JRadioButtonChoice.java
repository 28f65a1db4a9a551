// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.JRadioButtonChoice (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.FlowLayout;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** A row of radio buttons, one per choice; fires "selectedChoice" property changes. */
public class JRadioButtonChoice<T> extends JPanel {
    private final Map<T, JRadioButton> buttons = new LinkedHashMap<>();
    private T selected;

    public JRadioButtonChoice(List<T> choices, int gap) {
        this(choices, choices.isEmpty() ? null : choices.get(0), 0, gap, 0);
    }

    public JRadioButtonChoice(List<T> choices, T selected, int top, int gap, int bottom) {
        super(new FlowLayout(FlowLayout.LEFT, gap, 0));
        setBorder(BorderFactory.createEmptyBorder(top, 0, bottom, 0));
        ButtonGroup group = new ButtonGroup();
        for (T choice : choices) {
            JRadioButton button = new JRadioButton();
            button.addActionListener(e -> setSelectedChoice(choice));
            group.add(button);
            buttons.put(choice, button);
            add(button);
        }
        setSelectedChoice(selected);
    }

    public static <E extends Enum<E>> JRadioButtonChoice<E> forEnum(Class<E> type, int gap) {
        return new JRadioButtonChoice<>(Arrays.asList(type.getEnumConstants()), gap);
    }

    @Override
    public void addNotify() {
        // labels come from the overridable getLabel/getTooltip once the subclass is built
        buttons.forEach((choice, button) -> {
            button.setText(getLabel(choice));
            button.setToolTipText(getTooltip(choice));
        });
        super.addNotify();
    }

    protected String getLabel(T choice) {
        return String.valueOf(choice);
    }

    protected String getTooltip(T choice) {
        return null;
    }

    public T getSelectedChoice() {
        return selected;
    }

    public void setSelectedChoice(T choice) {
        T old = selected;
        selected = choice;
        JRadioButton button = buttons.get(choice);
        if (button != null) {
            button.setSelected(true);
        }
        firePropertyChange("selectedChoice", old, choice);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        buttons.values().forEach(b -> b.setEnabled(enabled));
    }
}
