/*
 * Edits one named style resource in its own window, and a static map keeps at most one frame per
 * resource path. The resource's JSON is parsed into a style class config, and the window is built
 * around it: a list of variants with the base style first, and a holder that shows the selected
 * variant's editor. Swapping editors in the holder commits the outgoing editor into its variant
 * config. Apply commits the shown editor, copies the non-base variants into the config, serializes
 * it and writes it back while the project listener is disabled. External changes to the resource
 * rebuild the whole window, and closing the window drops its map entry and listener.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.util.AbstractChangeable;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.SingleProjectResourceListener;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.CamelCase;
import com.garvozo.perspective.common.config.styles.AnimationConfig;
import com.garvozo.perspective.common.config.styles.MediaFeature;
import com.garvozo.perspective.common.config.styles.MediaQueryConfig;
import com.garvozo.perspective.common.config.styles.PseudoSelector;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class NamedStyleEditorFrame extends AbstractEditorFrame {


    // HTML fragments used for the list item text
    private static final String LIST_ITEM_COLOR = "<span style=\"color: #AAAAAA;\">";
    /**
     * Swapped in for LIST_ITEM_COLOR by the renderer on selected rows, so the bracketed part turns
     * white.
     */
    private static final String SELECTED_ITEM_COLOR = "<span style=\"color: #FFFFFF;\">";
    /**
     * The renderer finds LIST_ITEM_COLOR by plain text replacement, so it must appear literally in
     * these templates; %s receives the selector's CSS form.
     */
    private static final String PSEUDO_TOSTRING = "<html>Element State " + LIST_ITEM_COLOR + "&nbsp;[%s]";
    private static final String MEDIA_TOSTRING = "<html>Media " + LIST_ITEM_COLOR + "&nbsp;[%s]";
    /**
     * Plain text with no color span, so selection leaves the base row's label unchanged.
     */
    private static final String BASE_TOSTRING = "Base Style";

    private static final Dimension PREF_SIZE = new Dimension( 1000, 750 );


    /**
     * Entries are added only by openEditor and removed by onWindowClosed or closeAll, so a second
     * open of the same path reuses the existing frame.
     */
    private static Map<ResourcePath, NamedStyleEditorFrame> FRAMES = new HashMap<>();


    /**
     * Calls doCancel on every open frame, then empties the map.
     */
    public static void closeAll() {
        FRAMES.values().forEach(NamedStyleEditorFrame::doCancel);
        FRAMES.clear();
    }

    static boolean isOpen(ResourcePath resourcePath) {
        return FRAMES.containsKey(resourcePath);
    }

    /**
     * Writes the open frame's current edits through doApply; does nothing when no frame exists for
     * the path.
     */
    static void commitIfOpen(ResourcePath resourcePath) {
        Optional.ofNullable(FRAMES.get(resourcePath))
            .ifPresent(NamedStyleEditorFrame::doApply);
    }


    private final ResourcePath resourcePath;
    private final DesignerContext context;
    private final Gson gson;

    private final SingleProjectResourceListener projectListener;

    /**
     * Replaced on every init, so it always reflects the most recently loaded resource data.
     */
    private StyleClassConfig styleClassConfig;

    /**
     * Shows one variant editor at a time; removing an editor from it commits that editor.
     */
    private HolderPanel<AbstractVariantEditor> editor;

    private VariantListModel listModel;
    private JList<VariantListItem> list;


    /**
     * Only openEditor calls this, after checking the map. init runs before the listener is
     * registered, so the first load never goes through the listener.
     */
    private NamedStyleEditorFrame(final DesignerContext context, final ProjectResource resource) {
        super(context.getFrame(), PREF_SIZE);
        setTitle(BundleUtil.i18n("perspective.NamedStyles.EditorTitle", resource.getResourceName()));
        this.context = context;
        this.resourcePath = resource.getResourcePath();
        this.gson = PerspectiveModule.createPerspectiveCompatibleGson();

        init(resource);

        // On a change to this resource, the rebuild is posted to the event queue, and init
        // replaces the whole content pane. The second callback cancels the frame.
        projectListener = SingleProjectResourceListener.create(
            resource.getResourcePath(),
            newResource -> EventQueue.invokeLater(() -> {
                init(newResource);
                revalidate();
                repaint();
            }),
            this::doCancel
        );
        context.getProject().addProjectResourceListener(projectListener);
    }

    /**
     * Parse the resource data and initialize the component graph with its style class data.
     *
     * @param resource the named style resource
     */
    private void init(ProjectResource resource) {
        // use "style.json" data if present, else fall back to the resource's default data
        byte[] data = resource.getDataKeys().contains("style.json")
            ? resource.getData("style.json")
            : resource.getData();
        // A null array would fail in the ByteArrayInputStream constructor even with assertions
        // disabled.
        assert data != null;
        Reader reader = new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8);
        // A null result is replaced with a config that has only an empty base variant, so the list
        // always has a row at index 0.
        styleClassConfig = gson.fromJson(reader, StyleClassConfig.class);
        if (styleClassConfig == null) {
            // create a default config
            styleClassConfig = new StyleClassConfig(new StyleVariantConfig());
        }
        // Replacing the content pane discards the previous list, model and editors, including any
        // uncommitted edits in them.
        setContentPane(initComponents(styleClassConfig));
    }

    private JPanel initComponents(StyleClassConfig config) {
        JLabel header = new AntialiasLabel(BundleUtil.i18n("perspective.NamedStyles.HeaderTitle"));
        header.setFont(TITLE);
        header.setForeground(GRAY4);
        JLabel blurb = new JLabel("<html><p>" + BundleUtil.i18n("perspective.NamedStyles.HeaderBlurb"));

        JPanel top = new JPanel(new MigLayout());
        top.setOpaque(false);
        top.setBorder(new MatteBorder(0, 0, 1, 0, GRAY3));
        top.add(header, "growx, wrap");
        top.add(blurb, "push, grow");

        // listModel and list are fields read by the actions when they run, so after a rebuild the
        // actions act on the new list.
        listModel = new VariantListModel(config);
        list = new JList<>(listModel);
        list.setCellRenderer(new VariantRenderer());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.addListSelectionListener(e -> updateSelectionLater.run());

        JPanel listPanel = new JPanel(new MigLayout());
        listPanel.setOpaque(false);
        listPanel.add(new HeaderLabel("Style Rules"), "spanx 2, wrap");
        listPanel.add(new JScrollPane(list), "push, grow");
        // The action fields are instance initializers, so they are set before the constructor body
        // calls init, even those declared further down.
        listPanel.add(JideToolbarButton.newVerticalToolbar(add, remove, up, down), "ay 0%");

        // onComponentRemoved commits the outgoing editor, so changing the selection stores that
        // variant's edits before another editor is shown.
        editor = new HolderPanel<AbstractVariantEditor>() {
            {
                setOpaque(false);
            }
            @Override
            protected void onComponentRemoved(AbstractVariantEditor oldComponent) {
                // commit editor state to the variant
                oldComponent.commit();
            }
        };

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, listPanel, editor);
        split.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        split.setOneTouchExpandable(false);
        split.setOpaque(false);
        split.setDividerLocation(200);

        JPanel main = new JPanel(new MigLayout("ins 0"));
        main.add(top, "growx, wrap");
        main.add(split, "push, grow, wrap");
        main.add(createBottomButtonPanel(), "growx");

        // Selecting row 0 once the list is shown triggers updateSelection, which places the base
        // editor in the holder.
        EDTUtil.invokeAfterFirstDisplayed(list, () -> list.setSelectedIndex(0));

        return main;
    }


    private Runnable updateSelectionLater = EDTUtil.memoize(this::updateSelection);

    /**
     * Row 0 is the base style, so it cannot be removed or moved. Up needs an index above 1 so
     * nothing moves above the base. Down needs a row that is not the base and not last. With 4
     * rows and index 3, remove and up are enabled and down is not. With no selection (index -1),
     * all three are disabled.
     */
    private void updateSelection() {
        int index = list.getSelectedIndex();
        remove.setEnabled(index > 0);
        up.setEnabled(index > 1);
        down.setEnabled(index > 0 && index < listModel.getSize() - 1);

        VariantListItem variant = list.getSelectedValue();
        if (variant != null) {
            editor.setComponent(variant.getEditor());
        } else {
            editor.setComponent(null);
        }
    }

    /**
     * Shows a popup with the two add actions just below the clicked button.
     */
    private final Action add = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            Component component = (Component) e.getSource();
            JPopupMenu menu = new JPopupMenu();
            menu.add(listModel.addElementState);
            menu.add(listModel.addMediaQuery);
            menu.show(component, 0, component.getHeight());
        }
    };
    /**
     * Reselecting the same index moves the selection to the row that slid into its place. When the
     * removed row was last, no reselect is requested.
     */
    private final Action remove = BaseAction.create("Actions.Remove", JideToolbarButton.DELETE_ICON,
        () -> {
            int index = list.getSelectedIndex();
            listModel.remove(index);
            if (index < listModel.getSize()) {
                Later.select(list, index);
            }
        });

    /**
     * After the swap, the moved item sits at index - 1, so that row is selected.
     */
    private final Action up = BaseAction.create("Actions.Up", JideToolbarButton.MOVE_UP_ICON,
        () -> {
            int index = list.getSelectedIndex();
            listModel.moveUp(index);
            Later.select(list, index -1);
        });

    /**
     * An existing frame is restored from the minimized state and brought forward instead of being
     * rebuilt.
     */
    public static void openEditor(final DesignerContext context, final ProjectResource resource) {
        if (FRAMES.containsKey(resource.getResourcePath())) {
            var frame = FRAMES.get(resource.getResourcePath());
            frame.setExtendedState(Frame.NORMAL);
            frame.toFront();
        } else {
            FRAMES.put(resource.getResourcePath(), new NamedStyleEditorFrame(context, resource));
        }
    }


    private final Action down = BaseAction.create("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON,
        () -> {
            int index = list.getSelectedIndex();
            listModel.moveDown(index);
            Later.select(list, index + 1);
        });



    /**
     * Base of the three variant editors. It owns the animated checkbox and a holder for the inner
     * style editor. commit writes the inner editor's state and then the subclass's selector
     * options into the same variant.
     */
    private abstract class AbstractVariantEditor extends JPanel {

        protected final StyleVariantConfig variant;

        protected JCheckBox animated;

        protected HolderPanel<StyleEditorBase> styleEditor;

        StyleEditorStandard standardEditor;
        StyleEditorAnimated animatedEditor;

        protected AbstractVariantEditor(LayoutManager layout, StyleVariantConfig variant) {
            super(layout);
            setOpaque(false);
            this.variant = variant;

            animated = new SelfDescribingCheckBox(variant.isAnimated());

            // The initial inner editor is stored in standardEditor or animatedEditor, so toggling
            // back to it reuses the same editor and keeps its edits.
            if (variant.isAnimated()) {
                // Only the editor matching the variant's current mode is built up front; the other
                // one is created on the first toggle.
                animatedEditor = new StyleEditorAnimated(variant.animation);
            } else {
                standardEditor = new StyleEditorStandard(variant.style);
            }
            styleEditor = new HolderPanel<>(null,
                variant.isAnimated()
                    ? animatedEditor
                    : standardEditor);
            styleEditor.setOpaque(false);

            // Each mode's editor is created at most once and then kept, so switching back and
            // forth keeps edits in both. commit uses only the one currently shown. The standard
            // editor falls back to empty declarations when the variant has no style.
            Listen.toStateChange(animated, selected -> {
                if (selected) {
                    if (animatedEditor == null) {
                        // without an existing animation, start with empty keyframes at 0 and 100
                        AnimationConfig animationConfig = variant.animation;
                        if (animationConfig == null) {
                            animationConfig = new AnimationConfig();
                            animationConfig.keyframes.put(0, new StyleDeclarations());
                            animationConfig.keyframes.put(100, new StyleDeclarations());
                        }
                        animatedEditor = new StyleEditorAnimated(animationConfig);
                    }
                    styleEditor.setComponent(animatedEditor);
                } else {
                    if (standardEditor == null) {
                        StyleDeclarations style = variant.style;
                        if (style == null) {
                            style = new StyleDeclarations();
                        }
                        standardEditor = new StyleEditorStandard(style);
                    }
                    styleEditor.setComponent(standardEditor);
                }
            });
        }

        /**
         * Final, so every subclass commits the inner editor before applyOptions runs.
         */
        public final void commit() {
            styleEditor.getComponent()
                .commit(variant);
            applyOptions(variant);
        }

        protected abstract void applyOptions(StyleVariantConfig variant);

    }

    private class BaseStyleEditor extends AbstractVariantEditor {

        BaseStyleEditor(StyleVariantConfig variant) {
            super(new MigLayout(), variant);

            add(HeaderLabel.forKey("perspective.NamedStyles.Animated"), "ax 100%, wrap 0");
            add(animated, "ax 100%, wrap");
            add(styleEditor, "push, grow");
        }

        /**
         * Leaves pseudo and media as they are.
         */
        @Override
        protected void applyOptions(StyleVariantConfig variant) {
        }

        @Override
        public String toString() {
            return BASE_TOSTRING;
        }


    }

    private class PseudoStyleEditor extends AbstractVariantEditor {
        private final JComboBox<PseudoSelector> pseudo;

        PseudoStyleEditor(StyleVariantConfig variant) {
            super(new MigLayout(), variant);
            pseudo = new JComboBox<>(PseudoSelector.values());
            pseudo.setSelectedItem(variant.pseudo);
            pseudo.setRenderer(new CamelCaseRenderer());

            add(HeaderLabel.forKey("perspective.NamedStyles.Pseudo"));
            add(HeaderLabel.forKey("perspective.NamedStyles.Animated"), "wrap 0");

            add(pseudo, "gapleft 4px");
            add(animated, "wrap");
            add(styleEditor, "spanx 2, push, grow");

            // A selection change fires a "toString" property change. VariantListItem turns it into
            // a state change, and the model then repaints that row.
            Listen.toStateChange(pseudo, state -> this.firePropertyChange("toString", null, pseudo.getSelectedItem()));
        }

        @Override
        protected void applyOptions(StyleVariantConfig variant) {
            // Setting pseudo and clearing media keeps the variant of exactly one kind, which
            // getEditor relies on to pick this editor again.
            variant.pseudo = (PseudoSelector) pseudo.getSelectedItem();
            assert variant.pseudo != null;
            variant.media = null;
        }

        @Override
        public String toString() {
            // uses the combo box selection rather than the variant config
            PseudoSelector selectedItem = (PseudoSelector) pseudo.getSelectedItem();
            String pseudo = selectedItem == null ? "?" : selectedItem.getCss();
            return String.format(PSEUDO_TOSTRING, pseudo);
        }

    }

    /**
     * Shows enum constants in the form produced by camelCaseToCss instead of their Java names.
     */
    private class CamelCaseRenderer extends ComboListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                      boolean cellHasFocus) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(CamelCase.camelCaseToCss(value.toString()));
            return this;
        }
    }

    private class MediaQueryStyleEditor extends AbstractVariantEditor {
        private final JComboBox<MediaFeature> mediaFeature;
        private final JTextField mediaValue;

        /**
         * variant.media is dereferenced here; getEditor reaches this editor only when pseudo is
         * null and media is not.
         */
        MediaQueryStyleEditor(StyleVariantConfig variant) {
            super(new MigLayout(), variant);

            mediaFeature = new JComboBox<>(MediaFeature.values());
            mediaFeature.setSelectedItem(variant.media.feature);
            mediaFeature.setRenderer(new CamelCaseRenderer());

            mediaValue = new JTextField(8);
            mediaValue.setText(variant.media.value);
            mediaValue.setHorizontalAlignment(JTextField.TRAILING);

            add(HeaderLabel.forKey("perspective.NamedStyles.MediaQuery"));
            add(HeaderLabel.forKey("perspective.NamedStyles.Animated"), "wrap 0");

            add(mediaFeature, "gapleft 4px, split 3");
            add(new JLabel("="));
            add(mediaValue);
            add(animated, "wrap");
            add(styleEditor, "spanx 2, push, grow");

            Listen.toStateChange(mediaFeature, state -> this.firePropertyChange("toString", null, mediaFeature.getSelectedItem()));
            // toString shows only the feature, so typing a value repaints the row with the same
            // label.
            Listen.toDocumentChange(mediaValue, s -> this.firePropertyChange("toString", null, s));

        }

        @Override
        protected void applyOptions(StyleVariantConfig variant) {
            // Builds a new media config from the combo and the text field and clears pseudo, so
            // the variant stays a media-only variant.
            variant.media = new MediaQueryConfig(
                (MediaFeature) mediaFeature.getSelectedItem(),
                mediaValue.getText());
            variant.pseudo = null;
        }

        @Override
        public String toString() {
            // uses the combo box selection rather than the variant config
            MediaFeature selectedItem = (MediaFeature) mediaFeature.getSelectedItem();
            String media = selectedItem == null ? "?" : selectedItem.getCss();
            return String.format(MEDIA_TOSTRING, media);
        }

    }

    /**
     * Pairs a variant config with an editor that is created lazily and then cached. Its change
     * events tell the list model when this row's label changes.
     */
    private class VariantListItem extends AbstractChangeable {

        final StyleVariantConfig variant;
        AbstractVariantEditor editor;

        private VariantListItem(StyleVariantConfig variant) {
            this.variant = variant;
        }

        private AbstractVariantEditor getEditor() {
            if (editor == null) {
                // Both selectors null means the base editor, and a non-null pseudo wins over
                // media. Only the remaining case, with media set, gets the media editor.
                if (variant.media == null && variant.pseudo == null) {
                    // we have the base style
                    editor = new BaseStyleEditor(variant);
                } else if (variant.pseudo != null) {
                    editor = new PseudoStyleEditor(variant);
                } else {
                    editor = new MediaQueryStyleEditor(variant);
                }
                // Registered once per item because the editor is created only once.
                editor.addPropertyChangeListener("toString", e -> fireStateChanged());
            }
            return editor;
        }

        @Override
        public String toString() {
            // Before any editor exists, the label is derived from the config. Afterwards the
            // editor's live combo selection is used.
            if (editor != null) {
                return editor.toString();
            } else if (variant.media != null) {
                return String.format(MEDIA_TOSTRING, variant.media.feature.getCss());
            } else if (variant.pseudo != null) {
                return String.format(PSEUDO_TOSTRING, variant.pseudo.getCss());
            } else {
                return BASE_TOSTRING;
            }
        }
    }

    private class VariantRenderer extends DefaultListCellRenderer {

        private VariantRenderer() {
            // add a bit of separation between list items
            setBorder(new EmptyBorder(0, 0, 2, 0));
        }


        @Override
        public Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

            // The superclass call sets this component's border on every call, so the compound
            // border set for row 0 does not carry over to other rows.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (isSelected) {
                // make dark text white
                String text = Objects.toString(value, "");
                // Only labels containing LIST_ITEM_COLOR change, which excludes the base row.
                text = StringUtils.replace(text, LIST_ITEM_COLOR, SELECTED_ITEM_COLOR);
                setText(text);
            }

            // Adds a gray rule and a 2-pixel gap under row 0, separating the base style from the
            // variants.
            if (index == 0) {
                // extra border for the base item to separate it
                Border b = getBorder();
                Border compound = IgnitionSwingUtilities.compoundBorder(
                    b,
                    new MatteBorder(0, 0, 1, 0, Color.LIGHT_GRAY),
                    new EmptyBorder(0, 0, 2, 0)
                );
                setBorder(compound);
            }

            return this;
        }


    }

    /**
     * Holds the base item at index 0 and the variants after it. remove, moveUp and moveDown refuse
     * any index that would touch row 0, and add always appends, so the base stays first.
     */
    private class VariantListModel extends AbstractListModel<VariantListItem> {

        List<VariantListItem> variants;

        VariantListModel(StyleClassConfig config) {
            variants = new ArrayList<>();
            // add the base variant first
            variants.add(new VariantListItem(config.base));
            variants.addAll(config.variants.stream().map(VariantListItem::new).collect(Collectors.toList()));
            // Items added later through add get the same listener.
            variants.forEach(v -> v.addChangeListener(this::onVariantChanged));
        }

        private void onVariantChanged(ChangeEvent e) {
            // editor changing its toString() causes a content change
            VariantListItem item = (VariantListItem) e.getSource();
            // A change from an item no longer in the list (index -1) is ignored.
            int index = variants.indexOf(item);
            if (index >= 0) {
                fireContentsChanged(this, index, index);
            }
        }

        /**
         * A new media variant starts as min-width with "300px" and empty declarations, is
         * appended, and is then selected.
         */
        final Action addMediaQuery = new AbstractAction("Media Query") {
            @Override
            public void actionPerformed(ActionEvent e) {
                StyleVariantConfig variant = new StyleVariantConfig();
                variant.media = new MediaQueryConfig(MediaFeature.minWidth, "300px");
                variant.style = new StyleDeclarations();
                int newIndex = NamedStyleEditorFrame.VariantListModel.this.add(variant);
                Later.select(NamedStyleEditorFrame.this.list, newIndex);
            }
        };
        final Action addElementState = new AbstractAction("Element State") {
            @Override
            public void actionPerformed(ActionEvent e) {
                StyleVariantConfig variant = new StyleVariantConfig();
                // A new element-state variant starts with the active selector and empty
                // declarations.
                variant.pseudo = PseudoSelector.active;
                variant.style = new StyleDeclarations();
                int newIndex = NamedStyleEditorFrame.VariantListModel.this.add(variant);
                Later.select(NamedStyleEditorFrame.this.list, newIndex);
            }
        };


        /**
         * Returns the old size as the new index; with 3 rows, the item lands at index 3.
         */
        private int add(StyleVariantConfig variant) {
            int index = variants.size();
            VariantListItem listItem = new VariantListItem(variant);
            listItem.addChangeListener(this::onVariantChanged);
            variants.add(listItem);
            fireIntervalAdded(this, index, index);
            return index;
        }

        /**
         * Index 0 (the base) and -1 (no selection) are ignored.
         */
        private void remove(int index) {
            if (index > 0) {
                variants.remove(index);
                fireIntervalRemoved(this, index, index);
            }
        }

        /**
         * Swaps by taking out the item above and reinserting it at index. With index 3, item 2 is
         * removed and reinserted at 3, so the moved item now sits at 2, and rows 2 to 3 are
         * repainted.
         */
        private void moveUp(int index) {
            if (index > 1) {
                VariantListItem displaced = variants.remove(index - 1);
                variants.add(index, displaced);
                fireContentsChanged(this, index - 1, index);
            }
        }

        /**
         * Takes the item out and reinserts it one place later. With index 1 of 4 rows, it ends up
         * at index 2, and rows 1 to 2 are repainted.
         */
        public void moveDown(int index) {
            if (index < variants.size() - 1 && index > 0) {
                VariantListItem toMove = variants.remove(index);
                variants.add(index + 1, toMove);
                fireContentsChanged(this, index, index + 1);
            }
        }

        @Override
        public int getSize() {
            return variants.size();
        }

        @Override
        public VariantListItem getElementAt(int index) {
            return variants.get(index);
        }

        /**
         * Returns a new list of configs without the base, which doApply puts into the config's
         * variants.
         */
        public List<StyleVariantConfig> getVariants() {
            return variants.stream().skip(1).map(listItem -> listItem.variant).collect(Collectors.toList());
        }
    }

    /**
     * Apply clicked. Commit all data in the current frame and return.
     */
    @Override
    protected void doApply() {
        // commit UI state to our variants
        Optional.ofNullable(editor.getComponent())
            .ifPresent(AbstractVariantEditor::commit);
        // transfer variants into our config object
        styleClassConfig.variants.clear();
        // Editors that are not shown were already committed when they left the holder. The base
        // item wraps styleClassConfig.base itself, so base edits are already in the config and are
        // not copied.
        styleClassConfig.variants.addAll(listModel.getVariants());

        String json = gson.toJson(styleClassConfig);
        // The listener is off while this frame writes its own change, and finally turns it back on
        // even if the write throws.
        projectListener.setEnabled(false);
        try {
            // All existing data keys are cleared and only "style.json" is written, which is the
            // key init reads first.
            context.getProject().createOrModify(resourcePath, builder -> builder
                .setApplicationScope(1)
                .clearData()
                .putData("style.json", json.getBytes(StandardCharsets.UTF_8)));
        } finally {
            projectListener.setEnabled(true);
        }
    }

    @Override
    protected void onWindowClosed() {
        // Removing the entry lets the next openEditor build a fresh frame, and detaching the
        // listener stops reloads into a closed window.
        FRAMES.remove(resourcePath);
        context.getProject()
            .removeProjectResourceListener(projectListener);
    }
}
