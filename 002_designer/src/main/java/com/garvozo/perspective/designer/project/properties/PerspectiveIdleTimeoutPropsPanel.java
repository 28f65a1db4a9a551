/*
 * Edits a project's idle timeout settings: whether the timeout is on, minutes of inactivity, a
 * grace countdown in seconds with its message, and whether the session ends by logout or by
 * closing it. initPropsInternal copies an IdleTimeoutProps into the controls. Listeners keep the
 * enabled states and the default message in step as the user edits. commit builds a fresh
 * IdleTimeoutProps from the controls.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.perspective.common.config.IdleTimeoutProps;

import java.awt.event.ItemEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class PerspectiveIdleTimeoutPropsPanel extends AbstractPerspectivePropsPanel<IdleTimeoutProps> {

    JCheckBox enabledTimeoutCheckbox;
    JSpinner idleTimeSpinner;
    JSpinner gracePeriodSpinner;
    JTextArea gracePeriodMessage;
    JRadioButton logoutRadio;
    JRadioButton sessionCloseRadio;

    public PerspectiveIdleTimeoutPropsPanel() {
        // With nogrid, each row flows on its own, and each "wrap" ends a row, so every label sits
        // on the line above its control.
        super(IdleTimeoutProps.class, new MigLayout("ins 0, nogrid"));

        add(new HeaderLabel(BundleUtil.i18n("perspective.ProjectProps.Inactivity.Panel.Title")), "wrap");

        enabledTimeoutCheckbox = new JCheckBox(BundleUtil.i18n("words.enabled"));
        add(enabledTimeoutCheckbox, "wrap");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Inactivity.InactivityTimer.Label")), "wrap");
        // The minimum of 1 keeps the idle timer from being set to zero minutes; it steps by 1 and
        // has no practical upper bound.
        idleTimeSpinner = new JSpinner(new SpinnerNumberModel(IdleTimeoutProps.DEFAULT_INACTIVITY_MINUTES, 1, Integer.MAX_VALUE, 1));
        idleTimeSpinner.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Inactivity.InactivityTimer.Tooltip"));
        add(idleTimeSpinner, "w 60!");
        add(new JLabel(BundleUtil.i18n("timeunits.Minutes").toLowerCase()), "wrap");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Inactivity.GracePeriod.Label")), "wrap");
        // Unlike the idle timer, 0 is allowed here, and with 0 the message area is disabled by the
        // listeners below.
        gracePeriodSpinner = new JSpinner(new SpinnerNumberModel(IdleTimeoutProps.TIMEOUT_ABORT_COUNTDOWN_DEFAULT, 0, Integer.MAX_VALUE, 1));
        gracePeriodSpinner.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Inactivity.GracePeriod.Tooltip"));
        add(gracePeriodSpinner, "w 60!");
        add(new JLabel(BundleUtil.i18n("timeunits.Seconds").toLowerCase()), "wrap");

        add(new JLabel(BundleUtil.i18n("perspective.ProjectProps.Inactivity.GracePeriodMessage.Label")), "wrap");
        gracePeriodMessage = new JTextArea();
        gracePeriodMessage.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Inactivity.GracePeriodMessage.Tooltip"));

        // The text area sits inside a bordered wrapper so it shows an outline; the wrapper has a
        // fixed height of 64 and stretches horizontally with the panel.
        JPanel wrapper = new JPanel(new MigLayout("ins 0"));
        wrapper.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
        wrapper.add(gracePeriodMessage, "push, grow");
        add(wrapper, "pushx, growx, h 64!, wrap");

        JLabel sessionLabel = new JLabel(BundleUtil.i18n("perspective.ProjectProps.Inactivity.SessionAction.Label"));
        sessionLabel.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.Inactivity.SessionAction.Label.Tooltip"));
        add(sessionLabel, "wrap");
        logoutRadio = new JRadioButton(BundleUtil.i18n("words.logout"));
        add(logoutRadio, "wrap");
        sessionCloseRadio = new JRadioButton(BundleUtil.i18n("perspective.ProjectProps.Inactivity.SessionAction.CloseSession.Label"));
        add(sessionCloseRadio);

        // The group makes the two radio buttons mutually exclusive, which lets commit derive the
        // action from logoutRadio alone.
        ButtonGroup group = new ButtonGroup();
        group.add(logoutRadio);
        group.add(sessionCloseRadio);

        // Swaps the message only when its text is exactly the other action's default. For example,
        // picking logout while the text reads the close-session default replaces it with the
        // logout default, but edited text is left alone.
        logoutRadio.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED
               && "Your session will be closed due to inactivity in {seconds} seconds".equals(gracePeriodMessage.getText())) {
                // If the text is empty or custom, there's no point in trying to guess a default.
                gracePeriodMessage.setText("You will be logged out due to inactivity in {seconds} seconds");
            }
        });
        // Mirror of the logout listener: it replaces the logout default with the close-session
        // default and leaves any other text alone.
        sessionCloseRadio.addItemListener(e -> {
            if(e.getStateChange() == ItemEvent.SELECTED
               && "You will be logged out due to inactivity in {seconds} seconds".equals(gracePeriodMessage.getText())) {
                // If the text is empty or custom, there's no point in trying to guess a default.
                gracePeriodMessage.setText("Your session will be closed due to inactivity in {seconds} seconds");
            }
        });

        // Unchecking the box disables every other input; checking it enables them again, subject
        // to the grace period rule for the message.
        enabledTimeoutCheckbox.addItemListener(e -> setControlsEnabled(e.getStateChange() == ItemEvent.SELECTED));
        // Runs on every spinner change, including the setValue in initPropsInternal. For example,
        // 5 seconds enables the message area and 0 disables it.
        gracePeriodSpinner.addChangeListener(e ->
            gracePeriodMessage.setEnabled(((Integer) gracePeriodSpinner.getValue()) > 0));

        listenTo(enabledTimeoutCheckbox);
        listenTo(gracePeriodMessage);
        listenTo(logoutRadio, sessionCloseRadio);
        listenTo(idleTimeSpinner, gracePeriodSpinner);
    }

    /**
     * Applies one enabled state to all inputs, but the message area also needs a grace period
     * above 0, so with b true and a grace period of 0 it stays disabled.
     */
    void setControlsEnabled(boolean b) {
        idleTimeSpinner.setEnabled(b);
        gracePeriodSpinner.setEnabled(b);
        gracePeriodMessage.setEnabled(b && (Integer) gracePeriodSpinner.getValue() > 0);
        sessionCloseRadio.setEnabled(b);
        logoutRadio.setEnabled(b);
    }

    @Override
    protected void initPropsInternal(IdleTimeoutProps config) {
        // A null config, which the base class passes by default, falls back to a new
        // IdleTimeoutProps with that class's own defaults.
        config = config != null ? config : new IdleTimeoutProps();

        enabledTimeoutCheckbox.setSelected(config.isIdleTimeoutEnabled);
        idleTimeSpinner.setValue(config.idleMinutes);
        gracePeriodSpinner.setValue(config.gracePeriod);
        gracePeriodMessage.setText(config.gracePeriodMessage);
        // Set after the spinner values, so it overrides whatever the grace period listener decided
        // when the value changed.
        gracePeriodMessage.setEnabled(config.isIdleTimeoutEnabled);
        // Any action other than UserLogout selects the close-session button, so exactly one radio
        // ends up selected. The message text is set first, so a radio listener here can still swap
        // a stored default message to match the action.
        logoutRadio.setSelected(config.timeoutAction == IdleTimeoutProps.InactivityTimeoutAction.UserLogout);
        sessionCloseRadio.setSelected(config.timeoutAction != IdleTimeoutProps.InactivityTimeoutAction.UserLogout);
    }

    @Override
    public String getCategory() {
        // Uses the same category id as the permissions panel, not the id "perspective" from
        // PerspectiveCategory.
        return "perspective.permissions";
    }

    @Override
    public String getTitleKey() {
        return "perspective.ProjectProps.Inactivity.Title";
    }

    @Override
    public Object commit() {
        // Builds a new object on each call instead of editing the loaded one; the spinner values
        // are Integers because they come from number models.
        IdleTimeoutProps config = new IdleTimeoutProps();
        config.isIdleTimeoutEnabled = enabledTimeoutCheckbox.isSelected();
        config.idleMinutes = (Integer) idleTimeSpinner.getValue();
        config.gracePeriod = (Integer) gracePeriodSpinner.getValue();
        config.gracePeriodMessage = gracePeriodMessage.getText();
        config.timeoutAction = logoutRadio.isSelected()
            ? IdleTimeoutProps.InactivityTimeoutAction.UserLogout
            : IdleTimeoutProps.InactivityTimeoutAction.CloseSession;
        // Custom logout is always switched off and the logout URL cleared, because this panel has
        // no controls for either.
        config.isCustomLogout = false;
        config.logoutUrl = "";

        return config;
    }

    @Override
    public ResourceType getResourceType() {
        return IdleTimeoutProps.RESOURCE_TYPE;
    }
}
