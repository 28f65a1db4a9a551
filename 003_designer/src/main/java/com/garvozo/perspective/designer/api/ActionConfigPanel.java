package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.LayoutManager;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.jspecify.annotations.Nullable;

/**
 * Used to edit an action's configuration, just as {@link BindingConfigPanel} is for bindings.
 */
public abstract class ActionConfigPanel extends JPanel {

    protected final ActionEditContext context;

    public ActionConfigPanel(ActionEditContext context, LayoutManager layout) {
        super(layout);
        this.context = context;
    }

    /**
     * Each listen overload routes every user edit on the given controls to
     * context.notifyConfigChanged, so the container knows the config is out of date.
     */
    protected void listen(JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            spinner.addChangeListener(e -> context.notifyConfigChanged());
        }
    }

    protected void listen(JTextField... fields) {
        for (JTextField field : fields) {
            Listen.toDocumentChange(field.getDocument(), e -> context.notifyConfigChanged());
        }
    }

    protected void listen(JCheckBox... boxen) {
        for (JCheckBox box : boxen) {
            Listen.toStateChange(box, e -> context.notifyConfigChanged());
        }
    }

    protected void listen(JToggleButton... toggles) {
        for (JToggleButton toggle : toggles) {
            Listen.toStateChange(toggle, e -> context.notifyConfigChanged());
        }
    }

    /**
     * Combo boxes go through the same state-change helper as the checkbox and toggle overloads.
     */
    protected void listen(JComboBox... boxen) {
        for (JComboBox box : boxen) {
            Listen.toStateChange(box, e -> context.notifyConfigChanged());
        }
    }


    /**
     * Called by the design framework to populate this config panel
     * with pre-existing action configuration.
     *
     * @param config the existing configuration.
     */
    public abstract void activate(@Nullable JsonObject config);

    /**
     * Implementations may override this to perform any necessary validation checks.
     */
    public void commit() {
        // Do nothing by default
    }

    /**
     * Additional options that are common for all action types.
     */
    public Optional<JComponent> createOptionsPanel() {
        return Optional.empty();
    }

    public abstract JsonObject getConfig();

    /**
     * Some action editors don't behave well with scrolling; e.g. Scripting needs to make the most of the available
     * space.
     *
     * @return whether the editor accepts being scrolled.
     */
    public boolean isScrollable() {
        // Defaults to true; editors that need the full space, like the script editor, return
        // false.
        return true;
    }

}
