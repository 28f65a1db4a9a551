/*
 * Builds the editor for one action. It holds the type's delegate-supplied config pane and an
 * options column with the enabled checkbox, the DOM-only prevent-default and stop-propagation
 * checkboxes, any delegate options and, for scope G, a button that opens a security popup.
 * Security levels for that popup are fetched in the background through the module RPC and reset
 * into the PermissionsConfigurator once loaded. Checkbox changes, permission changes and delegate
 * calls to notifyConfigChanged all end in fireConfigChanged, which publishes a freshly built
 * ActionConfig under ACTION_CONFIG_PROP for the holder to store at the model index given at
 * construction.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.gateway_interface.ModuleRPCFactory;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.auth.permissions.PermissionsConfig;
import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.designer.auth.PermissionsConfigurator;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.PerspectiveModuleRpc;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.worker.SecurityLevelsWorker;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;
import com.jidesoft.popup.JidePopup;

import java.awt.event.ActionEvent;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

/**
 * This panel hosts all of the widgets and configuration data associated with one
 * particular Action definition. It also instantiates the appropriate delegate's
 * configuration panel as well.
 * <p>
 * It must be passed the index into the action list model which this action represents.
 */
@SuppressWarnings("rawtypes")
class ActionEditPanel extends JPanel implements ActionEditContext {

    /**
     * Property name for config-change events; listeners receive a complete new ActionConfig as the
     * new value.
     */
    public static final String ACTION_CONFIG_PROP = "actionConfig";

    private final ActionEditorFrame frame;
    private final String eventName;
    private final String eventDescription;
    private final String actionType;
    private final ActionConfig.ActionScope actionScope;
    private final int modelIndex;
    private final JsonSchema schema;
    private final JCheckBox enableAction;
    /**
     * Created only for DOM events and left null otherwise; every read of it is guarded by
     * isDomEvent.
     */
    private JCheckBox stopPropagationAction;
    private JCheckBox preventDefaultAction;
    private final boolean isDomEvent;

    private final ActionConfigPanel editor;
    private final PermissionsConfigurator permissionsConfigurator;
    private final JidePopup popup;
    private final JButton securitySettings;



