/*
 * Edits the key event handler scripts of session events: a list of KeyEvent keys, each mapped to a
 * script, read from and stored in a SystemEventsConfig. Adding or reconfiguring a key opens a
 * modal dialog. The dialog holds a KeyEventHandlerConfigPanel working on a new KeyEvent. When OK
 * is pressed, the entry is checked for a duplicate name, an empty or uncompilable regex pattern,
 * or an empty code, and a failed check shows an error and throws. The panel binds its Swing
 * controls by annotation to KeyEventHandlerKeyModel, which writes each change through to the
 * KeyEvent and notifies the bindings. Panel listeners show or hide sections, enable or disable
 * controls, and regenerate the key's name.
 */
package com.garvozo.perspective.designer.sessionevents;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.scripteditor.AbstractMultiExtensionFunctionScriptEditor;
import com.garvozo.perspective.common.config.KeyEvent;
import com.garvozo.perspective.common.config.SystemEventsConfig;
import com.garvozo.perspective.designer.workspace.scriptseditor.BackendTypeDescriptors;
import com.palantir.ptoss.cinch.core.Bindable;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.SuppressFBWarnings;

/**
 * Supplies the key-event specifics to the generic multi-function script editor: the script
 * signature, list cell styling, icons and noun, the configuration dialog, and the mapping to
 * SystemEventsConfig.
 */
public class KeyEventScriptEditor extends AbstractMultiExtensionFunctionScriptEditor<KeyEvent> {

    @Override
    protected ExtensionFunctionDescriptor buildDescriptor() {
        // The leading slash makes the resource lookup start at the classpath root. The schema's
        // KeyEvent definition becomes the type of the event parameter, which is why that parameter
        // needs no text description and gets null.
        JsonSchema schema = JsonSchema.parse(SessionEventDialog.class.getResourceAsStream("/key_events.json"));
        // Declares the signature onKeyEvent(page, event) that every handler script in this editor
        // is written against.
        return new ExtensionFunctionDescriptor.Builder("onKeyEvent")
            .documentation("https://links.garvozo.com/81-docs-perspective-key-events")
            .param("page", "An object that contains info about the current page.", BackendTypeDescriptors.PAGE)
            .param("event", null, TypeDescriptor.ofSchema(schema, "KeyEvent"))
            .build();
    }

    /**
     * Works together with getReconfigureIcon and reconfigureKey, which supply the icon and the
     * behaviour for reconfiguring an existing key.
     */
    protected boolean isReconfigureActionPresent() {
        return true;
    }

    @Override
    protected void configureListCell(JLabel cell, KeyEvent key, boolean selected) {
        // Selected rows are left alone so the list keeps its selection colours. An unselected
        // disabled handler is drawn grey in LIST_DISABLED, and an enabled one black in
        // LIST_NORMAL.
        if (!selected) {
            cell.setForeground(key.getEnabled() ? Color.BLACK : Color.GRAY);
            cell.setFont(key.getEnabled() ? LIST_NORMAL : LIST_DISABLED);
        }
    }

    protected String getNoun() {
        return "key event handler";
    }

    protected Icon getNewIcon() {
        return VectorIcons.get("add");
    }

    protected Icon getDeleteIcon() {
        return VectorIcons.get("delete");
    }

    protected Icon getReconfigureIcon() {
        return VectorIcons.get("tool-pencil");
    }

    /**
     * Creation and reconfiguration share showConfigDialog. A null argument means a fresh key, and
     * a null result means the dialog was cancelled or closed.
     */
    @Override
    protected KeyEvent chooseNewKey() {
        return showConfigDialog(null);
    }

    @Override
    protected KeyEvent reconfigureKey(KeyEvent key) {
        return showConfigDialog(key);
    }

