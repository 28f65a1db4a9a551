/*
 * Builds the Swing editor for one property binding. It has the binding type's own config pane,
 * enable and overlay options, an ordered list of transform editors, and a live preview strip.
 * apply() reads all of these into a fresh BindingConfig. Each edit calls notifyConfigChanged,
 * which schedules updatePreview; that sends the collected config as "binding-edit-config-updated"
 * and rebuilds the preview labels. activate() registers on the adapter's event bus and sends
 * "binding-edit-start", deactivate() sends "binding-edit-stop" and unregisters, and updates
 * carrying this editor's uuid feed the preview labels. dispose() stops the session and nulls the
 * panels.
 */
package com.garvozo.perspective.designer.workspace.bindingeditor;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.ItemSelectionPanel;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.HeightAdjuster;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.messages.BindingEditConfigUpdated;
import com.garvozo.perspective.common.messages.BindingEditStart;
import com.garvozo.perspective.common.messages.BindingEditStop;
import com.garvozo.perspective.common.messages.BindingEditValueUpdate;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.binding.DesignerBindingRegistryImpl;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class BindingEditor extends JPanel implements BindingEditContext {

    /**
     * Source of the transform delegates, used when loading existing transforms, labelling previews
     * and filling the transform picker.
     */
    private final DesignerBindingRegistryImpl registry;
    private final BindingDesignDelegate bindingType;
    private final BindingEditorFrame editorFrame;

    /**
     * Not final because dispose() sets it to null; updatePreview checks for that null before
     * running.
     */
    private BindingConfigPanel bindingPanel;
    private TransformsPanel transforms;
    private final BindingOptionsPanel options;

    private PreviewPanel previewPanel;


    private final LoggerEx log = LogUtil.getModuleLogger("perspective", "BindingEditor");

    private static final Gson GSON = PerspectiveModule.createPerspectiveCompatibleGson();
    /**
     * Random per editor instance; it is sent with the start, stop and config messages, and
     * incoming preview values are accepted only when they carry this same id.
     */
    private final UUID uuid = UUID.randomUUID();

    /**
     * Guards against sending a second start or stop message. activate() sets it at once, even
     * though the registration and start message run later on the event queue.
     */
    private boolean isActivated;

    BindingEditor(BindingEditorFrame editorFrame, BindingDesignDelegate bindingType) {
        super(new BorderLayout());
        this.editorFrame = editorFrame;
        registry = DesignerHook.get(editorFrame.getAdapter().getContext()).getBindingRegistry();

        this.bindingType = bindingType;
        // Must be created before BindingOptionsPanel, because that panel's constructor asks
        // bindingPanel to lay out the option checkboxes.
        bindingPanel = bindingType.createEditingPane(this);

        options = new BindingOptionsPanel();
        transforms = new TransformsPanel();

        // Tracking the viewport width makes the content follow the editor's width, so the scroll
        // pane is used for vertical overflow.
        ScrollablePanel primary = new ScrollablePanel(new MigLayout("ins 16px 16px 0 16px, fill"));
        primary.setScrollableTracksViewportWidth(true);
        primary.setBackground(IgnitionLookAndFeel.Colors.Base100);
        primary.add(makeBindingPanel(bindingPanel, options), "pushx, growx");
        primary.add(transforms, "newline, push, grow");
        JScrollPane scroll = new JScrollPane(primary);
        // One page-up or page-down click moves the view by 36 pixels.
        scroll.getVerticalScrollBar().setBlockIncrement(36);
        scroll.getViewport().setBackground(IgnitionLookAndFeel.Colors.Base100);
        scroll.setBorder(null);

        previewPanel = new PreviewPanel();
        SimpleScrollPane previewScroll = new SimpleScrollPane(previewPanel);
        previewScroll.setBorder(null);
        // The preview strip sits below the scrolled content in the SOUTH slot and never shows a
        // vertical scroll bar.
        previewScroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

        add(scroll, BorderLayout.CENTER);
        add(previewScroll, BorderLayout.SOUTH);
    }

    /**
     * Stacks the title, the binding type's pane, an optional HeightAdjuster for that pane, and the
     * options panel. A bottom border separates this block from the transforms below it.
     */
    private JPanel makeBindingPanel(BindingConfigPanel config, BindingOptionsPanel options) {
        JLabel title = new JLabel(BundleUtil.i18n("perspective.Binding.ConfigTitle", BundleUtil.i18n(bindingType.getNameKey())));
        title.setFont(AbstractEditorFrame.H1);

        JPanel panel = new JPanel(new MigLayout("ins 0, gapy 8px"));
        panel.add(title, "wrap");
        panel.add(config, "push, grow, wrap");
        if (config.isHeightAdjustable())
            panel.add(new HeightAdjuster(config, panel), "ax 50%, wrap 0");
        panel.add(options, "pushx, growx, wrap");
        panel.setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
        return panel;
    }


    /// BindingEditContext ///

    @Override public DesignerContext getDesignerContext() {
        return editorFrame.getAdapter().getContext();
    }

    @Override public DesignAdapter getAdapter() { return editorFrame.getAdapter(); }

    @Override public BindingEditorFrame getEditFrame() {return editorFrame;}

    @Override public PropertyPath getTargetProperty() {
        return editorFrame.getTargetPropertyPath();
    }

    @Nullable @Override public JsonElement getCurrentValue() { return editorFrame.getCurrentValue(); }


    /// Initialization ///

    void initialize(@Nullable BindingConfig existingConfig) {
        options.initialize(existingConfig);

        List<JsonObject> transformConfigList = new ArrayList<>();
        if (existingConfig != null && existingConfig.transforms != null) {
            transformConfigList.addAll(Arrays.asList(existingConfig.transforms));
        }
        transforms.initialize(transformConfigList);

        JsonObject bindingConfigObject = null;
        if(existingConfig != null && existingConfig.type.equals(bindingType.getTypeId())) {
            bindingConfigObject = existingConfig.config;
        }
        bindingPanel.initialize(bindingConfigObject);

        previewPanel.configurePreviews(existingConfig);
    }


    /// Binding Preview UI ///

    public boolean isActivated() { return isActivated; }

    /**
     * The event-bus registration and the start message are queued on the event queue, so apply()
     * there reads the editor state as it is when the task runs. The message carries only the first
     * of the frame's component paths.
     */
    void activate() {
        if (!isActivated) {
            EventQueue.invokeLater(() -> {
                editorFrame.getAdapter().getEventBus().register(this);

                BindingEditStart msg = new BindingEditStart(
                        uuid,
                        editorFrame.getComponentPaths().get(0),
                        editorFrame.getTargetProperty(),
                        apply());

                editorFrame.getAdapter().sendRaw("binding-edit-start", GSON.toJson(msg));
            });

            isActivated = true;
        }
    }

    /**
     * Sends the stop message and unregisters synchronously, so no further preview values reach
     * this editor.
     */
    void deactivate() {
        if(isActivated) {
            BindingEditStop msg = new BindingEditStop(uuid);
            editorFrame.getAdapter().sendRaw("binding-edit-stop", GSON.toJson(msg));
            editorFrame.getAdapter().getEventBus().unregister(this);

            isActivated = false;
        }
    }

    /**
     * deactivate() runs first so the stop message goes out before the panels are torn down.
     * Nulling bindingPanel makes any updatePreview run that is still scheduled do nothing.
     */
    void dispose() {
        deactivate();
        bindingPanel.dispose();
        bindingPanel = null;
        transforms.dispose();
        transforms = null;
        previewPanel = null;
        removeAll();
    }

    /**
     * Shows the latest value of the binding and of each transform, left to right and joined by
     * arrow icons. The checkbox starts the session when checked and stops it when unchecked.
     */
    private class PreviewPanel extends JPanel {
        PreviewLabel bindingPreview;
        List<PreviewLabel> transformPreviews = new ArrayList<>();
        final JCheckBox previewCheckbox;
        JPanel row;

        /**
         * rebuildUi() runs here before previewCheckbox is assigned; rebuildUi only uses row and
         * the labels, so this order works.
         */
        PreviewPanel() {
            super(new MigLayout("ins 16px"));
            setOpaque(true);
            setBackground(IgnitionLookAndFeel.Colors.Base400);
            setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));
            bindingPreview = new PreviewLabel(BundleUtil.i18n(bindingType.getNameKey()));
            row = new JPanel(new MigLayout("ins 0"));
            row.setOpaque(false);
            rebuildUi();

            previewCheckbox = new JCheckBox("Binding Preview");
            previewCheckbox.setFont(AbstractEditorFrame.H1);
            previewCheckbox.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    activate();
                    // Puts the row back after clearUi() removed it. Swing's add moves a component
                    // that already has this parent instead of adding it twice.
                    add(row, "pushx, growx");
                    rebuildUi();
                    BindingEditor.this.revalidate();
                } else {
                    deactivate();
                    clearUi();
                }
            });
            add(previewCheckbox, "wrap");
            add(row, "pushx, growx");
        }

        /**
         * Recreates one label per transform in config order, so shown values reset to "...". A
         * type the registry does not know still gets a label, under "words.unknown". A null config
         * counts as preview enabled.
         */
        void configurePreviews(BindingConfig config) {
            transformPreviews.clear();
            if (config != null && config.transforms != null) {
                for (JsonObject tx : config.transforms) {
                    transformPreviews.add(
                        new PreviewLabel(BundleUtil.i18n(
                            registry.findTransform(tx.get("type").getAsString())
                                    .map(BindingDesignDelegate::getNameKey).orElse("words.unknown"))));
                }
            }
            // JCheckBox fires its item listener only when the state changes. A new checkbox starts
            // unselected, so on the first initialize with preview enabled this call is what runs
            // activate().
            previewCheckbox.setSelected(config == null || config.isPreviewEnabled());
            // Removes the row even when the checkbox state did not change and no listener ran.
            if (!previewCheckbox.isSelected()) {
                clearUi();
            }
            rebuildUi();
        }

        /**
         * Values with a transform index outside the current labels are dropped. This can happen if
         * values for a removed transform arrive before configurePreviews rebuilds the list.
         */
        void onUpdateReceived(BindingEditValueUpdate update) {
            if (!update.isTransformValue()) {
                bindingPreview.receiveUpdate(update.getQualifiedValue());
            } else {
                int index = update.transformIndex;
                if (index >= 0 && index < transformPreviews.size()) {
                    transformPreviews.get(index).receiveUpdate(update.getQualifiedValue());
                } // else we shouldn't get values from transforms that don't exist
            }
        }

        private void clearUi() {
            remove(row);
            BindingEditor.this.revalidate();
        }

        /**
         * Rebuilds the row as the binding label, then an arrow and a label for each transform.
         * Each label is capped at 200 pixels wide.
         */
        private void rebuildUi() {
            row.removeAll();
            row.add(bindingPreview, "wmax 200px");
            transformPreviews.forEach(p -> {
                row.add(new JLabel(TX_ARROW));
                row.add(p, "wmax 200px");
            });
            row.revalidate();
            row.repaint();
        }

        /**
         * Saves the checkbox state in the config, so the preview choice is kept with the binding.
         */
        private void apply(@Nonnull BindingConfig config) {
            config.setPreviewEnabled(previewCheckbox.isSelected());
        }

        private class PreviewLabel extends JPanel {
            private JLabel preview;

            PreviewLabel(String header) {
                super(new MigLayout("ins 0"));
                setOpaque(false);
                JLabel title = new JLabel(header);
                title.setFont(AbstractEditorFrame.H3);
                preview = new JLabel("...") {
                    @Override public JToolTip createToolTip() {
                        MultiLineTooltip tooltip = new MultiLineTooltip(this);
                        tooltip.setFormat(false);
                        return tooltip;
                    }
                };

                add(title, "wrap 0");
                add(preview);
            }

            /**
             * A text shorter than 30 characters is shown as is, with no tooltip. Longer text is
             * cut by StringUtils.abbreviate to 30 characters ending in "...", and the full text
             * goes in the tooltip. For example, a 45-character value shows its first 27 characters
             * plus "...". A value with bad quality gets the error icon and colour. If the value is
             * null, the text becomes the quality's name. In every bad-quality case the tooltip
             * becomes the quality text, replacing any overflow tooltip.
             */
            void receiveUpdate(QualifiedValue qv) {
                Object value = qv.getValue();
                boolean overflow = false;
                String string;
                if (value == null) {
                    string = "null";
                } else {
                    string = TypeUtilities.toString(value);
                }

                if (string.length() < 30) {
                    preview.setText(string);
                    preview.setToolTipText(null);
                } else {
                    preview.setText(StringUtils.abbreviate(string, 30));
                    preview.setToolTipText(string);
                    overflow = true;
                }

                if (qv.getQuality().isGood()) {
                    preview.setForeground(IgnitionLookAndFeel.Colors.LiveValue);
                    preview.setIcon(overflow ? PREVIEW_OVERFLOW : null);
                } else {
                    preview.setIcon(PREVIEW_ERROR);
                    preview.setForeground(IgnitionLookAndFeel.Colors.IconNegative);
                    if (value == null) {
                        preview.setText(qv.getQuality().getName());
                    }
                    preview.setToolTipText(qv.getQuality().toString());
                }
            }
        }
    }

    private static final Icon PREVIEW_ERROR = VectorIcons.get("error").setColor(null);
    private static final Icon PREVIEW_OVERFLOW = VectorIcons.get("info").setColor(null);

    /**
     * Keeps the transform editors in editors, whose order is the order of the transforms. Each
     * wrapper stores its own fixed position, so any move or removal replaces the affected wrappers
     * with new ones. The visible layout is rebuilt later on the event queue from this list.
     */
    private class TransformsPanel extends JPanel {
        private final JLabel title;
        private final JComponent noTransformsPanel;
        private final JButton addAnotherButton;

        private final List<TransformWrapperPanel> editors = new ArrayList<>();

        TransformsPanel() {
            super(new MigLayout("ins 8px 0 12px 0, gapy 8px, fill"));
            setOpaque(false);

            title = new JLabel("Configure Transform(s)");
            title.setFont(AbstractEditorFrame.H1);

            this.noTransformsPanel = createNoTransformsPanel();
            this.addAnotherButton = new JButton(addTransformAction);
            addAnotherButton.setToolTipText(BundleUtil.i18n("perspective.Binding.Transforms.AddAnother"));
        }

        /**
         * Transforms whose type is not registered are skipped with a warning. Because index only
         * counts added editors, positions stay contiguous; for example, [A, unknown, B] becomes
         * wrappers 0 and 1.
         */
        void initialize(List<JsonObject> transformConfigs) {
            editors.clear();
            int index = 0;
            for (JsonObject config : transformConfigs) {
                String type = config.get("type").getAsString();
                Optional<BindingDesignDelegate> delegate = registry.findTransform(type);
                if (delegate.isPresent()) {
                    editors.add(new TransformWrapperPanel(index++, delegate.get(), config));
                } else
                    log.warnf("Found unregistered transform type '%s'", type);
            }
            updateTransformUI();
        }

        private void dispose() {
            for (TransformWrapperPanel editor : editors) {
                editor.transformConfigPanel.dispose();
            }
        }

        /**
         * With no transforms, the field is set to null rather than an empty array, matching the
         * null check in BindingEditor.initialize.
         */
        public void apply(BindingConfig config) {
            if (editors.isEmpty()) {
                config.transforms = null;
            } else {
                config.transforms = editors.stream()
                        .map(TransformWrapperPanel::getConfig)
                        .toArray(JsonObject[]::new);
            }
        }

        // Add
        private void addTransform(BindingDesignDelegate delegate) {
            // The new transform goes at the end, so its index is the list size before it is added.
            int index = editors.size();
            editors.add(new TransformWrapperPanel(index, delegate));

            notifyConfigChanged();
            EventQueue.invokeLater(this::updateTransformUI);
            // Tells the binding's own pane that the transform list changed.
            bindingPanel.transformsChanged();
        }

        // Remove
        private void removeTransform(int transformIndex) {
            // List.remove(int) returns the removed wrapper. Every wrapper after it shifts down one
            // place and is rebuilt with its new index. For example, removing 1 from [A, B, C]
            // leaves [A, C], with C rebuilt as index 1 so its buttons act on the right position.
            if (editors.remove(transformIndex) != null) {
                for (int i = transformIndex; i < editors.size(); i++) {
                    // rebuild for new index
                    TransformWrapperPanel wrapper = editors.get(i);
                    editors.set(i, rebuildWrapper(wrapper, i));
                }

                notifyConfigChanged();
                EventQueue.invokeLater(this::updateTransformUI);
                bindingPanel.transformsChanged();
            }
        }

        /**
         * Swaps this transform with the one above it and rebuilds both with their new indices. It
         * needs transformIndex of at least 1; updateUpDownVisibility disables the up button on the
         * first wrapper.
         */
        private void moveTransformUp(int transformIndex) {
            TransformWrapperPanel goingUp = editors.get(transformIndex);
            TransformWrapperPanel goingDown = editors.get(transformIndex - 1);
            editors.set(transformIndex - 1, rebuildWrapper(goingUp, transformIndex - 1));
            editors.set(transformIndex, rebuildWrapper(goingDown, transformIndex));

            notifyConfigChanged();
            EventQueue.invokeLater(this::updateTransformUI);
        }

        /**
         * The mirror of moveTransformUp. It needs transformIndex to be below size minus one; the
         * down button is disabled on the last wrapper.
         */
        private void moveTransformDown(int transformIndex) {
            TransformWrapperPanel goingDown = editors.get(transformIndex);
            TransformWrapperPanel goingUp = editors.get(transformIndex + 1);
            editors.set(transformIndex, rebuildWrapper(goingUp, transformIndex));;
            editors.set(transformIndex + 1, rebuildWrapper(goingDown, transformIndex + 1));

            notifyConfigChanged();
            EventQueue.invokeLater(this::updateTransformUI);
        }

        /**
         * Makes a fresh wrapper at a new position with the same delegate and settings. getConfig
         * adds the "type" key and the constructor removes it again before the pane sees it.
         */
        private TransformWrapperPanel rebuildWrapper(TransformWrapperPanel wrapper, int newIndex) {
            BindingDesignDelegate transform = wrapper.getTransform();
            JsonObject existingConfig = wrapper.getConfig();
            return new TransformWrapperPanel(newIndex, transform, existingConfig);
        }

        /**
         * With no transforms, only the add button panel is shown. Otherwise it shows the title,
         * then each wrapper with its up and down buttons set for its position and a HeightAdjuster
         * when its pane allows one, and finally the add-another button.
         */
        private void updateTransformUI() {
            removeAll();
            if (editors.isEmpty()) {
                add(noTransformsPanel, "pushx, growx");
            } else {
                add(title);
                int total = editors.size();
                editors.forEach(e -> {
                    e.updateUpDownVisibility(total);
                    add(e, "newline, pushx, growx");
                    if (e.getConfigPanel().isHeightAdjustable()) {
                        add(new HeightAdjuster(e, this), "newline, ax 50%");
                    }
                });
                add(addAnotherButton, "newline");
            }
            revalidate();
            repaint();
        }

        private class TransformWrapperPanel extends JPanel {

            private final int transformIndex;
            private final BindingDesignDelegate transformDelegate;
            private final BindingConfigPanel transformConfigPanel;

            private final IconButton moveUpButton;
            private final IconButton moveDownButton;

            TransformWrapperPanel(int transformIndex, BindingDesignDelegate transformDelegate) {
                this(transformIndex, transformDelegate, null);
            }

            /**
             * The config is deep-copied before "type" is removed, so the caller's object, such as
             * an entry of an existing config's transforms array, is not changed.
             */
            TransformWrapperPanel(int transformIndex, BindingDesignDelegate transformDelegate, JsonObject configObject) {
                super(new MigLayout("ins 0, gap 0"));
                setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500));

                this.transformIndex = transformIndex;
                this.transformDelegate = transformDelegate;
                JsonObject clone = null;
                if (configObject != null) {
                    clone = configObject.deepCopy();
                    clone.remove("type");
                }
                this.transformConfigPanel = transformDelegate.createEditingPane(BindingEditor.this);
                transformConfigPanel.initialize(clone);

                JPanel header = new JPanel(new MigLayout("ins 6"));
                header.setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
                JLabel title = new JLabel(BundleUtil.i18n(transformDelegate.getNameKey()));
                title.setFont(AbstractEditorFrame.HEADING);
                header.add(title, "pushx");

                moveUpButton = new IconButton(VectorIcons.get("arrow-up"), "words.up", this::moveUp);
                moveDownButton = new IconButton(VectorIcons.get("arrow-down"), "words.down", this::moveDown);

                header.add(moveUpButton);
                header.add(moveDownButton);
                header.add(new IconButton(VectorIcons.get("delete"), "words.delete", this::doDelete));
                add(header, "pushx, growx, wrap 8px");

                add(transformConfigPanel, "push, grow");
            }

            BindingDesignDelegate getTransform() { return transformDelegate; }

            BindingConfigPanel getConfigPanel() { return transformConfigPanel; }

            /**
             * Puts back the "type" key that the constructor removed. TransformsPanel.initialize
             * and configurePreviews read that key to find the delegate.
             */
            public JsonObject getConfig() {
                JsonObject object = transformConfigPanel.getConfig();
                object.addProperty("type", transformDelegate.getTypeId());
                return object;
            }

            private void doDelete() { removeTransform(transformIndex); }

            /**
             * Example with 3 transforms: wrapper 0 has up disabled, wrapper 2 has down disabled,
             * and wrapper 1 has both enabled.
             */
            void updateUpDownVisibility(int totalTransforms) {
                moveUpButton.setEnabled(transformIndex > 0);
                moveDownButton.setEnabled(transformIndex < totalTransforms - 1);
            }
            private void moveUp() { moveTransformUp(transformIndex); }
            private void moveDown() { moveTransformDown(transformIndex); }
        }

        private JComponent createNoTransformsPanel() {
            JPanel panel = new JPanel(new MigLayout("ins 0"));
            panel.add(new JButton(addTransformAction));
            return panel;
        }

        /**
         * Shared by the empty-state button and the add-another button. It opens the picker and
         * adds a transform only if one was chosen.
         */
        private final Action addTransformAction = new AbstractAction(BundleUtil.i18n("perspective.Binding.Transforms.AddButton")) {
            @Override public void actionPerformed(ActionEvent e) {
                new NewTransformPicker().pickTransformType()
                        .ifPresent(TransformsPanel.this::addTransform);
            }
        };

        /**
         * A modal dialog over the editor frame, so setVisible(true) in pickTransformType blocks
         * until the dialog is hidden. The selected flag tells the Select button apart from Cancel
         * or closing the window.
         */
        private class NewTransformPicker extends JDialog {
            ItemSelectionPanel<BindingDesignDelegate, JLabel> selectionPanel;
            private boolean selected = false;

            NewTransformPicker() {
                super(editorFrame, true);
                this.setTitle(BundleUtil.i18n("perspective.Binding.SelectTransform"));
                selectionPanel = new ItemSelectionPanel<>() {
                    @Override protected void configureItemLabel(BindingDesignDelegate item, JLabel label) {
                        super.configureItemLabel(item, label);
                        label.setIcon(item.getIcon());
                    }
                };
                selectionPanel.setPanelMaker(transform -> {
                    JLabel transformDescription = new JLabel();
                    transformDescription.setVerticalAlignment(SwingConstants.TOP);
                    transformDescription.setBorder(new EmptyBorder(0, 16, 0, 0)); // 16px on the left edge only
                    transformDescription.setText("<html>" + BundleUtil.i18n(transform.getDescriptionKey()));
                    return transformDescription;
                }, true);

                // Populate with registry items
                registry.getTransformTypes().forEach(selectionPanel::addItem);

                JPanel buttons = new JPanel(new MigLayout("ax trailing"));
                buttons.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));
                buttons.add(new JButton(cancelAction));
                JButton selectButton = new JButton(selectAction);
                buttons.add(selectButton);
                // Pressing Enter in the dialog triggers Select.
                getRootPane().setDefaultButton(selectButton);

                JPanel content = new JPanel(new MigLayout("ins 0"));
                content.add(selectionPanel, "push, grow, wrap 0");
                content.add(buttons, "growx");

                setContentPane(content);
                setSize(500, 300);
                CommonUI.centerComponent(this, editorFrame);

                // Queued on the event queue, so the first registered transform type is preselected
                // after the dialog's contents are built.
                EventQueue.invokeLater(() -> {
                    BindingDesignDelegate firstTransform = registry.getTransformTypes().iterator().next();
                    selectionPanel.setSelectedItem(firstTransform);
                });
            }

            /**
             * Returns empty unless Select hid the dialog, whatever item is highlighted.
             */
            Optional<BindingDesignDelegate> pickTransformType() {
                setVisible(true);
                return Optional.ofNullable(selected ? selectionPanel.getSelectedItem() : null);
            }

            private final Action cancelAction = new BaseAction("Actions.Cancel") {
                @Override public void actionPerformed(ActionEvent e) {
                    setVisible(false);
                };
            };

            private final Action selectAction = new BaseAction("perspective.Binding.SelectAddAction") {
                @Override public void actionPerformed(ActionEvent e) {
                    selected = true;
                    setVisible(false);
                }
            };
        }
    }

    /**
     * Holds the enabled and overlay opt-out checkboxes. The binding type's pane arranges them
     * through createOptionsPanel, so bindingPanel must already exist when this is built.
     */
    private class BindingOptionsPanel extends JPanel {
        JCheckBox enableBinding;
        JCheckBox overlayOptOut;

        BindingOptionsPanel() {
            super(new MigLayout("ins 0"));
            setOpaque(false);
            enableBinding = new JCheckBox(BundleUtil.i18n("words.enabled"));
            enableBinding.setOpaque(false);
            overlayOptOut = new JCheckBox(BundleUtil.i18n("perspective.Binding.OverlayOptOut"));
            overlayOptOut.setToolTipText(BundleUtil.i18n("perspective.Binding.OverlayOptOut.Tooltip"));
            overlayOptOut.setOpaque(false);

            JPanel optionsPanel = bindingPanel.createOptionsPanel(enableBinding, overlayOptOut);
            optionsPanel.setOpaque(false);

            JLabel title = new JLabel(BundleUtil.i18n("perspective.Binding.OptionsTitle"));
            title.setFont(AbstractEditorFrame.H3);

            add(title, "wrap");
            add(optionsPanel, "pushx, growx");
        }

        /**
         * With no config, the binding starts enabled and overlay opt-out starts unchecked.
         */
        void initialize(@Nullable BindingConfig config) {
            enableBinding.setSelected(config == null || config.isEnabled());
            overlayOptOut.setSelected(config != null && config.isOverlayOptOut());
        }

        void apply(@Nonnull BindingConfig config) {
            config.setEnabled(enableBinding.isSelected());
            config.setOverlayOptOut(overlayOptOut.isSelected());
        }
    }

    /**
     * Builds a new config on each call. The binding pane supplies type and config, then the
     * transforms panel, options panel and preview panel each write their own fields. It is called
     * when a session starts and on each updatePreview.
     */
    public BindingConfig apply() {
        BindingConfig config = new BindingConfig();
        config.type = bindingType.getTypeId();
        config.config = bindingPanel.getConfig();
        transforms.apply(config);
        options.apply(config);
        previewPanel.apply(config);
        return config;
    }

    // Updates from binding config editor components

    @Override
    public void notifyConfigChanged() {
        // Schedules the single shared updatePreview Runnable through EDTUtil.coalescingInvokeLater
        // with 1000 instead of running it right away.
        EDTUtil.coalescingInvokeLater(updatePreview, 1000);
    }

    @Override
    public boolean hasTransforms() {
        // Reads the live editors list, so it reflects additions and removals before the layout is
        // rebuilt.
        return !transforms.editors.isEmpty();
    }

    private final Runnable updatePreview = new Runnable() {
        @Override
        public void run() {
            // A scheduled run can arrive after dispose() has set bindingPanel to null; in that
            // case nothing is sent.
            if (bindingPanel != null) {
                // timed out, sync changes
                BindingConfig newConfig = apply(); // collect the current config from the editors
                BindingEditConfigUpdated msg = new BindingEditConfigUpdated(uuid, newConfig);

                // send config message
                editorFrame.getAdapter().sendRaw("binding-edit-config-updated", GSON.toJson(msg));
                // Rebuilds the preview labels from the config just sent, so the labels follow the
                // current transform list.
                previewPanel.configurePreviews(newConfig);
            }
        }
    };


    /**
     * The event bus calls this for each BindingEditValueUpdate posted while this editor is
     * registered. Updates whose id is not this editor's uuid are ignored, so several open editors
     * do not show each other's values.
     */
    @Subscribe
    public void onBindingPreviewValue(BindingEditValueUpdate update) {
        if (uuid.equals(update.id)) {
            previewPanel.onUpdateReceived(update);
        }
    }

    /**
     * A 50 by 12 arrow: a bar from x 0 to 40 between y 5 and 7, and a triangular head from x 40 to
     * its tip at (50, 6). It is drawn in Base500 between the preview labels.
     */
    private static final Icon TX_ARROW = new ShapeIcon(() -> {
        Path2D path = new Path2D.Double();
        path.moveTo(0, 5);
        path.lineTo(40, 5);
        path.lineTo(40, 7);
        path.lineTo(0, 7);
        path.closePath();
        path.moveTo(50, 6);
        path.lineTo(40,0);
        path.lineTo(40, 12);
        path.closePath();
        return path;
    }, IgnitionLookAndFeel.Colors.Base500, 50, 12);

}
