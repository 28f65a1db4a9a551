/*
 * Swing panel for editing entries of the "pipes" array property on one or more selected
 * components. A selection list is normalized so that a component with no chosen pipes stands for
 * all of its pipes. The first selected pipe of the first component becomes the primary pipe, whose
 * stored values fill the fields. Each field implements UpdatableField and is refreshed from the
 * primary component's props with writes switched off. A user edit is then written to every
 * selected pipe of every selected component. Property-update events and selection changes trigger
 * a re-read. A layout rebuild happens only when the effective appearance or the single/multiple
 * mode changes.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.styles.StyleAttribute;
import com.garvozo.perspective.common.messages.property.WritePropertyChange;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.styles.editors.ColorAttributeEditor;
import com.garvozo.perspective.designer.workspace.PipeSelectionDetail;
import com.garvozo.perspective.designer.workspace.events.SelectionPropertyUpdateEvent;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

class PipeEditor extends JPanel {
    /**
     * Every property path read or written is built under this array name. For example,
     * formatAttributeName(2, "width") yields "pipes[2].width".
     */
    private static final String rootProp = "pipes";

    /**
     * MigLayout constraint strings. columnOne and columnTwo share size group "a", so the paired
     * fields get equal widths, and columnTwo wraps to the next row.
     */
    private static final String fullWidth = "span, growx";
    private static final String fullWidthInner = "pushx, growx, sgx a, wrap";
    private static final String columnOne = "growx, sgx a";
    private static final String columnTwo = "growx, wrap, sgx a";
    private static final String innerPanel = "ins 0, gapy 0";

    /**
     * These are the option values written for appearance and the strings compared against the
     * effective appearance when choosing the layout.
     */
    private static final String PID = "p&id";
    private static final String MIMIC = "mimic";
    private static final String SIMPLE = "simple";

    /**
     * Order matters because FieldComboBox defaults are indexes into these arrays. Default 3 here
     * is mimic, and default 0 in the other two arrays is none and solid.
     */
    private static final FieldOption[] APPEARANCES = {
        FieldOption.APPEARANCE_AUTO, FieldOption.APPEARANCE_PID, FieldOption.APPEARANCE_SIMPLE,
        FieldOption.APPEARANCE_MIMIC
    };
    private static final FieldOption[] ARROW = {
        FieldOption.ARROW_NONE, FieldOption.ARROW_INWARD, FieldOption.ARROW_OUTWARD
    };
    private static final FieldOption[] LINE_VARIANTS = {
        FieldOption.LINE_SOLID, FieldOption.LINE_DASHED, FieldOption.LINE_ARROW, FieldOption.LINE_WAVY
    };
    private static final LoggerEx log = LogUtil.getModuleLogger("perspective", "PipeEditor");


    private final transient DesignAdapter adapter;
    /**
     * Serializes each JsonPrimitive into the JSON text carried by WritePropertyChange.
     */
    private final transient Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
    /**
     * Normalized selection, in which empty selections are already expanded. Both writeValue and
     * onPropertiesUpdated iterate it.
     */
    private transient List<PipeSelectionDetail> pipeSelectionDetailList;
    /**
     * Holds the appearance the current layout was built for. Its initial "SIMPLE" differs by case
     * from the constants, so a first fetched value such as "simple" forces a build.
     */
    private String effectivePipeAppearance = "SIMPLE";
    /**
     * Props of the primary component, read by readString and readBoolean. It stays null until the
     * first successful updateProps.
     */
    private JsonObject props;
    /** Index of the primary selected pipe, whose values are shown in the fields. */
    private int primaryPipeIndex = -1;
    /**
     * These three values are compared in updatePipeSelection to decide whether props must be
     * reloaded.
     */
    private int pipeCount = 0;
    private String primaryComponentPath = "";
    /**
     * Cleared while updatePipeEditor pushes stored values into the fields. Listener callbacks
     * fired by that refresh, such as a combo box's action event, therefore reach writeValue and
     * write nothing.
     */
    private boolean writesEnabled = true;

    /**
     * Shown only when more than one pipe is selected. Its visibility also records which mode the
     * current layout was built for.
     */
    private final JLabel multiEditLabel = new JLabel();

    /**
     * Name is written as a string. The width field sets writeFloat, so numeric text is written as
     * a number and its default is "10".
     */
    private final FieldInput nameField = new FieldInput("perspective.PipeEditor.NameField.Name", "name", "", false);
    private final FieldCheckbox visibleField =
        new FieldCheckbox("visible", true, i18n("perspective.PipeEditor.VisibleField.Desc"));
    /**
     * Falls back to option index 3 (mimic) when the stored appearance is missing or unknown. It
     * uses the plain border because none of its options has an icon.
     */
    private final FieldComboBox appearanceField = new FieldComboBox(
        "perspective.PipeEditor.AppearanceField.Name",
        "appearance",
        APPEARANCES, 3, true
    );

    private final FieldInput widthField =
        new FieldInput("perspective.PipeEditor.WidthField.Name", "width", "10", true);

    private final FieldComboBox lineVariantField = new FieldComboBox(
        "perspective.PipeEditor.LineVariantField.Name",
        "lineVariant",
        LINE_VARIANTS, 0, false
    );
    private final ColorFieldInput fillField =
        new ColorFieldInput("perspective.PipeEditor.FillField.Name", StyleAttribute.fill);
    private final ColorFieldInput strokeField =
        new ColorFieldInput("perspective.PipeEditor.StrokeField.Name", StyleAttribute.stroke);

    private final FieldComboBox startField =
        new FieldComboBox("perspective.PipeEditor.StartField.Name", "start", ARROW, 0, false);
    private final FieldComboBox endField =
        new FieldComboBox("perspective.PipeEditor.EndField.Name", "end", ARROW, 0, false);

    private final FieldCheckbox flangeField =
        new FieldCheckbox("flanges", true, i18n("perspective.PipeEditor.FlangesField.Desc"));

    /**
     * Every field here is refreshed in updatePipeEditor, including fields not currently added to
     * the layout.
     */
    private final transient UpdatableField[] updatableFields = {
        nameField,
        appearanceField,
        widthField,
        lineVariantField,
        fillField,
        strokeField,
        startField,
        endField,
        visibleField,
        flangeField,
    };

    /**
     * Runs updatePipeSelection against the initial count 0, index -1 and path "". An empty
     * selection therefore matches that state and loads nothing.
     */
    public PipeEditor(DesignAdapter adapter,List<PipeSelectionDetail> pipeSelectionDetailList) {
        super(new MigLayout("gap unrel"));
        this.adapter = adapter;
        updatePipeSelection(pipeSelectionDetailList);
    }

    /**
     * @param pipeSelectionDetailList
     * A detail with no selected pipes includes all pipes of its component
     */
    public void updatePipeSelection(List<PipeSelectionDetail> pipeSelectionDetailList) {
        // Starts from the "no primary pipe" state. It is kept when the list is empty or when the
        // first component has no pipes.
        int newPipeCount  = 0;
        int newPrimaryPipeIndex = -1;
        String newPrimaryComponentPath = "";

        // If any selectedPipes are empty, populate the set with all indexes of pipes
        pipeSelectionDetailList = pipeSelectionDetailList.stream()
            .map(this::processPipeSelectionDetail)
            .collect(Collectors.toList());

        // pipeSelectionDetailList may be empty, but not null
        if (!pipeSelectionDetailList.isEmpty()) {
            // Counts pipes after expansion. For example, components with 2 and 3 selected pipes
            // give 5.
            newPipeCount = pipeSelectionDetailList.stream()
                .map(detail -> detail.selectedPipes.size())
                .reduce(0, Integer::sum);
            PipeSelectionDetail firstSelectionDetail = pipeSelectionDetailList.get(0);

            // The primary selection is the first pipe of selections on first selected component
            // There may be no selected pipes for the first selected component!
            if (!firstSelectionDetail.selectedPipes.isEmpty()) {
                // Only the first detail's first pipe is shown. An expansion that failed leaves
                // this detail empty, so the primary stays -1.
                newPrimaryPipeIndex = firstSelectionDetail.selectedPipes.get(0);
                newPrimaryComponentPath = firstSelectionDetail.path;
            }
        }

        // Props are reloaded only if the count or the primary pipe changed. A new selection with
        // the same count and primary keeps the old props, yet the list below is still replaced, so
        // writes target the new set.
        boolean shouldUpdate = (newPipeCount != this.pipeCount) ||
            (newPrimaryPipeIndex != this.primaryPipeIndex) ||
            (!this.primaryComponentPath.equals(newPrimaryComponentPath));

        this.pipeSelectionDetailList = pipeSelectionDetailList;
        if (shouldUpdate) {
            this.pipeCount = newPipeCount;
            this.primaryPipeIndex = newPrimaryPipeIndex;
            this.primaryComponentPath = newPrimaryComponentPath;
            multiEditLabel.setText("Editing " + newPipeCount + " pipes");
            updateProps();
        }
    }

    /**
     * Works on a clone of the detail. An empty selectedPipes is filled with every index of the
     * component's pipes array; three pipes give [0, 1, 2]. If the lookup fails, or pipes is
     * missing or not an array, a warning is logged and the clone stays empty, adding 0 to the pipe
     * count.
     */
    private PipeSelectionDetail processPipeSelectionDetail(PipeSelectionDetail pipeSelectionDetail) {
        PipeSelectionDetail clone = pipeSelectionDetail.clone();
        if (clone.selectedPipes.isEmpty()) {
            try {
                JsonObject props = adapter.getComponentDetails(clone.path).get().getUnencodedProps();
                JsonArray pipes = props.getAsJsonArray(rootProp);
                for(int i=0; i<pipes.size(); i++) {
                    clone.selectedPipes.add(i);
                }
            } catch (Exception e) {
                log.warn("Could not get Component details for path " + clone.path);
            }
        }
        return clone;
    }


    /**
     * Reloads when any changed component path belongs to the selection, even if it is not the
     * primary component. It calls updateProps once per matching detail.
     */
    @Subscribe
    public void onPropertiesUpdated(SelectionPropertyUpdateEvent event) {
        JsonObject changes = event.changes; // keys are component paths
        for (PipeSelectionDetail pipeSelectionDetail : this.pipeSelectionDetailList) {
            if (changes.has(pipeSelectionDetail.path)) {
                updateProps();
            }
        }
    }

    /**
     * Reads the primary component's props. On failure it hides the panel and returns, leaving the
     * previous props and field values in place.
     */
    private void updateProps() {
        final JsonObject newProps;
        try {
            newProps = adapter.getComponentDetails(this.primaryComponentPath).get().getUnencodedProps();
        } catch (Exception e) {
            setVisible(false);
            log.warn("Could not get Component details for path " + this.primaryComponentPath);
            return;
        }
        this.props = newProps;
        updatePipeEditor();
    }

    /**
     * First refreshes every field with writes disabled, then fetches the effective appearance,
     * waiting at most 5 seconds. A failed or timed-out fetch hides the panel after the fields were
     * already refreshed.
     */
    private void updatePipeEditor() {
        writesEnabled = false;
        for (UpdatableField field: updatableFields) {
            field.updateField();
        }
        writesEnabled = true;
        setVisible(true);
        String newEffectivePipeAppearance;
        try {
            newEffectivePipeAppearance = adapter.getEffectivePipeSelectionAppearance().get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            // Hide the editor if the effective pipe appearance can't be fetched.
            setVisible(false);
            return;
        }

        boolean multiplePipesSelected = this.pipeCount > 1;
        // Rebuilding removes and re-adds every field, so it is done only when the appearance or
        // the single/multiple mode differs from the existing layout.
        if (!newEffectivePipeAppearance.equals(effectivePipeAppearance) || multiplePipesSelected != multiEditLabel.isVisible()) {
            effectivePipeAppearance = newEffectivePipeAppearance;
            removeAll();

            if (multiplePipesSelected) {
                multiEditLabel.setVisible(true);
                add(multiEditLabel, fullWidth);
            } else {
                multiEditLabel.setVisible(false);
            }

            // Name is offered only for a single pipe, because writeValue applies one value to
            // every selected pipe.
            if (!multiplePipesSelected) {
                add(nameField, fullWidth);
            }

            add(appearanceField, columnOne);
            add(widthField, columnTwo);

            // P&ID shows line variant, a relabeled stroke, and start/end markers. Simple and mimic
            // show fill and stroke. Any other value, such as "auto", adds neither group.
            if (effectivePipeAppearance.equals(PID)) {
                strokeField.updateLabel("perspective.PipeEditor.LineStrokeField.Name");
                add(lineVariantField, columnOne);
                add(strokeField, columnTwo);
                add(startField, columnOne);
                add(endField, columnTwo);
            } else if (effectivePipeAppearance.equals(SIMPLE) || effectivePipeAppearance.equals(MIMIC)) {
                strokeField.updateLabel("perspective.PipeEditor.StrokeField.Name");
                add(fillField, columnOne);
                add(strokeField, columnTwo);
            }

            // Mimic pairs visible with flanges. Every other appearance gives visible the full row.
            if (effectivePipeAppearance.equals(MIMIC)) {
                add(visibleField, columnOne);
                add(flangeField, columnTwo);
            } else {
                add(visibleField, fullWidth);
            }
            // Needed after removeAll/add so Swing lays out and redraws the new component set.
            revalidate();
            repaint();
        }
    }

    private static String formatAttributeName(int i, String attributeName) {
        return rootProp + "[" + i + "]." +  attributeName;
    }



    /**
     * Reads a property of the primary pipe only. Any failure yields defaultValue, including null
     * props, index -1, an out-of-range index, or a non-primitive value.
     */
    private String readString(String propName, String defaultValue) {
        try {
            JsonElement attributeValue = props.getAsJsonArray(rootProp).get(primaryPipeIndex).getAsJsonObject().get(propName);
            return attributeValue == null ? defaultValue : attributeValue.getAsString();
        } catch(Exception ignore) {
            return defaultValue;
        }
    }



    /**
     * Sends one WritePropertyChange per selected pipe per component. For example, a detail with
     * pipes [0, 2] plus another with [1] gives three writes: pipes[0] and pipes[2] on the first
     * path, and pipes[1] on the second.
     */
    private void writeValue(String propName, JsonPrimitive value) {
        if (writesEnabled) {
            for (PipeSelectionDetail pipeSelectionDetail : this.pipeSelectionDetailList) {
                for (int pipeIndex : pipeSelectionDetail.selectedPipes) {
                    adapter.writeProperty(new WritePropertyChange(
                        pipeSelectionDetail.path,
                        PropertyType.props,
                        formatAttributeName(pipeIndex, propName),
                        gson.toJson(value)
                    ), true);
                }
            }
        }
    }

    /**
     * Convenience overload that wraps a string as a JsonPrimitive.
     */
    private void writeValue(String propName, String value) {
        writeValue(propName, new JsonPrimitive(value));
    }

    /**
     * Check box bound to a boolean pipe property. A click writes the new state to every selected
     * pipe.
     */
    private class FieldCheckbox extends JCheckBox implements ActionListener, FocusListener, UpdatableField {
        private final String attributeName;
        private final boolean defaultValue;

        FieldCheckbox(String attributeName, boolean defaultValue, String text) {
            super(text);
            this.attributeName = attributeName;
            this.defaultValue = defaultValue;
            setSelected(defaultValue);
            addActionListener(this);
        }

        @Override
        public void updateField() {
            boolean value = readBoolean(attributeName, defaultValue);
            // Leaves the box alone while it has focus, so an in-progress interaction is not
            // overwritten.
            if (value != isSelected() && !isFocusOwner()) {
                setSelected(value);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            writeCurrentValue();
        }

        @Override
        public void focusGained(FocusEvent e) {}

        @Override
        public void focusLost(FocusEvent e) {
            writeCurrentValue();
        }

        private void writeCurrentValue() {
            PipeEditor.this.writeValue(attributeName,new JsonPrimitive(isSelected()));
        }

        /**
         * Same lookup as readString but parsed as a boolean. Any failure, including a non-boolean
         * value, returns defaultValue.
         */
        private boolean readBoolean(String propName, boolean defaultValue) {
            try {
                JsonElement attributeValue = props.getAsJsonArray(rootProp).get(primaryPipeIndex).getAsJsonObject().get(propName);
                return attributeValue == null ? defaultValue : attributeValue.getAsBoolean();
            } catch(Exception ignore) {
                return defaultValue;
            }
        }
    }

    /**
     * Labeled text field that writes on Enter or when focus leaves it.
     */
    private class FieldInput extends JPanel implements ActionListener, FocusListener, UpdatableField {
        private final String attributeName;
        private final String defaultValue;
        private final boolean writeFloat;
        private final JTextField textField;
        /**
         * Records the primary pipe and its component when focus arrives, so a text edit that began
         * on one selection is not written to a later one.
         */
        private int pipeIndexWhenFocusGained; // see PipeEditor.FieldInput#focusLost
        private String pipePathWhenFocusGained;

        FieldInput(String labelKey, String attributeName, String defaultValue, boolean writeFloat) {
            super(new MigLayout(innerPanel));
            this.attributeName = attributeName;
            this.defaultValue = defaultValue;
            this.writeFloat = writeFloat;
            textField = new JTextField(Short.MAX_VALUE);
            textField.addActionListener(this);
            textField.addFocusListener(this);
            add(new JLabel(i18n(labelKey)), fullWidthInner);
            add(textField, fullWidthInner);
        }

        @Override
        public void updateField() {
            String attributeValue = PipeEditor.this.readString(this.attributeName, this.defaultValue);
            // Skips the refresh while the user is typing, so incoming updates do not replace
            // unsaved text.
            if (!textField.getText().equals(attributeValue) && !textField.isFocusOwner()) {
                textField.setText(attributeValue);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            writeCurrentValue();
        }

        @Override
        public void focusGained(FocusEvent e) {
            this.pipeIndexWhenFocusGained = PipeEditor.this.primaryPipeIndex;
            this.pipePathWhenFocusGained = PipeEditor.this.primaryComponentPath;
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Writes only if the primary pipe and component are unchanged since focus arrived.
            // Otherwise the typed text is discarded and the field reloads from the new selection's
            // props.
            if (this.pipeIndexWhenFocusGained == PipeEditor.this.primaryPipeIndex &&
                PipeEditor.this.primaryComponentPath.equals(this.pipePathWhenFocusGained)) {
                writeCurrentValue();
            } else {
                this.updateField();
            }
        }

        /**
         * Compares against the primary pipe's stored value, so unchanged text writes nothing even
         * if other selected pipes hold different values.
         */
        private void writeCurrentValue() {
            String newValue = textField.getText();
            String currentValue = PipeEditor.this.readString(attributeName, defaultValue);

            if (!newValue.equals(currentValue)) {
                // For example, "12.5" is written as the number 12.5, while text that is not a
                // float, such as "abc", falls back to being written as a string.
                if (writeFloat) {
                    try {
                        PipeEditor.this.writeValue(attributeName, new JsonPrimitive(Float.parseFloat(textField.getText())));
                    } catch (NumberFormatException e) {
                        PipeEditor.this.writeValue(attributeName, textField.getText());
                    }
                } else {
                    PipeEditor.this.writeValue(attributeName, textField.getText());
                }
            }
        }
    }

    /**
     * Labeled color editor. Every change event writes the editor's value; events raised during
     * updatePipeEditor are dropped because writesEnabled is false.
     */
    private class ColorFieldInput extends JPanel implements ChangeListener, UpdatableField {
        private final transient ColorAttributeEditor colorAttributeEditor;
        private final String attributeName;
        private final JLabel label;

        ColorFieldInput(String labelKey, StyleAttribute attributeName) {
            super(new MigLayout(innerPanel));
            // The property key is the enum constant's name, for example "fill" or "stroke".
            this.attributeName = attributeName.name();
            this.colorAttributeEditor = new ColorAttributeEditor(attributeName);
            this.label = new JLabel(i18n(labelKey));
            add(label, fullWidthInner);
            add(colorAttributeEditor.getComponent(), fullWidthInner);
            colorAttributeEditor.addChangeListener(this);
        }

        @Override
        public void updateField() {
            // An absent color reads as "", which clears the editor.
            String attributeValue = readString(attributeName, "");
            if (!colorAttributeEditor.getValue().equals(attributeValue)) {
                colorAttributeEditor.setValue(attributeValue);
            }
        }

        /**
         * The only override of updateLabel. It lets the stroke field switch to its line-stroke
         * label in the P&ID layout.
         */
        @Override
        public void updateLabel(String labelKey) {
            label.setText(i18n(labelKey));
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            writeCurrentValue();
        }

        private void writeCurrentValue() {
            PipeEditor.this.writeValue(attributeName, colorAttributeEditor.getValue());
        }

    }

    /**
     * Options offered by the combo box fields - the value of each option is the value written to the pipe
     * property.
     */
    private enum FieldOption {
        /**
         * The second argument is the value written to the property; the third is an icon name
         * resolved once when the enum initializes. A null name leaves the option without an icon.
         */
        APPEARANCE_AUTO("perspective.PipeEditor.Auto.Name", "auto", null),
        APPEARANCE_PID("perspective.PipeEditor.PID.Name", PID, null),
        APPEARANCE_SIMPLE("perspective.PipeEditor.Simple.Name", SIMPLE, null),
        APPEARANCE_MIMIC("perspective.PipeEditor.Mimic.Name", MIMIC, null),
        ARROW_NONE("perspective.PipeEditor.None.Name", "none", null),
        ARROW_INWARD("perspective.PipeEditor.ArrowInward.Name", "arrowInward", "pipe-arrow-inward"),
        ARROW_OUTWARD("perspective.PipeEditor.ArrowOutward.Name", "arrowOutward", "pipe-arrow-outward"),
        LINE_SOLID("perspective.PipeEditor.Solid.Name", "solid", "pipe-line-variant-solid"),
        LINE_DASHED("perspective.PipeEditor.Dashed.Name", "dashed", "pipe-line-variant-dashed"),
        LINE_ARROW("perspective.PipeEditor.MidArrow.Name", "midArrow", "pipe-line-variant-mid-arrow"),
        LINE_WAVY("perspective.PipeEditor.Wavy.Name", "wavy", "pipe-line-variant-wavy");

        private final String label;
        private final String value;
        private final VectorIcon icon;

        FieldOption(String labelKey, String value, String icon) {
            this.label = i18n(labelKey);
            this.value = value;
            this.icon = icon == null ? null : VectorIcons.get(icon);
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return this.value;
        }

        public VectorIcon getIcon() {
            return icon;
        }
    }

    /**
     * Shared renderer and borders used by every combo box. The wide left inset of noIconBorder
     * indents options without an icon.
     */
    private final static DefaultListCellRenderer defaultListCellRenderer = new DefaultListCellRenderer();
    private final static EmptyBorder defaultBorder = new EmptyBorder(4, 2, 4, 2);
    private final static EmptyBorder iconedBorder = new EmptyBorder(4, 4, 4, 2);
    private final static EmptyBorder noIconBorder = new EmptyBorder(4, 24, 4, 2);
    /**
     * Labeled combo box that also acts as its own cell renderer, drawing each option with its
     * translated label and icon.
     */
    private class FieldComboBox extends JPanel implements ActionListener, ListCellRenderer<FieldOption>, UpdatableField {
        private final boolean useDefaultBorder;
        private final int defaultOptionIndex;
        private final JComboBox<FieldOption> comboBox;
        private final FieldOption[] options;
        private final String attributeName;

        FieldComboBox(String labelKey, String attributeName, FieldOption[] options, int defaultOptionIndex, boolean useDefaultBorder) {
            super(new MigLayout(innerPanel));
            this.attributeName = attributeName;
            this.options = options;
            this.defaultOptionIndex = defaultOptionIndex;
            comboBox = new JComboBox<FieldOption>(options);
            this.useDefaultBorder = useDefaultBorder;
            add(new JLabel(i18n(labelKey)), fullWidthInner);
            add(comboBox, fullWidthInner);
            comboBox.addActionListener(this);
            comboBox.setRenderer(this);
        }

        @Override
        public void updateField() {
            // No refresh while the combo box has focus or its popup is open.
            if (!comboBox.isFocusOwner() && !comboBox.isPopupVisible()) {
                // An unknown stored value falls back to the default index. For example, appearance
                // "foo" selects option 3, mimic.
                String option = PipeEditor.this.readString(this.attributeName, options[defaultOptionIndex].getValue());
                int index = defaultOptionIndex;
                for (int i = 0; i < options.length; i++) {
                    if (option.equals(options[i].getValue())) {
                        index = i;
                        break;
                    }
                }
                // setSelectedIndex fires an action event that reaches writeCurrentValue. During a
                // refresh, writeValue ignores it because writesEnabled is false.
                if (index != comboBox.getSelectedIndex()) {
                    comboBox.setSelectedIndex(index);
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            writeCurrentValue();
        }

        private void writeCurrentValue() {
            FieldOption selection = (FieldOption)comboBox.getSelectedItem();
            // With no selection the empty string is written.
            String value = selection == null ? "" : selection.getValue();
            PipeEditor.this.writeValue(attributeName, value);
        }

        @Override
        public Component getListCellRendererComponent(
            JList<? extends FieldOption> list,
            FieldOption value,
            int index,
            boolean isSelected,
            boolean cellHasFocus
        ) {
            // Reuses the label from the shared DefaultListCellRenderer for its selection colors,
            // then replaces its icon, border and text.
            JLabel label = (JLabel)defaultListCellRenderer
                .getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            Icon icon = value.getIcon();
            label.setIcon(icon);
            // Plain-border combo boxes ignore icons. The others use the icon or no-icon inset so
            // labels line up.
            if (useDefaultBorder) {
                label.setBorder(defaultBorder);
            } else if (icon == null) {
                label.setBorder(noIconBorder);
            } else {
                label.setBorder(iconedBorder);
            }
            label.setText(value.getLabel());
            return label;
        }
    }

    // ____________________________________ Interfaces ____________________________________

    private interface UpdatableField {
        /**
         * Inject values from properties into the display field.
         */
        void updateField();

        /**
         * No-op by default; ColorFieldInput is the only implementation here that overrides it.
         */
        default void updateLabel(String label) {}
    }

}
