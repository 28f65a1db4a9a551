/*
 * Builds a Swing editor panel that shows and edits five flex-layout props of a component through a
 * DesignerComponentStoreBridge. Each bridge change calls update, which reads the props as
 * camel-case strings; the first call builds the rows of option buttons and later calls only push
 * the new values into them. A click on an option ends in writeValue, which converts the string
 * back to CSS form and writes it through the bridge. The two reversible rows also fire a "value"
 * property change, which the panel uses to hide the content row and to swap the alignment icons.
 */
package com.garvozo.perspective.designer.delegates;

import static com.garvozo.perspective.common.config.CamelCase.camelCaseToCss;
import static com.garvozo.perspective.common.config.CamelCase.cssToCamelCase;
import static org.apache.commons.lang3.EnumUtils.getEnum;
import static org.apache.commons.lang3.EnumUtils.isValidEnum;
import static org.apache.commons.text.WordUtils.capitalizeFully;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.common.config.CamelCase;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerComponentStoreBridge;
import com.garvozo.perspective.designer.styles.OptionButton;
import com.garvozo.perspective.designer.styles.attributes.AlternateName;
import com.garvozo.perspective.designer.styles.attributes.flex.FlexAlignContent;
import com.garvozo.perspective.designer.styles.attributes.flex.FlexAlignItems;
import com.garvozo.perspective.designer.styles.attributes.flex.FlexDirection;
import com.garvozo.perspective.designer.styles.attributes.flex.FlexJustify;
import com.garvozo.perspective.designer.styles.attributes.flex.FlexWrap;
import com.garvozo.perspective.designer.styles.attributes.flex.Reverse;

import de.javasoft.syntheticaaddons.ButtonBar;

import java.awt.Dimension;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

import net.miginfocom.swing.MigLayout;

/**
 * Returns a new FlexConfigPanel bound to the given bridge on each call, so every deep selection
 * gets its own panel and its own change listener.
 */
public class FlexContainerDesignDelegate implements ComponentDesignDelegate {

    @Override
    public JComponent createDeepSelectionEditor(DesignerComponentStoreBridge bridge) {
        return new FlexConfigPanel(bridge);
    }


    /**
     * Column of labelled editor rows, one per flex prop, filled in lazily by update.
     */
    private static class FlexConfigPanel extends JPanel {

        /**
         * True until the first change notification, which builds the editors; later notifications
         * only refresh them.
         */
        private boolean first = true;

        private final DesignerComponentStoreBridge bridge;

        /**
         * These editors stay null until the first update call, and the else branch of update
         * relies on them having been built.
         */
        ReversibleFlexEditor<FlexDirection> directionGroup;
        IconFlexEditor<FlexAlignItems> itemsGroup;
        IconFlexEditor<FlexJustify> justifyGroup;
        IconFlexEditor<FlexAlignContent> contentGroup;
        ReversibleFlexEditor<FlexWrap> wrapGroup;

        FlexConfigPanel(DesignerComponentStoreBridge bridge) {
            // The hidemode 3 constraint makes a hidden row take no space, so hiding the content
            // row closes its gap in the column.
            super(new MigLayout("ins 8, wrap 1, gapy 8px, hidemode 3", "[fill]"));

            this.bridge = bridge;

            setBackground(Colors.Base100);

            // The editors are not built here: nothing is added to the panel until the bridge fires
            // its first change.
            bridge.addChangeListener(e -> update(bridge.getProps()));
        }


