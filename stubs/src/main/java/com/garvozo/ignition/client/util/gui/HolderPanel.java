// Stand-in for the host platform's com.garvozo.ignition.client.util.gui.HolderPanel (not in the repository).
package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import javax.swing.JPanel;

/** Shows one component at a time, or the placeholder when there is none. */
public class HolderPanel<T extends Component> extends JPanel {
    private final Component placeholder;
    private T component;

    public HolderPanel() {
        this(null, null);
    }

    public HolderPanel(Component placeholder) {
        this(placeholder, null);
    }

    public HolderPanel(Component placeholder, T initial) {
        super(new BorderLayout());
        this.placeholder = placeholder;
        setComponent(initial);
    }

    public T getComponent() {
        return component;
    }

    public void setComponent(T newComponent) {
        T old = component;
        removeAll();
        if (old != null) {
            onComponentRemoved(old);
        }
        component = newComponent;
        if (newComponent != null) {
            add(wrap(newComponent), BorderLayout.CENTER);
            onComponentAdded(newComponent);
        } else if (placeholder != null) {
            add(placeholder, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    /** What is shown for the component (e.g. the component in a scroll pane); the component itself by default. */
    protected Component wrap(T component) {
        return component;
    }

    protected void onComponentRemoved(T oldComponent) {
    }

    protected void onComponentAdded(T newComponent) {
    }
}
