package com.garvozo.perspective.designer.api;

import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.gson.JsonObject;

import java.awt.LayoutManager;
import java.awt.event.ItemListener;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

/**
 * Base panel for editing a binding's config. Subclasses fill it from initialize and report edits
 * through the listen helpers.
 */
public abstract class BindingConfigPanel extends JPanel {

    protected final BindingEditContext editContext;

    public BindingConfigPanel(LayoutManager layout, BindingEditContext editContext) {
        super(layout);
        this.editContext = editContext;
    }

    /**
     * Called by the design framework to populate this config panel
     * with pre-existing binding configuration.
     *
     * @param config
     *         the existing configuration.
     */
    public abstract void initialize(@Nullable JsonObject config);

    public void dispose() {
    }

    /**
     * This is called when the transform pipeline changes. This can be overridden
     * to update state accordingly.
     */
    public void transformsChanged() {
    }

    /**
     * Additional options that are common for all binding types.
     */
    public Optional<JComponent> createOptionsPanel() {
        return Optional.empty();
    }

    /**
     * The family should create this to decorate the panel with whatever options
     * feel appropriate to that decoration. Typically, this includes a panel which
     * contains common options such as 'enabled' as well as a primary options panel
     * provided by the binding type itself.
     */
    public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
        // The common checkboxes and the binding's own options share one row. If the binding's
        // panel has more than 3 child components, the binding options wrap onto a second row below
        // the checkboxes.
        Optional<JComponent> bindingSpecificOptions = createOptionsPanel();
        JPanel optionsPanel = new JPanel(new MigLayout("ins 0, gapx 8px"));

        // For example, a binding options panel with 4 children gives wrapOptions true.
        boolean wrapOptions = bindingSpecificOptions.map(c -> c.getComponentCount() > 3).orElse(false);

        JPanel mainOptions = new JPanel(new MigLayout("ins 0"));
        mainOptions.add(enableBinding);
        mainOptions.add(overlayOptOut);

        optionsPanel.add(mainOptions, wrapOptions ? "wrap" : "");
        bindingSpecificOptions.ifPresent(component -> optionsPanel.add(component, "pushx, growx"));

        return optionsPanel;
    }

    public abstract JsonObject getConfig();

    /**
     * A binding editor can override this and return false to opt out of having its height adjusted
     * automatically. Default behavior is to return true.
     *
     * @return whether this editor should have its height adjusted automatically.
     */
    public boolean isHeightAdjustable() {
        return true;
    }

    protected void listen(JTextField... fields) {
        for (JTextField f : fields) {
            // Text fields report every document change, so each keystroke marks the config as
            // changed.
            Listen.toDocumentChange(f, s -> editContext.notifyConfigChanged());
        }
    }

    protected void listen(JCheckBox... checkboxes) {
        // One shared listener for all the boxes; it fires on both select and deselect.
        ItemListener listener = e -> editContext.notifyConfigChanged();
        for (JCheckBox cb : checkboxes) {
            cb.addItemListener(listener);
        }
    }

    protected void listen(JComboBox<?>... boxen) {
        for (JComboBox<?> box : boxen) {
            box.addActionListener(e -> editContext.notifyConfigChanged());
        }
    }

    protected void listen(JSpinner... spinners) {
        for (JSpinner spinner : spinners) {
            spinner.addChangeListener(e -> editContext.notifyConfigChanged());
        }
    }
}