        @SuppressWarnings({"UnstableApiUsage", "rawtypes"})
        private void update(JsonObject props) {
            // Missing props fall back to these defaults, so a fresh component still shows one
            // selected option in each row.
            String directionProp = readValue(props, "direction", "column");
            String itemsProp = readValue(props, "alignItems", "stretch");
            String justifyProp = readValue(props, "justify", "flex-start");
            String contentProp = readValue(props, "alignContent", "stretch");
            String wrapProp = readValue(props, "wrap", "nowrap");

            if (first) {
                first = false;

                // An unknown direction string falls back to column, which then decides which icon
                // set the alignment rows start with.
                FlexDirection direction = getEnum(FlexDirection.class, directionProp, FlexDirection.column);

                itemsGroup = new IconFlexEditor<>("alignItems", itemsProp, FlexAlignItems.class, direction);
                justifyGroup = new IconFlexEditor<>("justify", justifyProp, FlexJustify.class, direction);
                contentGroup = new IconFlexEditor<>("alignContent", contentProp, FlexAlignContent.class, direction);
                wrapGroup = new ReversibleFlexEditor<>("wrap", wrapProp, FlexWrap.class);
                directionGroup = new ReversibleFlexEditor<>("direction", directionProp, FlexDirection.class);


                JComponent contentEditor = createEditor("content", contentGroup);
                // Mirrors the wrap listener below for the initial state, so the content row starts
                // hidden when wrap reads as "nowrap".
                contentEditor.setVisible(!"nowrap".equals(wrapProp));

                // the content editor is only shown while wrapping is enabled
                wrapGroup.addPropertyChangeListener("value", e -> {
                    String value = wrapGroup.getValue();
                    contentEditor.setVisible(!"nowrap".equals(value));
                });

                // handle direction change and set icons accordingly
                directionGroup.addPropertyChangeListener("value", e -> {
                    // A direction string that is not a FlexDirection constant leaves the current
                    // icons unchanged instead of throwing from valueOf.
                    if (isValidEnum(FlexDirection.class, directionGroup.getValue())) {
                        FlexDirection newDirection = FlexDirection.valueOf(directionGroup.getValue());
                        itemsGroup.setDirection(newDirection);
                        contentGroup.setDirection(newDirection);
                        justifyGroup.setDirection(newDirection);
                    }
                });

                // Rows are added in this order, so the content row always sits between justify and
                // wrap, whether or not it is visible.
                final String constraints = "pushx, growx";
                add(createEditor("direction", directionGroup), constraints);
                add(createEditor("items", itemsGroup), constraints);
                add(createEditor("justify", justifyGroup), constraints);
                add(contentEditor, constraints);
                add(createEditor("wrap", wrapGroup), constraints);
            } else {
                // Setting a value here only changes button selection and the reverse toggle; it
                // does not write back to the bridge or fire the "value" listeners.
                directionGroup.setValue((directionProp));
                itemsGroup.setValue(itemsProp);
                justifyGroup.setValue(justifyProp);
                contentGroup.setValue(contentProp);
                wrapGroup.setValue(wrapProp);
            }
        }


        /**
         * Returns the prop's string, or the default when the key is absent, converted with
         * cssToCamelCase so it can be matched against enum constant names.
         */
        private static String readValue(JsonObject props, String property, String defaultValue) {
            JsonElement value = props.get(property);

            return cssToCamelCase(value != null
                ? value.getAsString()
                : defaultValue);
        }


        /**
         * Inverse of readValue: the camel-case string is turned back into CSS form before it is
         * stored as a JSON string primitive.
         */
        private void writeValue(String attributeName, String attributeValue) {
            try {
                // Any exception from the bridge is discarded, so a failed write leaves the buttons
                // showing the new choice while the props keep the old value.
                bridge.writeToProps(attributeName, new JsonPrimitive(camelCaseToCss(attributeValue)));
            } catch (Exception ignore) {
            }
        }


        /**
         * Lays out a fixed 50px bold label, a 2px gap and the editor filling the rest, in a row
         * fixed at 24px high.
         */
        private static JPanel createEditor(String key, JComponent rowEditor) {
            JPanel panel = new JPanel();
            panel.setLayout(new MigLayout("ins 0", "[50!]2[fill]", "[24px!]"));

            JLabel title = new JLabel(BundleUtil.i18n("perspective.FlexContainer.prop." + key));
            title.setFont(title.getFont().deriveFont(Font.BOLD, 9));

            panel.add(title);
            panel.add(rowEditor, "push, grow");

            return panel;
        }


        /**
         * Row of mutually exclusive option buttons, one per enum constant passed in, that keeps
         * the selected option as a plain string.
         */
        private abstract static class FlexEditor<T extends Enum<T>> extends ButtonBar {

            final String attribute;
            final Class<T> clazz;

            /**
             * The current selection as a string, compared by clicks and setSelected against
             * optionToString of each option.
             */
            String value;

            List<OptionButton<T>> buttons = new ArrayList<>();
            ButtonGroup group;

