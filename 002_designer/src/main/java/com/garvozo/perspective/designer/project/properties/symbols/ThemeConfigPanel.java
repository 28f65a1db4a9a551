/*
 * Edits a theme node's config in place: four color pickers and two checkboxes each write their
 * value straight into the config and then refresh the undo and revert actions. setNode must run
 * first, and it rebuilds the whole form for the new node. Undo copies the node's committed
 * snapshot back into the config, and revert copies the node's default theme; each then refreshes
 * the fields from the config. The nested ColorPicker keeps a hex text field and its picker model
 * in step in both directions.
 */
package com.garvozo.perspective.designer.project.properties.symbols;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.perspective.common.config.symbols.SymbolThemeConfig;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.garvozo.perspective.designer.styles.editors.ColorPickerTextField;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

public class ThemeConfigPanel extends JPanel {

    SymbolThemeNode node;
    ColorPicker primary;
    ColorPicker secondary;
    ColorPicker tertiary;
    ColorPicker stroke;
    JCheckBox animation;
    JCheckBox flashing;

    public ThemeConfigPanel() {
        super();
        // Two equal, filling columns with wrap 2, so labels and editors fill the grid two per row.
        setLayout(new MigLayout("ins 0, wrap 2", "[fill, grow][fill, grow]"));
    }

    /**
     * Rebuilds the form to edit the given theme node.
     *
     * @param node The node to use in the form.
     */
    public void setNode(SymbolThemeNode node) {
        this.node = node;
        removeAll();
        generateContent();
        revalidate();
    }

    private void generateContent() {
        add(createHeader(), "wrap 8px, spanx 2");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.PrimaryColor")));
        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.SecondaryColor")));

        SymbolThemeConfig config = node.getConfig();
        primary = new ColorPicker();
        primary.setColor(config.getPrimaryColor());
        // Each picker's initial color is set before this listener is added, so populating the form
        // does not write back into the config.
        primary.getPickerModel().addChangeListener(e -> {
            DefaultColorSelectionModel model = (DefaultColorSelectionModel) e.getSource();
            config.setPrimaryColor(model.getSelectedColor());
            maybeEnableActions();
        });

        add(primary);

        secondary = new ColorPicker();
        secondary.setColor(config.getSecondaryColor());
        secondary.getPickerModel().addChangeListener(e -> {
            DefaultColorSelectionModel model = (DefaultColorSelectionModel) e.getSource();
            config.setSecondaryColor(model.getSelectedColor());
            maybeEnableActions();
        });

        add(secondary, "wrap 16px");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.TertiaryColor")));
        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.StrokeColor")));

        tertiary = new ColorPicker();
        tertiary.setColor(config.getTertiaryColor());
        tertiary.getPickerModel().addChangeListener(e -> {
            DefaultColorSelectionModel model = (DefaultColorSelectionModel) e.getSource();
            config.setTertiaryColor(model.getSelectedColor());
            maybeEnableActions();
        });
        add(tertiary);

        stroke = new ColorPicker();
        stroke.setColor(config.getStrokeColor());
        stroke.getPickerModel().addChangeListener(e -> {
            DefaultColorSelectionModel model = (DefaultColorSelectionModel) e.getSource();
            config.setStrokeColor(model.getSelectedColor());
            maybeEnableActions();
        });
        add(stroke, "wrap 16px");

        animation = new JCheckBox(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.EnableAnimation"));
        animation.setSelected(config.isEnableAnimation());
        animation.addItemListener(e -> {
            config.setEnableAnimation(e.getStateChange() == ItemEvent.SELECTED);
            maybeEnableActions();
        });

        add(animation);

        flashing = new JCheckBox(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.EnableFlashing"));
        // Unlike animation, this listener is attached before setSelected, so a true flag fires it
        // once and writes the same value back; a false flag causes no event because the box starts
        // unselected.
        flashing.addItemListener(e -> {
            config.setEnableFlashing(e.getStateChange() == ItemEvent.SELECTED);
            maybeEnableActions();
        });
        flashing.setSelected(config.isEnableFlashing());
        add(flashing);

        // Sets the initial enabled state of undo and revert for this node.
        maybeEnableActions();
    }

    /**
     * Actions are fields shared across rebuilds; each setNode makes new buttons bound to these
     * same Action objects.
     */
    private final Action undo = new AbstractAction("", VectorIcons.get("undo")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Copies values into the existing config instead of replacing it, so the node keeps
            // the same instance. Refreshing the fields fires the picker and checkbox listeners,
            // which write the same values back, before the final enable refresh.
            updateConfig(node.getCopy());
            maybeUpdateFields();
            maybeEnableActions();
        }
    };

    private final Action revert = new AbstractAction("", VectorIcons.get("revert")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Only reachable when revert is enabled, which requires a non-null default.
            updateConfig(node.getDefault());
            maybeUpdateFields();
            maybeEnableActions();
        }
    };

