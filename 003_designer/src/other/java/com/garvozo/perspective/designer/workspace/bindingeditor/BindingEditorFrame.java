/*
 * Lets the user pick a binding type for a target property, edit it, and write the result to every
 * targeted component property. The constructor takes the existing binding and current value from
 * the pair, builds a selection panel listing the registry's binding types, and preselects the
 * existing binding's type when the registry finds it. Choosing a type makes the panel build a
 * BindingEditor. doApply turns the selected editor into binding changes, or into binding removals
 * when nothing is selected, and sends them to the adapter in one batch. Closing the window
 * disposes the selected editor and clears the value.
 */
package com.garvozo.perspective.designer.workspace.bindingeditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ItemSelectionPanel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.binding.DesignerBindingRegistryImpl;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.AbstractPropertyEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class BindingEditorFrame extends AbstractPropertyEditorFrame {

    private static final Dimension PREF_SIZE = new Dimension(800, 600);

    /**
     * Creates frames keyed by PropertyFrameKey from a pair of (existing binding, current value).
     * The constructor is private, so frames are built only through this factory.
     */
    public static final AbstractComponentEditorFrame.FrameManager<PropertyFrameKey, Pair<BindingConfig, JsonElement>, BindingEditorFrame> FRAME_MANAGER =
        new AbstractComponentEditorFrame.FrameManager<PropertyFrameKey, Pair<BindingConfig, JsonElement>, BindingEditorFrame>() {
            @Override
            protected BindingEditorFrame newFrame(PropertyFrameKey key, Pair<BindingConfig, JsonElement> bindingAndValue)
                throws Exception {

                return new BindingEditorFrame(key, bindingAndValue);
            }
        };

    private final DesignerBindingRegistryImpl registry;

    private final ItemSelectionPanel<BindingDesignDelegate, BindingEditor> selectionPanel;

    /**
     * Null when the property had no binding; it decides the initial remove-button visibility and
     * which editor gets the old config.
     */
    final BindingConfig existingBinding;

    /**
     * Set to null in onWindowClosed.
     */
    private JsonElement currentValue;

    private BindingEditorFrame(
        @Nonnull PropertyFrameKey key,
        Pair<BindingConfig, JsonElement> bindingAndValue
    ) throws Exception {
        super(key, PREF_SIZE);

        setTitle(BundleUtil.i18n("perspective.Binding.EditorTitle", getTargetPropertyDescription()));

        registry = DesignerHook
            .get(adapter.getContext())
            .getBindingRegistry();

        existingBinding = bindingAndValue.getLeft();
        currentValue = bindingAndValue.getRight();

        // Must run after registry and existingBinding are assigned, because createSelectionPanel
        // lists registry.getBindingTypes() and reads existingBinding.
        selectionPanel = createSelectionPanel();

        if (existingBinding != null) {
            registry.findBinding(existingBinding.type)
                .ifPresent(selectionPanel::setSelectedItem);
        }

        JPanel panel = new JPanel(new MigLayout("ins 0, gap 0"));
        panel.setBorder(new MatteBorder(1, 0, 0, 0, GRAY4));
        panel.add(selectionPanel, "push, grow, wrap 0");
        panel.add(super.createBottomButtonPanel(), "growx");
        setContentPane(panel);
    }

    private ItemSelectionPanel<BindingDesignDelegate, BindingEditor> createSelectionPanel() {
        ItemSelectionPanel<BindingDesignDelegate, BindingEditor> panel = new BindingEditorFrameClosure2(this);

        JLabel title = new JLabel(BundleUtil.i18n("perspective.Binding.TypeTitle"));
        title.setFont(H1);

        // removeBindingAction is already set here even though it is declared further down, because
        // instance field initializers run right after super() and before the rest of the
        // constructor body.
        JButton removeBindingButton = new JButton(removeBindingAction);
        removeBindingButton.setVisible(existingBinding != null);

        // Keeps the remove button visible only while some binding type is selected.
        Listen.toProperty(panel, "selectedItem", item ->
            removeBindingButton.setVisible(item != null));

        panel.addItemHeader(title);
        registry.getBindingTypes().forEach(panel::addItem);
        panel.addItemFooter(removeBindingButton);

        panel.setPanelMaker(type -> {
            BindingEditor editor = new BindingEditor(this, type);

            // Only the editor for the existing binding's type receives its config. Every other
            // type starts blank, so switching types never carries the old settings over.
            if (existingBinding != null && type.getTypeId().equals(existingBinding.type)) {
                editor.initialize(existingBinding);
            } else {
                editor.initialize(null);
            }

            return editor;
        }, true);

        return panel;
    }

    public JsonElement getCurrentValue() {
        return currentValue;
    }

    private final Action removeBindingAction =
        new BaseAction("perspective.Binding.Remove", VectorIcons.get("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing the selection leaves getSelectedPanel() null, which makes doApply emit
                // removals instead of a new binding.
                selectionPanel.setSelectedItem(null);
            }
        };

    @Override
    protected void doApply() {
        BindingEditor bindingEditor = selectionPanel.getSelectedPanel();

        ArrayList<PropertyConfigChange> changes = new ArrayList<>();

        // Stays null when the binding is removed.
        QualifiedValue lastQualifiedValue = null;

        if (bindingEditor != null) {
            BindingConfig newConfig = bindingEditor.apply();
            lastQualifiedValue = bindingEditor.getLastQualifiedValue();

            // Every component path is crossed with every target property. For example, 2
            // components and 3 properties give 6 changes carrying the same newConfig.
            for (String componentPath : componentPaths) {
                for (Pair<PropertyKey, PropertyPath> pair : targetProperties) {
                    changes.add(new PropertyConfigChange(componentPath, pair.getLeft())
                            .alterBinding(newConfig));
                }
            }

        } else {
            for (String componentPath : componentPaths) {
                for (Pair<PropertyKey, PropertyPath> pair : targetProperties) {
                    changes.add(new PropertyConfigChange(componentPath, pair.getLeft())
                            .setRemovedBinding());
                }
            }
        }

        adapter.alterPropertyConfigs(changes, true, lastQualifiedValue);
    }

    @Override
    protected void onWindowClosed() {
        // Only the editor for the currently selected type is disposed here.
        BindingEditor editor = selectionPanel.getSelectedPanel();

        if (editor != null) {
            editor.dispose();
        }

        currentValue = null;
    }
}