            /**
             * Uses every constant of the enum as an option, in declaration order.
             */
            FlexEditor(String attribute, String value, Class<T> clazz) {
                this(attribute, value, clazz, Arrays.asList(clazz.getEnumConstants()));
            }


            FlexEditor(String attribute, String value, Class<T> clazz, List<T> options) {
                this.attribute = attribute;
                this.clazz = clazz;
                this.value = value;

                init(options);
            }


            private void init(List<T> options) {
                group = new ButtonGroup();

                options.forEach(option -> {
                    OptionButton<T> button = new OptionButton<>(option);
                    button.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
                    // The initial selection compares the raw constant name with the value, while
                    // setSelected later compares optionToString output.
                    button.setSelected(option.name().equals(value));

                    // A click on the option that already matches the value does nothing, so
                    // subclasses only see real changes.
                    button.addActionListener(e -> {
                        String buttonValue = optionToString(button.getOption());
                        if (!buttonValue.equals(value)) {
                            handleSelected(button.getOption());
                        }
                    });

                    group.add(button);
                    buttons.add(button);
                    add(button);
                });
            }


            /**
             * Updates the stored value and the visible selection together, without calling
             * handleSelected.
             */
            public void setValue(String value) {
                this.value = value;
                setSelected(value);
            }


            public String getValue() {
                return value;
            }


            public String getAttribute() {
                return attribute;
            }


            List<OptionButton<T>> getButtons() {
                return buttons;
            }


            protected abstract void handleSelected(T option);


            /**
             * Uses the name from AlternateName and converts it to CSS form only for options that
             * implement CamelCase.
             */
            String optionToString(T option) {
                String name = AlternateName.name(option);
                if (option instanceof CamelCase) {
                    return camelCaseToCss(name);
                }

                return name;
            }


            protected void setSelected(String value) {
                // Clearing first lets a value that matches no option leave every button
                // unselected, which a ButtonGroup cannot reach by deselecting one button.
                group.clearSelection();
                buttons.forEach(button -> button.setSelected(Objects.equals(value, optionToString(button.getOption()))));
            }

        }


        /**
         * Wraps a FlexEditor together with a toggle button that reverses the selected option.
         * <p>
         * Note: reversed options are removed from the FlexEditor's button set.
         */
        private class ReversibleFlexEditor<T extends Enum<T>> extends JPanel {
            JToggleButton reverseButton;
            FlexEditor<T> editor;

            /**
             * The value passed in may be a reversed constant; it is split into a base option plus
             * the toggle state before the buttons are built.
             */
            ReversibleFlexEditor(String attribute, String value, Class<T> enumClass) {
                super();
                setLayout(new MigLayout("ins 0"));

                // build buttons set exclude reverse properties
                List<T> options = Arrays
                    .stream(enumClass.getEnumConstants())
                    .filter(option -> !Reverse.isReversed(option))
                    .collect(Collectors.toList());

                // Toggling the reverse button writes at once, combining the current base option
                // with the new toggle state.
                reverseButton = new JToggleButton(VectorIcons.get("reverse-direction"));
                reverseButton.addActionListener(e -> write());
                reverseButton.setFocusPainted(false);
                reverseButton.setDisabledIcon(VectorIcons
                    .get("reverse-direction")
                    .setColor(Colors.DisabledForeground));
                reverseButton.setToolTipText(BundleUtil.i18n("perspective.FlexContainer.reverseButton.Tooltip"));

                // A value that is not a constant of the enum leaves the toggle off and disabled.
                if (isValidEnum(enumClass, value)) {
                    T option = Enum.valueOf(enumClass, value);

                    boolean isReversed = Reverse.isReversed(option);
                    reverseButton.setEnabled(Reverse.isReversable(option));
                    reverseButton.setSelected(isReversed);

                    if (isReversed) {
                        value = Reverse.reverse(option);
                    }
                } else {
                    disableReverse();
                }

                // Selecting a base option enables the toggle only if that option can be reversed,
                // then writes the combined value.
                editor = new FlexEditor<T>(attribute, value, enumClass, options) {
                    @Override
                    protected void handleSelected(T option) {
                        if (!Reverse.isReversable(option)) {
                            disableReverse();
                        } else {
                            reverseButton.setEnabled(true);
                        }

                        // This sets the inner editor's value field, not a field of the enclosing
                        // panel.
                        this.value = optionToString(option);
                        write();
                    }
                };

                // Unlike the icon rows, these buttons show their option text in 9pt with a narrow
                // border.
                editor.getButtons().forEach(button -> {
                    button.setText(button.getOption().toString());
                    button.setFont(button.getFont().deriveFont(9f));
                    button.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
                });

                add(editor, "push, grow");
                add(reverseButton, "h 24!, w 24!");
            }