    /**
     * @param originalKey Null for new key creation, else a key reference for reconfiguring.
     * @return Key event to update the existing list model with.
     */
    private KeyEvent showConfigDialog(KeyEvent originalKey) {
        KeyEvent key;

        // The dialog always edits a new instance: a default KeyEvent for creation, or one
        // constructed from originalKey. The panel's setters therefore act on this instance, not on
        // originalKey.
        if (originalKey == null) {
            key = new KeyEvent();
        } else {
            key = new KeyEvent(originalKey);
        }

        // Blocks until the dialog closes. With no option labels given, the standard OK and Cancel
        // buttons appear. Closing the window returns CLOSED_OPTION, which is handled like Cancel.
        int result = JOptionPane.showOptionDialog(
                this,
                getConfigPanel(key),
                BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Title"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                null,
                null,
                null);

        if (result == JOptionPane.OK_OPTION) {

            // Don't perform duplicate check if the name is unchanged
            String keyName = key.getName();
            // A new key is compared against an empty name, so its name counts as changed and is
            // always checked against the existing names unless it is empty too.
            String originalKeyName = "";
            if (originalKey != null) {
                originalKeyName = originalKey.getName();
            }
            boolean keyNameChanged = !StringUtils.equals(originalKeyName, keyName);

            // Collects the names of all keys currently held in scripts. When reconfiguring, the
            // set includes originalKey's own name. For example, reopening a key and pressing OK
            // without edits finds its name in the set, but keyNameChanged is false, so the key is
            // accepted.
            Set<String> scriptKeyNames = scripts.keySet().stream()
                    .map(KeyEvent::getName)
                    .collect(Collectors.toSet());
            boolean keyNameExists = scriptKeyNames.contains(keyName);
            // The localized error is shown first, then the method throws, so a rejected entry
            // reaches the caller as an IllegalArgumentException and no key is returned.
            if (keyNameChanged && keyNameExists) {
                ErrorUtil.showError(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.ErrorMessages.Duplicate"));
                throw new IllegalArgumentException("Duplicate Event Configuration");
            }

            // Basic edit checks
            if (key.getEventMode() == KeyEvent.EventMode.REGEX) {
                String regexPattern = key.getRegexPattern();
                PatternSyntaxException regexPatternException = null;
                // An empty pattern compiles without error, so the compile attempt alone cannot
                // catch it. The if below tests emptiness first so that case gets its own message.
                try {
                    Pattern.compile(regexPattern);
                } catch (PatternSyntaxException e) {
                    regexPatternException = e;
                }

                if (StringUtils.isEmpty(regexPattern)) {
                    ErrorUtil.showError(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.ErrorMessages.EmptyRegexPattern"));
                    throw new IllegalArgumentException("Empty Regex Pattern");
                } else if (regexPatternException != null) {
                    ErrorUtil.showError(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.ErrorMessages.InvalidRegexPattern"));
                    throw new IllegalArgumentException("Invalid Regex Pattern");
                }
            } else {
                // Outside regex mode, only a code-bound handler is checked here, and only for an
                // empty code. A key-bound handler takes its key from the combo box.
                if (key.getEventBound() == KeyEvent.EventBound.CODE
                        && StringUtils.isEmpty(key.getEventBoundCode())) {
                    ErrorUtil.showError(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.ErrorMessages.EmptyEventCode"));
                    throw new IllegalArgumentException("Empty Event Code");
                }
            }
        }
        // Anything other than OK, including closing the window, yields null.
        return result == JOptionPane.OK_OPTION ? key : null;
    }

    /**
     * A new panel is built for each dialog, bound to the given key.
     */
    protected JPanel getConfigPanel(KeyEvent key) {
        return new KeyEventHandlerConfigPanel(key);
    }

    /**
     * This method and storeScripts cast to SystemEventsConfig, so both throw ClassCastException if
     * given any other ScriptConfig.
     */
    protected Map<KeyEvent, String> getScripts(ScriptConfig sc) {
        return ((SystemEventsConfig) sc).getKeyEventHandlerScripts();
    }

    protected void storeScripts(ScriptConfig sc, Map<KeyEvent, String> keyEventScripts) {
        ((SystemEventsConfig) sc).setKeyEventHandlerScripts(keyEventScripts);
    }

    public String getTitleKey() {
        return "perspective.SessionEvents.KeyEvents";
    }

    public Icon getIcon() {
        return VectorIcons.getInteractive("keyboard-key");
    }

    public String getFunctionValue() {
        return "keyHandlers";
    }

    @Override
    protected String toLocatableValue(KeyEvent key) {
        // The KeyEvent's own toString is the value by which a key is located.
        return key.toString();
    }

    @Bindable
    static class KeyEventHandlerConfigPanel extends JPanel {
        private final KeyEventHandlerKeyModel model;
        /**
         * bind(this) wires the annotated components of this panel to the model field.
         */
        private final Bindings bindings = new Bindings();

        @Bound(to = "enabled")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox enabledCheckbox;

        @Bound(to = "eventMode", value = "KEYDOWN")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JRadioButton keyDownButton;

        @Bound(to = "eventMode", value = "KEYUP")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JRadioButton keyUpButton;

        @Bound(to = "eventMode", value = "REGEX")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JRadioButton regexButton;

        @Bound(to = "eventBound", value = "KEY")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JRadioButton keyButton;

        @Bound(to = "eventBound", value = "CODE")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JRadioButton codeButton;

        @Bound(to = "keyValues")
        @BoundSelection(to = "eventBoundKey")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JComboBox<String> keyValuesCombo;

        @Bound(to = "eventBoundCode")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JTextField keyCodeTextField;

        @Bound(to = "altEventModifier")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox altModCheckbox;

        @Bound(to = "controlEventModifier")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox controlModCheckbox;

        @Bound(to = "shiftEventModifier")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox shiftModCheckbox;

        @Bound(to = "metaEventModifier")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox metaModCheckbox;

        @Bound(to = "regexPattern")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JTextField regexPatternTextField;

        @Bound(to = "regexWindow")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JSpinner regexWindowSpinner;

        @Bound(to = "capturePhaseEventOption")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox capturePhaseEventOptionCheckbox;

        @Bound(to = "preventDefaultEventOption")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox preventDefaultEventOptionCheckbox;

        @Bound(to = "stopPropagationEventOption")
        @SuppressWarnings({"WeakerAccess", "nullness"})
        JCheckBox stopPropagationEventOptionCheckbox;

        /**
         * The sections are kept as fields so that enableDisplay, disableDisplay and
         * eventModeActionListener can reach their components after construction.
         */
        @SuppressWarnings("nullness")
        JPanel enabledPanel;
        @SuppressWarnings("nullness")
        JPanel eventModePanel;
        @SuppressWarnings("nullness")
        JPanel keyPanel;
        @SuppressWarnings("nullness")
        JPanel modifierPanel;
        @SuppressWarnings("nullness")
        JPanel regexPanel;
        @SuppressWarnings("nullness")
        JPanel regexWindowControlLayoutPanel;
        @SuppressWarnings("nullness")
        JPanel advancedPanel;

        /**
         * The order matters. The annotated fields are only created in addComponents, so bind must
         * follow it. toggleKeyCodeDisplay then runs on the bound controls and resets whichever of
         * key and code is unused. For example, a code-bound key opens with the combo box enabled
         * by default, so the toggle disables it and resets eventBoundKey to F1.
         */
        public KeyEventHandlerConfigPanel(KeyEvent key) {
            super();
            model = new KeyEventHandlerKeyModel(key);
            addComponents();
            bindings.bind(this);
            toggleKeyCodeDisplay(model.getEventBound() == KeyEvent.EventBound.KEY);
            if (!model.getEnabled()) {
                disableDisplay();       // Default state of this panel is enabled on open
            }
        }

        private void addComponents() {
            // hidemode 2 gives invisible sections zero size and no gaps, so hiding the key,
            // modifier and advanced sections in regex mode collapses the layout instead of leaving
            // blank space. The calls below fix the top-to-bottom order of the sections.
            setLayout(new MigLayout("gap 0px!, insets 0px, hidemode 2"));
            addEnabledPanel();
            addEventModePanel();
            addKeyPanelComponents();
            addModifierPanelComponents();
            addRegexPanelComponents();
            addAdvancedPanelComponents();
        }

        /**
         * Shared by the key and code radio buttons. It swaps which input is enabled and
         * regenerates the name.
         */
        private void keyUpdateActionListener(ActionEvent e) {
            JRadioButton source = (JRadioButton) e.getSource();
            toggleKeyCodeDisplay(source == keyButton);
            model.updateName();
        }

        /**
         * This only changes which controls are enabled; the enabled flag itself reaches the model
         * through the checkbox binding.
         */
        private void enableActionListener(ActionEvent e) {
            JCheckBox source = (JCheckBox) e.getSource();
            boolean enabled = source.isSelected();
            if (enabled) {
                enableDisplay();
            } else {
                disableDisplay();
            }
        }

        /**
         * Used by controls whose changes alter the generated name. There is an ActionEvent variant
         * and a ChangeEvent variant so the same call can hang off buttons, checkboxes, the combo
         * box and the spinner.
         */
        @SuppressFBWarnings
        private void nameUpdateActionListener(ActionEvent e) {
            model.updateName();
        }

        @SuppressFBWarnings
        private void nameUpdateChangeListener(ChangeEvent e) {
            model.updateName();
        }


        /**
         * Switching to regex hides the key, modifier and advanced sections and resets their values
         * to defaults: bound to the key F1, empty code, and every modifier and option off. A regex
         * handler therefore carries no leftover key settings. Switching to key down or key up
         * shows those sections again and resets the regex to an empty pattern with a window of 1.
         * That reset also runs when moving between key down and key up.
         */
        private void eventModeActionListener(ActionEvent e) {
            JRadioButton source = (JRadioButton) e.getSource();

            if (source == regexButton) {
                keyPanel.setVisible(false);
                advancedPanel.setVisible(false);
                modifierPanel.setVisible(false);
                regexPanel.setVisible(true);
                model.setEventBound(KeyEvent.EventBound.KEY);
                model.setEventBoundKey("F1");
                model.setEventBoundCode("");
                model.setAltEventModifier(false);
                model.setControlEventModifier(false);
                model.setShiftEventModifier(false);
                model.setMetaEventModifier(false);
                model.setCapturePhaseEventOption(false);
                model.setPreventDefaultEventOption(false);
                model.setStopPropagationEventOption(false);
                // Re-enables the combo box and disables the code field to match the KEY bound just
                // set.
                toggleKeyCodeDisplay(true);
            } else {
                keyPanel.setVisible(true);
                advancedPanel.setVisible(true);
                modifierPanel.setVisible(true);
                regexPanel.setVisible(false);
                model.setRegexPattern("");
                model.setRegexWindow(1);
            }
            // The name and the dialog size are refreshed after the resets, so both reflect the new
            // mode.
            model.updateName();
            resizeDialog();
        }

        /**
         * Re-enables every section. In the key section, only the input matching the current
         * eventBound is enabled: the combo box for KEY and the text field for CODE. This keeps the
         * rule that toggleKeyCodeDisplay sets up.
         */
        void enableDisplay() {
            for (Component eventModePanelComponent : eventModePanel.getComponents()) {
                eventModePanelComponent.setEnabled(true);
            }
            for (Component keyPanelComponent : keyPanel.getComponents()) {
                if (keyPanelComponent instanceof JRadioButton
                        || keyPanelComponent instanceof HeaderLabel
                        || (keyPanelComponent instanceof JComboBox && model.getEventBound() == KeyEvent.EventBound.KEY)
                        || (keyPanelComponent instanceof JTextField && model.getEventBound() == KeyEvent.EventBound.CODE)) {
                    keyPanelComponent.setEnabled(true);
                }
            }
            for (Component modifierPanelComponent : modifierPanel.getComponents()) {
                modifierPanelComponent.setEnabled(true);
            }
            for (Component regexPanelComponent : regexPanel.getComponents()) {
                regexPanelComponent.setEnabled(true);
            }
            // The spinner sits in its own nested panel, and enabling a Swing container does not
            // touch its children, so that panel's components are handled in a separate loop.
            for (Component regexWindowPanelComponent : regexWindowControlLayoutPanel.getComponents()) {
                regexWindowPanelComponent.setEnabled(true);
            }
            for (Component advancedPanelComponent : advancedPanel.getComponents()) {
                advancedPanelComponent.setEnabled(true);
            }
        }

        /**
         * Disables every component in every section, including both key inputs. The constructor
         * calls it for a disabled key, so the panel opens greyed out apart from the enabled
         * checkbox.
         */
        void disableDisplay() {
            for (Component eventModePanelComponent : eventModePanel.getComponents()) {
                eventModePanelComponent.setEnabled(false);
            }
            for (Component keyPanelComponent : keyPanel.getComponents()) {
                keyPanelComponent.setEnabled(false);
            }
            for (Component modifierPanelComponent : modifierPanel.getComponents()) {
                modifierPanelComponent.setEnabled(false);
            }
            for (Component regexPanelComponent : regexPanel.getComponents()) {
                regexPanelComponent.setEnabled(false);
            }
            // Disabled separately for the same reason as in enableDisplay: this panel is nested
            // inside regexPanel.
            for (Component regexWindowPanelComponent : regexWindowControlLayoutPanel.getComponents()) {
                regexWindowPanelComponent.setEnabled(false);
            }
            for (Component advancedPanelComponent : advancedPanel.getComponents()) {
                advancedPanelComponent.setEnabled(false);
            }
        }

        /**
         * Refits the surrounding dialog after sections have been shown or hidden.
         */
        private void resizeDialog() {
            boolean parentDialogFound = false;
            JDialog parentDialog = null;
            Container parent = this.getParent();
            // Walks up the container chain until it reaches either a JDialog or a
            // SessionEventDialog. Only a JDialog gets repacked; reaching a SessionEventDialog ends
            // the walk with nothing to resize, and so does running out of parents (the panel of a
            // key event script tab has no dialog).
            while (!parentDialogFound && parent != null) {
                if (parent instanceof JDialog) {
                    parentDialog = (JDialog) parent;
                    parentDialogFound = true;
                } else if (parent instanceof SessionEventDialog) {
                    parentDialogFound = true;
                } else {
                    parent = parent.getParent();
                }
            }
            // revalidate runs before pack so the layout takes in the visibility changes before the
            // dialog is sized to its preferred size.
            if (parentDialog != null) {
                parentDialog.revalidate();
                parentDialog.pack();
            }
        }

        /**
         * Leaves exactly one of the combo box and the code text field enabled. The value of the
         * input being disabled is reset (the code to empty, the key to F1) only if that input was
         * enabled. Repeated calls on an unchanged state therefore leave the model alone. For
         * example, with KEY chosen and the text field still enabled, the field is disabled and the
         * code is cleared.
         */
        private void toggleKeyCodeDisplay(boolean showAsKeySelected) {
            if (showAsKeySelected) {
                if (keyCodeTextField.isEnabled()) {
                    keyCodeTextField.setEnabled(false);
                    // setEventBoundCode also regenerates the name on the wrapped key.
                    model.setEventBoundCode("");
                }
                if (!keyValuesCombo.isEnabled()) {
                    keyValuesCombo.setEnabled(true);
                }
            } else {
                if (!keyCodeTextField.isEnabled()) {
                    keyCodeTextField.setEnabled(true);
                }
                if (keyValuesCombo.isEnabled()) {
                    keyValuesCombo.setEnabled(false);
                    model.setEventBoundKey("F1");
                }
            }
        }

        /**
         * The enabled checkbox lives outside the sections that enableDisplay and disableDisplay
         * walk, so it stays usable for turning the handler back on.
         */
        private void addEnabledPanel() {
            enabledPanel = new JPanel(new MigLayout("fillx, insets 7px 0px 7px 0px"));
            enabledPanel.add(HeaderLabel.forKey("perspective.SessionEvents.KeyEvents.Configure.KeyEvent"), "spanx, wrap");
            enabledCheckbox = new JCheckBox(BundleUtil.i18n("words.enabled"));
            enabledCheckbox.addActionListener(this::enableActionListener);
            enabledPanel.add(enabledCheckbox);
            add(enabledPanel, "wrap");
        }

        private void addEventModePanel(){
            eventModePanel = new JPanel(new MigLayout("fillx, insets 0px 0px 7px 0px"));
            eventModePanel.add(HeaderLabel.forKey("perspective.SessionEvents.KeyEvents.Configure.EventMode"), "spanx, wrap");

            // The ButtonGroup makes the three modes mutually exclusive, and all three share
            // eventModeActionListener.
            ButtonGroup eventModeBG = new ButtonGroup();

            keyDownButton = new JRadioButton(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.EventMode.KeyDown"));
            keyDownButton.addActionListener(this::eventModeActionListener);

            keyUpButton = new JRadioButton(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.EventMode.KeyUp"));
            keyUpButton.addActionListener(this::eventModeActionListener);

            regexButton = new JRadioButton(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.EventMode.Regex"));
            regexButton.addActionListener(this::eventModeActionListener);

            eventModeBG.add(keyDownButton);
            eventModeBG.add(keyUpButton);
            eventModeBG.add(regexButton);

            eventModePanel.add(keyDownButton, "gapright 2mm");
            eventModePanel.add(keyUpButton, "gapright 2mm");
            eventModePanel.add(regexButton, "wrap");

            add(eventModePanel, "wrap");
        }

        private void addKeyPanelComponents() {
            keyPanel = new JPanel(new MigLayout("fillx, insets 0px 0px 7px 0px"));
            // Starts hidden in regex mode, matching what eventModeActionListener does on a later
            // switch.
            if (model.getEventMode() == KeyEvent.EventMode.REGEX) {
                keyPanel.setVisible(false);
            }
            keyPanel.add(HeaderLabel.forKey("perspective.SessionEvents.KeyEvents.Configure.Key"), "span, wrap");
            ButtonGroup keyBG = new ButtonGroup();
            keyButton = new JRadioButton(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Key") + ":");
            keyButton.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.Key"));
            keyButton.addActionListener(this::keyUpdateActionListener);
            codeButton = new JRadioButton(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Code") + ":");
            codeButton.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.Code"));
            codeButton.addActionListener(this::keyUpdateActionListener);

            keyBG.add(keyButton);
            keyBG.add(codeButton);

            // Add components to panel
            keyValuesCombo = new JComboBox<>();
            keyValuesCombo.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.Key"));
            // The combo box is created empty; its items come from the keyValues binding. Its
            // listener regenerates the name when the selected key changes. The code text field has
            // no listener; its edits reach the model through setEventBoundCode, which regenerates
            // the name itself.
            keyValuesCombo.addActionListener(this::nameUpdateActionListener);
            keyPanel.add(keyButton, "width 55px, gapright 10px");
            keyPanel.add(keyValuesCombo, "width 350px, wrap");

            keyCodeTextField = new JTextField();
            keyCodeTextField.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.Code"));
            keyPanel.add(codeButton, "width 55px, gapright 10px");
            keyPanel.add(keyCodeTextField, "growx 100, wrap");
            add(keyPanel, "wrap");
        }

        private void addModifierPanelComponents() {
            modifierPanel = new JPanel(new MigLayout("fillx, insets 0px 0px 7px 0px"));
            // Hidden in regex mode. Each modifier checkbox below regenerates the name when
            // toggled.
            if (model.getEventMode() == KeyEvent.EventMode.REGEX) {
                modifierPanel.setVisible(false);
            }
            modifierPanel.add(HeaderLabel.forKey("perspective.SessionEvents.KeyEvents.Configure.Modifiers"), "span, wrap");

            altModCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Modifiers.Alt"));
            altModCheckbox.addActionListener(this::nameUpdateActionListener);

            controlModCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Modifiers.Control"));
            controlModCheckbox.addActionListener(this::nameUpdateActionListener);

            shiftModCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Modifiers.Shift"));
            shiftModCheckbox.addActionListener(this::nameUpdateActionListener);

            metaModCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Modifiers.Meta"));
            metaModCheckbox.addActionListener(this::nameUpdateActionListener);

            modifierPanel.add(altModCheckbox, "gapright 2mm");
            modifierPanel.add(controlModCheckbox, "gapright 2mm");
            modifierPanel.add(shiftModCheckbox, "gapright 2mm");
            modifierPanel.add(metaModCheckbox, "wrap");
            add(modifierPanel, "wrap");
        }

        private void addRegexPanelComponents() {
            regexPanel = new JPanel(new MigLayout("fillx, insets 0px 0px 7px 0px"));
            // Unlike the other sections, this one is visible only in regex mode.
            if (model.getEventMode() != KeyEvent.EventMode.REGEX) {
                regexPanel.setVisible(false);
            }
            regexPanel.add(HeaderLabel.forKey("perspective.SessionEvents.KeyEvents.Configure.Regex"), "span, wrap");

            JLabel patternLabel = new JLabel(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Regex.Pattern") + ":");
            patternLabel.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.RegexPattern"));
            JLabel windowLabel = new JLabel(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Regex.Match") + ":");
            windowLabel.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.RegexMatch"));

            regexPatternTextField = new JTextField(12);
            regexPatternTextField.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.RegexPattern"));

            // Gives feedback while typing, using the same rules as showConfigDialog. validate
            // returns a message for an empty or uncompilable pattern and null for a valid one.
            // showConfigDialog repeats both checks when OK is pressed.
            ValidatedTextField regexPatternValidatedTextField = new ValidatedTextField(regexPatternTextField) {
                @Override
                protected String validate(String regexString) {
                    PatternSyntaxException exc = null;
                    try {
                        //noinspection ResultOfMethodCallIgnored
                        Pattern.compile(regexString);
                    } catch (PatternSyntaxException e) {
                        exc = e;
                    }
                    // An empty string compiles as a pattern, so emptiness is tested on its own.
                    if (exc != null || StringUtils.isEmpty(regexString)) {
                        return BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.Regex");
                    }
                    return null;
                }
            };

            // Allows 1 to 2000 in steps of 1, starting at the key's current window.
            // SpinnerNumberModel throws IllegalArgumentException if that starting value lies
            // outside the range.
            SpinnerModel spinnerModel = new SpinnerNumberModel(model.getRegexWindow(), 1, 2000, 1);
            regexWindowSpinner = new JSpinner(spinnerModel);
            // The change listener regenerates the name whenever the window value changes.
            regexWindowSpinner.addChangeListener(this::nameUpdateChangeListener);
            regexWindowSpinner.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.RegexMatch"));

            regexWindowControlLayoutPanel = new JPanel(new MigLayout("fillx, insets 0px"));
            JLabel regexWindowQualifierLabel = new JLabel(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Regex.Characters"));
            regexWindowControlLayoutPanel.add(regexWindowSpinner, "width 100px");
            regexWindowControlLayoutPanel.add(regexWindowQualifierLabel, "wrap");

            regexPanel.add(patternLabel, "width 55px, gapright 10px");
            regexPanel.add(regexPatternValidatedTextField, "width 350px, wrap");

            regexPanel.add(windowLabel, "width 55px, gapright 10px");
            regexPanel.add(regexWindowControlLayoutPanel, "wrap");

            add(regexPanel, "wrap");
        }

        private void addAdvancedPanelComponents() {
            advancedPanel = new JPanel(new MigLayout("fillx, insets 0px 0px 7px 0px"));
            // Hidden in regex mode. Each option checkbox below regenerates the name when toggled.
            if (model.getEventMode() == KeyEvent.EventMode.REGEX) {
                advancedPanel.setVisible(false);
            }
            advancedPanel.add(HeaderLabel.forKey("perspective.SessionEvents.KeyEvents.Configure.Advanced"), "span, wrap");
            capturePhaseEventOptionCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Advanced.Capture"));
            capturePhaseEventOptionCheckbox.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.CapturePhase"));
            capturePhaseEventOptionCheckbox.addActionListener(this::nameUpdateActionListener);

            preventDefaultEventOptionCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Advanced.PreventDefault"));
            preventDefaultEventOptionCheckbox.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.PreventDefault"));
            preventDefaultEventOptionCheckbox.addActionListener(this::nameUpdateActionListener);

            stopPropagationEventOptionCheckbox = new JCheckBox(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Advanced.StopPropagation"));
            stopPropagationEventOptionCheckbox.setToolTipText(BundleUtil.i18n("perspective.SessionEvents.KeyEvents.Configure.Tooltip.StopPropagation"));
            stopPropagationEventOptionCheckbox.addActionListener(this::nameUpdateActionListener);

            advancedPanel.add(capturePhaseEventOptionCheckbox, "gapright 2mm");
            advancedPanel.add(preventDefaultEventOptionCheckbox, "gapright 2mm");
            advancedPanel.add(stopPropagationEventOptionCheckbox, "wrap");
            add(advancedPanel, "wrap");
        }

        public static class KeyEventHandlerKeyModel extends DefaultBindableModel {
            private final KeyEvent wrapped;

            public KeyEventHandlerKeyModel(KeyEvent key) {
                super();
                wrapped = key;
            }

            public String getName() {
                return wrapped.getName();
            }

            /**
             * Lets the panel's listeners regenerate the name on the key and push the refreshed
             * state to the bindings.
             */
            public void updateName() {
                wrapped.updateName();
                update();
            }

            public boolean getEnabled() {
                return wrapped.getEnabled();
            }

            public void setEnabled(boolean en) {
                wrapped.setEnabled(en);
                update();
            }

            public KeyEvent.EventMode getEventMode() {
                return wrapped.getEventMode();
            }

            public void setEventMode(KeyEvent.EventMode eventMode) {
                wrapped.setEventMode(eventMode);
                update();
            }

            public List<KeyEvent.EventMode> getEventModeValues() {
                return wrapped.getEventModeValues();
            }

            public KeyEvent.EventBound getEventBound() {
                return wrapped.getEventBound();
            }

            public void setEventBound(KeyEvent.EventBound eventBound) {
                wrapped.setEventBound(eventBound);
                update();
            }

            /**
             * Returns the shared static list of key names, not a per-key list; it supplies the
             * combo box items.
             */
            public List<String> getKeyValues() {
                return KeyEvent.KEY_VALUES;
            }

            public String getEventBoundKey() {
                return wrapped.getEventBoundKey();
            }

            public void setEventBoundKey(String key) {
                wrapped.setEventBoundKey(key);
                update();
            }

            public String getEventBoundCode() {
                return wrapped.getEventBoundCode();
            }

            /**
             * This setter and setRegexPattern also regenerate the name, because their text fields
             * have no listener that would do it.
             */
            public void setEventBoundCode(String code) {
                wrapped.setEventBoundCode(code);
                wrapped.updateName();
                update();
            }

            public boolean getAltEventModifier() {
                return wrapped.getAltEventModifier();
            }

            public void setAltEventModifier(boolean mod) {
                wrapped.setAltEventModifier(mod);
                update();
            }

            public boolean getControlEventModifier() {
                return wrapped.getControlEventModifier();
            }

            public void setControlEventModifier(boolean mod) {
                wrapped.setControlEventModifier(mod);
                update();
            }

            public boolean getShiftEventModifier() {
                return wrapped.getShiftEventModifier();
            }

            public void setShiftEventModifier(boolean mod) {
                wrapped.setShiftEventModifier(mod);
                update();
            }

            public boolean getMetaEventModifier() {
                return wrapped.getMetaEventModifier();
            }

            public void setMetaEventModifier(boolean mod) {
                wrapped.setMetaEventModifier(mod);
                update();
            }

            public String getRegexPattern() {
                return wrapped.getRegexPattern();
            }

            /**
             * Regenerates the name as the pattern is typed, for the same reason as
             * setEventBoundCode.
             */
            public void setRegexPattern(String pattern) {
                wrapped.setRegexPattern(pattern);
                wrapped.updateName();
                update();
            }
            public int getRegexWindow() {
                return wrapped.getRegexWindow();
            }

            /**
             * The spinner keeps this value between 1 and 2000. eventModeActionListener sets it
             * back to 1 when leaving regex mode.
             */
            public void setRegexWindow(int window) {
                wrapped.setRegexWindow(window);
                update();
            }

            public boolean getCapturePhaseEventOption() {
                return wrapped.getCapturePhaseEventOption();
            }

            public void setCapturePhaseEventOption(boolean option) {
                wrapped.setCapturePhaseEventOption(option);
                update();
            }

            public boolean getPreventDefaultEventOption() {
                return wrapped.getPreventDefaultEventOption();
            }

            public void setPreventDefaultEventOption(boolean option) {
                wrapped.setPreventDefaultEventOption(option);
                update();
            }

            public boolean getStopPropagationEventOption() {
                return wrapped.getStopPropagationEventOption();
            }

            public void setStopPropagationEventOption(boolean option) {
                wrapped.setStopPropagationEventOption(option);
                update();
            }
        }
    }
}