    private JPanel createHeader() {
        JPanel panel = new JPanel(new MigLayout("ins 0"));
        String title = BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.Header");
        panel.add(new HeaderLabel(title), "pushx, growx");

        JButton undoButton = new JButton(undo);
        undoButton.setToolTipText(BundleUtil.i18n("words.undo"));
        panel.add(undoButton, "ax 100%, gapx 4, w 24!, h 24!");
        // Starts disabled; generateContent recomputes it once the form is built.
        undo.setEnabled(false);


        JButton revertButton = new JButton(revert);
        revertButton.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.ThemePanel.Revert.Tooltip"));
        panel.add(revertButton, "ax 100%, w 24!, h 24!");

        return panel;
    }

    /**
     * Copies the four colors and both flags; the theme's name is left as it is.
     */
    private void updateConfig(SymbolThemeConfig src) {
        SymbolThemeConfig config = node.getConfig();

        config.setPrimaryColor(src.getPrimaryColor());
        config.setSecondaryColor(src.getSecondaryColor());
        config.setTertiaryColor(src.getTertiaryColor());
        config.setStrokeColor(src.getStrokeColor());
        config.setEnableFlashing(src.isEnableFlashing());
        config.setEnableAnimation(src.isEnableAnimation());
    }

    private void maybeEnableActions() {
        undo.setEnabled(node.isDirty());
        // Identity check: a node that wraps the default theme object itself cannot be reverted.
        revert.setEnabled(node.getDefault() != null && node.getDefault() != node.getConfig());
    }

    private void maybeUpdateFields() {
        SymbolThemeConfig config = node.getConfig();
        primary.setColor(config.getPrimaryColor());
        secondary.setColor(config.getSecondaryColor());
        tertiary.setColor(config.getTertiaryColor());
        stroke.setColor(config.getStrokeColor());
        animation.setSelected(config.isEnableAnimation());
        flashing.setSelected(config.isEnableFlashing());
    }

    /**
     * Color text field that keeps its text and its color picker in sync.
     */
    private static class ColorPicker extends ColorPickerTextField {

        private final transient DocumentListener textListener = new CatchAllListener() {
            @Override
            protected void onChange() {
                updateColorEditor();
            }
        };

        /**
         * Writes the picked color as "#" plus hex and recolors the swatch; the text listener is
         * detached meanwhile so the new text is not parsed back into the model.
         */
        private final transient ChangeListener colorChangeListener = e -> {
            getDocument().removeDocumentListener(textListener);
            Color selectedColor = getPickerModel().getSelectedColor();
            setText("#" + TypeUtilities.colorToHex(selectedColor));
            getColorPicker().setBackground(selectedColor);
            getDocument().addDocumentListener(textListener);
        };


        public ColorPicker() {
            super();
            getDocument().addDocumentListener(textListener);
            getPickerModel().addChangeListener(colorChangeListener);
        }

        /**
         * The change listener is detached while the model is set, so text typed by the user is not
         * overwritten by its reformatted hex. When the conversion throws ClassCastException, the
         * model keeps its last color and only the swatch switches to the editor background.
         */
        private void updateColorEditor() {
            String text = getText();
            try {
                Color color = TypeUtilities.toColor(text);
                DefaultColorSelectionModel pickerModel = getPickerModel();
                pickerModel.removeChangeListener(colorChangeListener);
                pickerModel.setSelectedColor(color);
                getColorPicker().setBackground(color);
                pickerModel.addChangeListener(colorChangeListener);
            } catch (ClassCastException ignored) {
                getColorPicker().setBackground(DeclarationBlockEditor.BACKGROUND);
            }
        }

        /**
         * Sets model, text and swatch explicitly instead of relying on the model's change
         * listener.
         */
        public void setColor(Color color) {
            getPickerModel().setSelectedColor(color);
            setText("#" + TypeUtilities.colorToHex(color));
            getColorPicker().setBackground(color);
        }

        /**
         * Returns the model's color, meaning the last color that parsed, not the raw text.
         */
        public Color getColor() {
            return getPickerModel().getSelectedColor();
        }
    }

}