            /**
             * Each write fires "value" with a null old value, and such an event is always
             * delivered, so the wrap and direction listeners run on every write.
             */
            private void write() {
                String value = getValueInternal();
                writeValue(editor.getAttribute(), value);
                firePropertyChange("value", null, value);
            }


            /**
             * Example: if the editor holds a valid constant and the toggle is selected, the result
             * is Reverse.reverse of that constant; with the toggle off, the base string is
             * returned unchanged.
             */
            private String getValueInternal() {
                String value = editor.getValue();
                if (isValidEnum(editor.clazz, value)) {
                    return reverseButton.isSelected()
                        ? Reverse.reverse(Enum.valueOf(editor.clazz, value))
                        : value;
                }

                return value;
            }


            public String getValue() {
                return getValueInternal();
            }


            /**
             * Maps an incoming value back onto base option plus toggle, mirroring what the
             * constructor does with the initial value.
             */
            public void setValue(String value) {
                String val = value;

                if (isValidEnum(editor.clazz, value)) {
                    Enum<T> current = Enum.valueOf(editor.clazz, value);
                    boolean isReversed = Reverse.isReversed(current);

                    // A non-reversible value also clears the toggle, so a stale reverse state
                    // cannot be combined with it on the next write.
                    if (!Reverse.isReversable(current)) {
                        disableReverse();
                    } else {
                        reverseButton.setSelected(isReversed);
                        reverseButton.setEnabled(true);
                    }

                    if (isReversed) {
                        val = Reverse.reverse(current);
                    }
                } else {
                    disableReverse();
                }

                editor.setValue(val);
            }


            private void disableReverse() {
                reverseButton.setEnabled(false);
                reverseButton.setSelected(false);
            }

        }


        /**
         * Option row whose buttons show direction-specific icons with tooltips instead of text.
         */
        private class IconFlexEditor<T extends Enum<T>> extends FlexEditor<T> {

            private final String attributeCss;


            IconFlexEditor(String attribute, String value, Class<T> enumClass, FlexDirection direction) {
                super(attribute, value, enumClass);

                attributeCss = camelCaseToCss(attribute);

                buttons.forEach(button -> {
                    button.setText(null);
                    String name = camelCaseToCss(button.getOption().name());
                    // Tooltip text is the CSS form of the constant name with hyphens turned into
                    // spaces and each word capitalized, e.g. "flex-start" becomes "Flex Start".
                    String text = capitalizeFully(name.replace("-", " "));
                    button.setToolTipText(BundleUtil.i18n("perspective.FlexContainer.value.Tooltip", text));

                    button.setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
                    setIcon(button, direction);
                });
            }


            /**
             * Writes straight through the bridge and fires no "value" event, so alignment changes
             * never trigger the panel's listeners.
             */
            @Override
            protected void handleSelected(T option) {
                value = optionToString(option);
                writeValue(attribute, value);
            }


            /**
             * Icon names follow the pattern direction-attribute-option, each part in the form
             * camelCaseToCss gives.
             */
            private String getIconPath(T option, FlexDirection direction) {
                String value = camelCaseToCss(option.name());
                String dir = camelCaseToCss(direction.name());

                return dir + "-" + attributeCss + "-" + value;
            }


            private void setIcon(OptionButton<T> button, FlexDirection direction) {
                button.setIcon(VectorIcons.get(getIconPath(button.getOption(), direction)));
            }


            /**
             * Only the icons change; the selected value is kept, so switching direction never
             * writes to the props.
             */
            private void setDirection(FlexDirection dir) {
                buttons.forEach(button -> setIcon(button, dir));
            }

        }

    }

}