    ActionEditPanel(
        ActionEditorFrame frame,
        String eventGroup,
        String eventName,
        String eventDescription,
        ActionConfig config,
        int index,
        ActionDesignDelegate delegate,
        JsonSchema schema
    ) {
        super(new MigLayout("ins 16px 16px 0 0"));

        this.frame = frame;
        this.eventName = eventName;
        this.eventDescription = eventDescription;
        actionType = config.type;
        actionScope = config.scope;
        modelIndex = index;
        this.schema = schema;

        // The delegate pane gets this panel as its ActionEditContext and is loaded with the
        // action's stored JSON config.
        editor = delegate.createEditingPane(this);
        editor.activate(config.config);

        enableAction = new JCheckBox(BundleUtil.i18n("words.enabled"), config.isEnabled());
        // Events in the "dom" group get the extra browser-event checkboxes; other groups never
        // create them.
        isDomEvent = "dom".equals(eventGroup);
        if (isDomEvent) {
            stopPropagationAction = new JCheckBox(
                BundleUtil.i18n("perspective.Action.Options.StopPropagation"),
                config.isPropagationStopped()
            );
            stopPropagationAction.setToolTipText(BundleUtil.i18n("perspective.Action.Options.StopPropagation.Tooltip"));
            preventDefaultAction = new JCheckBox(
                BundleUtil.i18n("perspective.Action.Options.PreventDefault"),
                config.isDefaultPrevented()
            );
            preventDefaultAction.setToolTipText(
                BundleUtil.i18n("perspective.Action.Options.PreventDefault.Tooltip")
            );
        }
        enableAction.setToolTipText(BundleUtil.i18n("perspective.Action.Options.Enabled"));
        enableAction.setOpaque(false);

        JLabel title = new JLabel(
            BundleUtil.i18n("perspective.Events.ConfigureAction", BundleUtil.i18n(delegate.getNameKey())));
        title.setFont(AbstractComponentEditorFrame.HEADING);


        JPanel optionsPanel =  new JPanel(new MigLayout("ins 0, wrap 1"));
        optionsPanel.add(new HeaderLabel("Options"));
        optionsPanel.add(enableAction);
        if (isDomEvent) {
            optionsPanel.add(preventDefaultAction);
            optionsPanel.add(stopPropagationAction);
        }
        editor.createOptionsPanel().ifPresent(optionsPanel::add);

        securitySettings = new JButton(securityAction);
        // The security button is always built but is added only for scope G actions.
        if (ActionConfig.ActionScope.G.equals(config.scope)) {
            optionsPanel.add(securitySettings);
        }

        // A scrollable delegate pane is wrapped together with the options in one scroll pane that
        // tracks viewport width, so the options scroll with it. Otherwise the pane and options are
        // laid out directly.
        if (editor.isScrollable()) {
            ScrollablePanel scrollable = new ScrollablePanel(new MigLayout("ins 0"));
            scrollable.setScrollableTracksViewportWidth(true);

            scrollable.add(editor, "push, grow, wrap 16px");
            scrollable.add(optionsPanel, "pushx, growx");

            JScrollPane scrollPane = new JScrollPane(scrollable);
            scrollPane.setBorder(null);

            add(title, "pushx, wrap");
            add(scrollPane, "push, grow");
        } else {
            add(title, "pushx, wrap");
            add(editor, "push, grow, wrap 16px");
            add(optionsPanel, "pushx, growx");
        }

        JPanel permissionsPane = new JPanel(new MigLayout("ins 16"));
        permissionsPane.add(new HeaderLabel("Security Settings"), "gapleft 8px, wrap");

        // The third argument is true unless the stored permissions have type AnyOf, and it is also
        // true when there are no permissions. getActionConfig maps isAllOf() back to AllOf or
        // AnyOf.
        permissionsConfigurator = new PermissionsConfigurator(
            ImmutableSet.of(),
            ImmutableSet.of(),
            Optional.of(config).map(ActionConfig::getPermissions)
                .map(p -> !PermissionsConfig.Type.AnyOf.equals(p.getType()))
                .orElse(true));
        permissionsConfigurator.addChangeListener(this::notifyConfigChanged);
        permissionsConfigurator.setBorder(null);

        permissionsPane.add(permissionsConfigurator);

        popup = new JidePopup();
        popup.setTransient(true);
        popup.setPopupBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500));
        popup.setContentPane(permissionsPane);

        PerspectiveModuleRpc rpc = ModuleRPCFactory.create("com.garvozo.perspective", PerspectiveModuleRpc.class);
        // Levels arrive asynchronously. On load the configurator is reset with all available
        // levels and the action's previously selected ones, or with an empty set when the config
        // has none.
        new SecurityLevelsWorker(
            rpc,
            securityLevelConfigs -> permissionsConfigurator.reset(
                securityLevelConfigs,
                Optional.of(config)
                    .map(ActionConfig::getPermissions)
                    .map(PermissionsConfig::getSecurityLevels)
                    .orElseGet(ImmutableSet::of))
        ).execute();


        // Item listeners are attached after each checkbox is built with its initial state, so that
        // setup fires no change.
        enableAction.addItemListener(e -> fireConfigChanged());

        if (isDomEvent) {
            preventDefaultAction.addItemListener(e -> fireConfigChanged());
            stopPropagationAction.addItemListener(e -> fireConfigChanged());
        }

    }

    /**
     * Only the delegate pane is flushed; the checkboxes and permissions are read live in
     * getActionConfig.
     */
    public void commit() {
        editor.commit();
    }

    public int getModelIndex() {
        return modelIndex;
    }

    public String getActionType() {
        return actionType;
    }

    private void fireConfigChanged() {
        // With a null old value, java.beans fires the event every time, even when the new config
        // equals the last one.
        firePropertyChange(ACTION_CONFIG_PROP, null, getActionConfig());
    }

    /**
     * Field initializers run before the constructor body, so this action exists when the
     * securitySettings button is created from it. Each press sets the popup's owner to the button
     * and toggles its visibility.
     */
    private Action securityAction = new BaseAction(
        "perspective.Events.SecurityAction",
        VectorIcons.get("security-settings")
    ) {
        @Override
        public void actionPerformed(ActionEvent e) {
            popup.setOwner(securitySettings);

            if (popup.isPopupVisible()) {
                popup.hidePopup();
            } else {
                popup.showPopup();
            }
        }
    };

    /**
     * Builds a new ActionConfig from the fixed scope and type, the live checkbox states, the
     * delegate's current JSON and the chosen levels. For non-DOM events the && guards make both
     * DOM flags false without touching the null checkboxes.
     */
    ActionConfig getActionConfig() {
        JsonObject config = editor.getConfig();
        PermissionsConfig.Type type = permissionsConfigurator.isAllOf()
            ? PermissionsConfig.Type.AllOf
            : PermissionsConfig.Type.AnyOf;
        ImmutableCollection<SecurityLevelConfig> securityLevels = permissionsConfigurator
            .getSelectedSecurityLevels();

        return new ActionConfig(
            actionScope,
            actionType,
            enableAction.isSelected(),
            isDomEvent && stopPropagationAction.isSelected(),
            isDomEvent && preventDefaultAction.isSelected(),
            config,
            PermissionsConfig.of(type, securityLevels));
    }

    //// Hosted Methods

    @Override
    public DesignerContext getDesignerContext() {
        // Context and adapter are read from the frame at each call rather than stored.
        return frame.getAdapter().getContext();
    }

    @Override
    public DesignAdapter getEditor() {
        return frame.getAdapter();
    }

    @Override
    public ActionEditorFrame getEditFrame() {
        return frame;
    }

    @Override
    public String getEvent() {
        return eventName;
    }

    @Override
    public String getEventDescription() {
        return eventDescription;
    }

    @Override
    public JsonSchema getEventObjectSchema() {
        return schema;
    }

    /**
     * Delegates and the permissions configurator call this. It routes through one shared runnable
     * built by EDTUtil.memoize around fireConfigChanged.
     */
    @Override
    public void notifyConfigChanged() {
        coalescedNotify.run();
    }

    private final Runnable coalescedNotify = EDTUtil.memoize(this::fireConfigChanged);
}
