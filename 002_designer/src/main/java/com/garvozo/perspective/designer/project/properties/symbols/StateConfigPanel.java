/*
 * Edits one symbol state through a name field with a validity icon and two lists that move symbol
 * names between available and applied. setConfig must run before the panel is usable: it enables
 * the name field only for non-default states and rebuilds the lists from the config. Each move
 * updates both list models and the config at once. Name edits are checked after document events
 * through a scheduled runnable, and an accepted name is reported to listeners as a "stateName"
 * property change while the config's own name is left untouched.
 */
package com.garvozo.perspective.designer.project.properties.symbols;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;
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

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class StateConfigPanel extends JPanel {

    /**
     * Set by setConfig; the move actions and the name check read it, so both assume setConfig has
     * already run.
     */
    transient SymbolStateConfig config;
    /**
     * Replaced with a new list on each setConfig, so the move actions always act on the lists
     * currently shown.
     */
    JList<String> availableSymbols;
    JList<String> appliedSymbols;
    JTextField textField;
    JPanel splitPanel;
    JLabel statusIcon;

    /**
     * A single listener instance, so setConfig can detach and re-attach exactly the one it added.
     */
    transient SymbolStateDocumentListener listener;

    /**
     * Drives the status icon: VALID shows the success icon with no tooltip, and any other value
     * shows the error icon with its message as the tooltip. Messages are looked up once, when the
     * enum is initialized.
     */
    public enum StateNameStatus {
        VALID(""),
        INVALID(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.InvalidFormat.Tooltip")),
        INVALID_DUPLICATE(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.DuplicateName.Tooltip"));

        private final String message;

        StateNameStatus(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * A name must start with a letter or underscore and then use only letters, digits, underscores
     * or hyphens; "my-state_2" passes, while "2state" and "" fail.
     */
    public static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_\\-]*$");

    private final transient Icon successIcon = VectorIcons.get(
            "status-success",
            IgnitionLookAndFeel.Colors.IconPositive
    );

    private final transient Icon errorIcon = VectorIcons.get(
            "status-error",
            IgnitionLookAndFeel.Colors.IconNegative
    );

    public StateConfigPanel() {
        setLayout(new MigLayout("ins 0"));
        HeaderLabel header = new HeaderLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.Header"));
        add(header, "wrap 8px");

        JLabel label = new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.StateName"));
        add(label, "wrap r");
        listener = new SymbolStateDocumentListener();

        textField = new JTextField();
        textField.setEnabled(false);

        splitPanel = new JPanel(new MigLayout(
                "ins 0",
                "[sizegroup a, grow][][sizegroup a, grow]"
        ));

        JPanel textWrapper = new JPanel(new MigLayout("ins 0"));
        statusIcon = new JLabel(successIcon);
        textWrapper.add(textField, "pushx, growx");
        textWrapper.add(statusIcon);

        add(textWrapper, "growx, pushx, wrap 16px");
        add(splitPanel, "push, grow");
    }

    public void setConfig(SymbolStateConfig config) {
        this.config = config;
        // The listener is detached while the text is set, so loading a config never schedules a
        // name check or fires a stateName change.
        textField.getDocument().removeDocumentListener(listener);

        String text = config.getName();
        textField.setText(text);
        // Same test as TextChangeRunnable: the pattern must match and the name must differ from
        // the partially-closed state's name, which is rejected even though it fits the pattern.
        boolean isValidSelector = VALID_NAME_PATTERN.matcher(text).matches() &&
                !StringUtils.equals(text, SymbolStates.PARTIALLY_CLOSED.getName());
        setStatus(isValidSelector ? StateNameStatus.VALID : StateNameStatus.INVALID);

        textField.setEnabled(!SymbolPropConfig.DEFAULT_STATES.contains(config.getName()));
        textField.getDocument().addDocumentListener(listener);

        // The list area is rebuilt from scratch and revalidated so the layout picks up the new
        // components.
        splitPanel.removeAll();
        generateSplitContent();
        splitPanel.revalidate();
    }

    private void generateSplitContent() {

        JLabel availableLabel = new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.AvailableSymbols"));
        splitPanel.add(availableLabel);

        JLabel appliedLabel = new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StateConfigPanel.AppliedSymbols"));
        // "skip 1" leaves the middle button column empty in the label row, so this label sits
        // above the applied list.
        splitPanel.add(appliedLabel, "skip 1, wrap r");

        // Default states only offer their applicable symbols; custom states offer all symbols
        Set<String> diff;
        if (SymbolPropConfig.DEFAULT_STATES.contains(config.getName())) {
            diff = SymbolStates.ofName(config.getName()).getApplicableSymbols().stream()
                    .map(Symbols::getName)
                    .collect(Collectors.toSet());
        } else {
            diff = Arrays.stream(Symbols.values()).map(Symbols::getName).collect(Collectors.toSet());
        }
        // Already applied symbols are dropped from the candidates; for example, a custom state
        // with A applied lists every symbol name except A. The result is a set, so the available
        // list follows the set's iteration order.
        diff.removeAll(config.getAppliedSymbols());

        availableSymbols = new JList<>();

        DefaultListModel<String> model = new DefaultListModel<>();
        model.addAll(diff);
        availableSymbols.setModel(model);
        availableSymbols.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        availableSymbols.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        splitPanel.add(availableSymbols, "push, grow, wmin 0");

        JPanel buttons = new JPanel(new MigLayout("ins 0, ay 50%"));
        JButton right = new JButton(moveRight);
        JButton left = new JButton(moveLeft);

        buttons.add(right, "w 24!, h 24!, wrap r");
        buttons.add(left, "w 24!, h 24!");
        splitPanel.add(buttons, "pushy, growy");

        appliedSymbols = new JList<>(new DefaultListModel<>());
        DefaultListModel<String> model2 = new DefaultListModel<>();
        // The applied list follows the order in which the config returns its symbols.
        model2.addAll(config.getAppliedSymbols());
        appliedSymbols.setModel(model2);
        appliedSymbols.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        appliedSymbols.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        splitPanel.add(appliedSymbols, "push, grow, wmin 0");
    }

    /**
     * Moves the selected available symbol to the end of the applied list and adds it to the
     * config; with nothing selected (index -1) it does nothing. The casts hold because
     * generateSplitContent installs DefaultListModel instances.
     */
    private final Action moveRight = new AbstractAction("", JideToolbarButton.MOVE_RIGHT_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (availableSymbols.getSelectedIndex() < 0) {
                return;
            }

            String symbolName = ((DefaultListModel<String>) availableSymbols.getModel())
                    .remove(availableSymbols.getSelectedIndex());

            ((DefaultListModel<String>) appliedSymbols.getModel()).addElement(symbolName);
            config.addSymbol(symbolName);
        }
    };

    /**
     * Mirror of moveRight: the symbol goes to the end of the available list, so a symbol moved
     * back loses its earlier position, and it is removed from the config.
     */
    private final Action moveLeft = new AbstractAction("", JideToolbarButton.MOVE_LEFT_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            if (appliedSymbols.getSelectedIndex() < 0) {
                return;
            }
            String symbolName = ((DefaultListModel<String>) appliedSymbols.getModel())
                    .remove(appliedSymbols.getSelectedIndex());

            ((DefaultListModel<String>) availableSymbols.getModel()).addElement(symbolName);
            config.removeSymbol(symbolName);
        }
    };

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
     * Reads the field when it runs rather than when the event happened, so a run after several
     * edits checks only the latest text. A stateName change, with the config's name as the old
     * value, fires only for a valid name that differs from it; invalid text only changes the icon.
     */
    class TextChangeRunnable implements Runnable {
        @Override
        public void run() {
            String text = textField.getText();
            boolean isValidSelector = VALID_NAME_PATTERN.matcher(text).matches() &&
                    !StringUtils.equals(text, SymbolStates.PARTIALLY_CLOSED.getName());
            setStatus(isValidSelector ? StateNameStatus.VALID : StateNameStatus.INVALID);
            if (!config.getName().equals(textField.getText()) && isValidSelector) {
                firePropertyChange("stateName", config.getName(), textField.getText());
            }
        }
    }

    /**
     * Every insert, remove or attribute change creates a new TextChangeRunnable and passes it to
     * EDTUtil.coalescingInvokeLater with 500 as the second argument.
     */
    class SymbolStateDocumentListener implements DocumentListener {
        Runnable textUpdateRunnable;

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
            update();
        }
    }

}
