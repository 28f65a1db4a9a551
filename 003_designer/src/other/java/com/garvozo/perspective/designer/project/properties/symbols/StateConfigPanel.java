/*
 * Swing panel for editing one symbol state: its name, plus the symbols it applies to. A state is
 * loaded with setConfig, which fills the name field, sets the status icon and rebuilds two lists
 * of available and applied symbols. The arrow buttons move the selected symbol between the lists
 * and add it to or remove it from the config at once. Name edits are not written to the config;
 * after a coalesced delay they are checked and, if valid and different, sent out as a "stateName"
 * property change. setConfig must run before the lists and buttons exist.
 */
package com.garvozo.perspective.designer.project.properties.symbols;

import static com.garvozo.ignition.common.BundleUtil.i18n;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;
import com.garvozo.perspective.common.config.symbols.SymbolStateConfig;
import com.garvozo.perspective.common.config.symbols.SymbolStates;
import com.garvozo.perspective.common.config.symbols.Symbols;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import lombok.Getter;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class StateConfigPanel extends JPanel {
    // The pattern used to verify the user-provided name for a symbol state
    public static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_\\-]*$");

    /**
     * The state configuration being edited; symbols moved between the lists are added to or removed from it
     */
    transient SymbolStateConfig config;

    // symbols available to choose from
    JList<String> availableSymbols;

    // the symbols which have been selected for the state
    JList<String> appliedSymbols;

    /**
     * Disabled at construction and enabled by setConfig only for states that are not default ones.
     */
    JTextField textField;

    /**
     * Emptied and rebuilt on every setConfig, so it only ever shows the current state's lists.
     */
    JPanel splitPanel;

    /**
     * Message is the status icon tooltip; VALID carries an empty one, and setStatus clears the
     * tooltip for it.
     */
    public enum StateNameStatus {
        VALID(""),
        INVALID(i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.InvalidFormat.Tooltip")),
        INVALID_DUPLICATE(i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.DuplicateName.Tooltip"));

        @Getter
        private final String message;

        StateNameStatus(String message) {
            this.message = message;
        }
    }

    JLabel statusIcon;

    /**
     * A single instance, so setConfig can remove it and add it again around loading text.
     */
    transient SymbolStateDocumentListener listener;

    /**
     * Creates a configuration panel for a symbol state
     */
    public StateConfigPanel() {
        super();

        setLayout(new MigLayout("ins 0"));

        add(new HeaderLabel(i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.Header")), "wrap 8px");
        add(new JLabel(i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.StateName")), "wrap r");

        listener = new SymbolStateDocumentListener();

        textField = new JTextField();
        textField.setEnabled(false);

        splitPanel = new JPanel(new MigLayout("ins 0", "[sizegroup a, grow][][sizegroup a, grow]"));


        JPanel textWrapper = new JPanel(new MigLayout("ins 0"));
        // successIcon is declared further down, but instance field initializers run before the
        // constructor body, so it is already set here.
        statusIcon = new JLabel(successIcon);
        textWrapper.add(textField, "pushx, growx");
        textWrapper.add(statusIcon);

        add(textWrapper, "growx, pushx, wrap 16px");
        add(splitPanel, "push, grow");
    }

    public void setConfig(SymbolStateConfig config) {
        this.config = config;

        // Detached so that loading the text below does not schedule a rename check for a name the
        // user never typed.
        textField.getDocument().removeDocumentListener(listener);

        String text = config.getName();
        textField.setText(text);

        // The initial check uses the pattern only; TextChangeRunnable also rejects the
        // partially-closed state name.
        boolean isValidSelector = VALID_NAME_PATTERN.matcher(text).matches();
        setStatus(isValidSelector ? StateNameStatus.VALID : StateNameStatus.INVALID);

        // can't edit default states
        textField.setEnabled(!SymbolPropConfig.DEFAULT_STATES.contains(config.getName()));

        textField.getDocument().addDocumentListener(listener);

        // Old lists are discarded because generateSplitContent makes new JList instances and
        // points the fields at them.
        splitPanel.removeAll();
        generateSplitContent();
        splitPanel.revalidate();
    }

    private void generateSplitContent() {
        // header for the move-left side of the list-maker
        splitPanel.add(new JLabel(i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.AvailableSymbols")));
        splitPanel.add(
            new JLabel(i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.AppliedSymbols")),
            "skip 1, wrap r");

        // used to present the set difference
        Set<String> diff;

        // Default states may only use their own applicable symbols; any other state may use every
        // symbol.
        if (SymbolPropConfig.DEFAULT_STATES.contains(config.getName())) {
            diff = SymbolStates.ofName(config.getName()).getApplicableSymbols()
                .stream()
                .map(Symbols::getName)
                .collect(Collectors.toSet());
        } else {
            diff = Arrays.stream(Symbols.values())
                .map(Symbols::getName)
                .collect(Collectors.toSet());
        }

        // The available list is the candidate set minus the applied symbols; for candidates A, B,
        // C with B applied, it shows A and C. Their order follows set iteration and is not sorted.
        diff.removeAll(config.getAppliedSymbols());

        availableSymbols = new JList<>();
        var model = new DefaultListModel<String>();
        model.addAll(diff);
        availableSymbols.setModel(model);
        availableSymbols.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        // Single selection matches the move actions, which only read getSelectedIndex.
        availableSymbols.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


        splitPanel.add(availableSymbols, "push, grow, wmin 0");

        JPanel buttons = new JPanel(new MigLayout("ins 0, ay 50%"));
        JButton right = new JButton(moveRight);
        JButton left = new JButton(moveLeft);

        buttons.add(right, "w 24!, h 24!, wrap r");
        buttons.add(left, "w 24!, h 24!");
        splitPanel.add(buttons, "pushy, growy");

        appliedSymbols = new JList<>(new DefaultListModel<>());
        var model2 = new DefaultListModel<String>();
        model2.addAll(config.getAppliedSymbols());
        appliedSymbols.setModel(model2);
        appliedSymbols.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        appliedSymbols.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        splitPanel.add(appliedSymbols, "push, grow, wmin 0");
    }

    /**
     * The casts depend on generateSplitContent having installed DefaultListModel instances in both
     * lists.
     */
    private final Action moveRight = new AbstractAction(
        "",
        JideToolbarButton.MOVE_RIGHT_ICON
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // A selected index of -1 means nothing is selected, so the click does nothing.
            if (availableSymbols.getSelectedIndex() < 0) {
                return;
            }

            var symbolName =
                ((DefaultListModel<String>) availableSymbols.getModel()).remove(availableSymbols.getSelectedIndex());
            ((DefaultListModel<String>) appliedSymbols.getModel()).addElement(symbolName);
            // The config is changed right away; nothing is kept to undo the move.
            config.addSymbol(symbolName);
        }
    };

    private final Action moveLeft = new AbstractAction(
        "",
        JideToolbarButton.MOVE_LEFT_ICON
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (appliedSymbols.getSelectedIndex() < 0) {
                return;
            }

            var symbolName =
                ((DefaultListModel<String>) appliedSymbols.getModel()).remove(appliedSymbols.getSelectedIndex());
            ((DefaultListModel<String>) availableSymbols.getModel()).addElement(symbolName);
            // The removed symbol is appended to the end of the available list, not returned to its
            // earlier place.
            config.removeSymbol(symbolName);
        }
    };

    private final transient Icon successIcon =
        VectorIcons.get("status-success", IgnitionLookAndFeel.Colors.IconPositive);

    private final transient Icon errorIcon = VectorIcons.get("status-error", IgnitionLookAndFeel.Colors.IconNegative);

    /**
     * Any status other than VALID shows the error icon, with that status's message as the tooltip.
     */
    public void setStatus(StateNameStatus status) {
        if (status != StateNameStatus.VALID) {
            statusIcon.setIcon(errorIcon);
            statusIcon.setToolTipText(status.getMessage());
        } else {
            statusIcon.setIcon(successIcon);
            statusIcon.setToolTipText(null);
        }
    }

    /**
     * Runnable to process the user's changes to the name of the state.
     */
    class TextChangeRunnable implements Runnable {
        @Override
        public void run() {
            // check if the name conforms to requirements
            var text = textField.getText();

            // For example, "pump_1" and "a-b" pass, while "1pump" fails because the first
            // character must be a letter or underscore.
            boolean isValidSelector = StateConfigPanel.VALID_NAME_PATTERN.matcher(text).matches()
                && !StringUtils.equals(text, SymbolStates.PARTIALLY_CLOSED.getName());

            // style the status icon appropriately
            StateConfigPanel.this.setStatus(isValidSelector ? StateNameStatus.VALID : StateNameStatus.INVALID);

            // if we've indeed changed (and valid), then notify listeners of the new name
            if (!StateConfigPanel.this.config.getName().equals(textField.getText()) && isValidSelector) {
                StateConfigPanel.this.firePropertyChange(
                    "stateName",
                    StateConfigPanel.this.config.getName(),
                    textField.getText()
                );
            }

        }
    }

    /**
     * Listener which uses a coalescing invoked-later {@link Runnable} so that rapid edits of the state name are
     * processed together.
     */
    class SymbolStateDocumentListener implements DocumentListener {

        Runnable textUpdateRunnable;

        /**
         * A new runnable is scheduled for each edit and handed to coalescingInvokeLater, so a
         * burst of typing leads to one check of the field's latest text.
         */
        void update() {
            textUpdateRunnable = new StateConfigPanel.TextChangeRunnable();
            EDTUtil.coalescingInvokeLater(textUpdateRunnable, 500);
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            // Attribute changes go through the same path as inserts and removals.
            update();
        }
    }

}
