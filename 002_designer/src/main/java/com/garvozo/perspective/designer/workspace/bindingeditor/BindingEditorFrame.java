/*
 * Dialog for choosing, editing or removing the binding on one property of one or more components.
 * A shared FrameManager builds each frame from a key plus the property's existing binding and
 * current value. The left pane lists every binding type from the designer's registry, and the
 * right pane holds a BindingEditor built for the selected type. Selecting a type builds its
 * editor, which is seeded with the existing binding only when the types agree. Applying writes the
 * selected editor's config to every component path, or removes the binding when nothing is
 * selected; editors are deactivated when swapped out and when the window closes.
 */
package com.garvozo.perspective.designer.workspace.bindingeditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.ItemSelectionPanel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.PlaceholderPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.binding.DesignerBindingRegistryImpl;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.AbstractPropertyEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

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
     * Shared factory for these frames. The constructor is private, so frames are only built here,
     * from a property key and a pair holding the existing binding (possibly null) and the
     * property's current value.
     */
    public static final AbstractComponentEditorFrame.FrameManager<PropertyFrameKey, Pair<BindingConfig, JsonElement>, BindingEditorFrame> FRAME_MANAGER =
        new AbstractComponentEditorFrame.FrameManager<PropertyFrameKey, Pair<BindingConfig, JsonElement>, BindingEditorFrame>() {

            @Override
            protected BindingEditorFrame newFrame(@Nonnull PropertyFrameKey key,
                                                           @Nonnull Pair<BindingConfig, JsonElement> bindingAndValue) throws Exception {
                return new BindingEditorFrame(key, bindingAndValue);
            }
        };

    private final DesignerBindingRegistryImpl registry;
    private final ItemSelectionPanel<BindingDesignDelegate, BindingEditor> selectionPanel;

    /**
     * Binding already on the property when the frame opened, or null if there is none. The
     * selection panel's callbacks read it to decide seeding and activation, and it sets whether
     * the remove button starts visible.
     */
    final BindingConfig existingBinding;

    private final JsonElement currentValue;


    private BindingEditorFrame(
        @Nonnull PropertyFrameKey key,
        @Nonnull Pair<BindingConfig, JsonElement> bindingAndValue) throws Exception
    {
        super(key, PREF_SIZE);
        setTitle(BundleUtil.i18n("perspective.Binding.EditorTitle", getTargetPropertyDescription()));

        DesignerHook hook = DesignerHook.get(adapter.getContext());
        registry = hook.getBindingRegistry();

        // Both fields must be set before createSelectionPanel runs, because the panel maker and
        // the holder callbacks read existingBinding.
        existingBinding = bindingAndValue.getLeft();
        currentValue = bindingAndValue.getRight();

        // removeBindingAction is an instance field initializer, so it has already run after
        // super(...) returned and is ready for the remove button built inside.
        selectionPanel = createSelectionPanel();

        if (existingBinding != null) {
            // Preselects the existing binding's type when the registry knows it, which makes the
            // panel maker build an editor seeded with that binding; an unknown type leaves nothing
            // selected.
            registry.findBinding(existingBinding.type).ifPresent(selectionPanel::setSelectedItem);
        }

        JPanel panel = new JPanel(new MigLayout("ins 0, gap 0"));
        panel.setBorder(new MatteBorder(1, 0, 0, 0, GRAY4));
        panel.add(selectionPanel, "push, grow, wrap 0");

        panel.add(super.createBottomButtonPanel(), "growx");
        setContentPane(panel);
    }

    private ItemSelectionPanel<BindingDesignDelegate, BindingEditor> createSelectionPanel() {
        ItemSelectionPanel<BindingDesignDelegate, BindingEditor> panel =
            new ItemSelectionPanel<BindingDesignDelegate, BindingEditor>() {

                @Override
                protected HolderPanel<BindingEditor> createHolderPanel() {
                    return new HolderPanel<BindingEditor>(PlaceholderPanel.createFromKey("perspective.Binding.None")) {
                        @Override
                        protected void onComponentRemoved(BindingEditor oldEditor) {
                            oldEditor.deactivate();
                        }

                        @Override
                        protected void onComponentAdded(BindingEditor newEditor) {
                            // A missing binding counts as preview-enabled, so the next line
                            // dereferences existingBinding only when it is non-null.
                            boolean previewEnabled = existingBinding == null || existingBinding.isPreviewEnabled();
                            // With preview off, only a type other than the existing one is
                            // activated. An existing type-A binding with preview off leaves A's
                            // editor inactive, while switching to B activates B's editor.
                            boolean isTypeChange = !previewEnabled && !getSelectedItem().getTypeId().equals(existingBinding.type);

                            if (previewEnabled || isTypeChange) {
                                // Activate later, once the editor has been placed in the panel.
                                EventQueue.invokeLater(newEditor::activate);
                            }
                        }
                    };
                }

                @Override
                protected void configureItemLabel(BindingDesignDelegate item, JLabel label) {
                    super.configureItemLabel(item, label);
                    label.setIcon(item.getIcon());
                }
            };

        // Header
        JLabel title = new JLabel(BundleUtil.i18n("perspective.Binding.TypeTitle"));
        title.setFont(H1);

        JButton removeBindingButton = new JButton(removeBindingAction);
        // Initial visibility follows whether a binding exists. After that, the listener shows the
        // button whenever a type is selected and hides it once the selection is cleared.
        removeBindingButton.setVisible(existingBinding != null);
        Listen.toProperty(panel, "selectedItem", (item) -> removeBindingButton.setVisible(item != null));

        panel.addItemHeader(title);

        registry.getBindingTypes().forEach(panel::addItem);

        panel.addItemFooter(removeBindingButton);

        panel.setPanelMaker((type) -> {
            BindingEditor editor = new BindingEditor(this, type);

            // Only the editor for the existing binding's own type receives that config; every
            // other type starts from a null config.
            if (existingBinding != null && type.getTypeId().equals(existingBinding.type)) {
                editor.initialize(existingBinding);
            }
            else {
                editor.initialize(null);
            }
            return editor;
        }, true);

        return panel;
    }

    public JsonElement getCurrentValue() {
        return currentValue;
    }

    private final Action removeBindingAction = new BaseAction("perspective.Binding.Remove", VectorIcons.get("delete")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Clearing the selection empties the holder, so the next apply takes the removal
            // branch of doApply.
            selectionPanel.setSelectedItem(null);
        }
    };

    @Override
    protected void doApply() {
        // A null panel means no type is selected, either because none was chosen or because the
        // remove action cleared it.
        BindingEditor bindingEditor = selectionPanel.getSelectedPanel();

        if (bindingEditor != null) {
            BindingConfig newConfig = bindingEditor.apply();

            // The same new config is sent once per edited component path, so every component in a
            // multi-selection gets an identical binding.
            for (String componentPath : componentPaths) {
                adapter.alterPropertyConfig(new PropertyConfigChange(componentPath, getTargetProperty())
                    .alterBinding(newConfig), true);
            }
        }
        else {
            for (String componentPath : componentPaths) {
                adapter.alterPropertyConfig(new PropertyConfigChange(componentPath, getTargetProperty())
                    .setRemovedBinding(), true);
            }
        }
    }

    @Override
    protected void onWindowClosed() {
        // Editors replaced while the frame was open were already deactivated by
        // onComponentRemoved; only the one still shown needs deactivating here.
        BindingEditor editor = selectionPanel.getSelectedPanel();
        if (editor != null) {
            editor.deactivate();
        }
    }
}
