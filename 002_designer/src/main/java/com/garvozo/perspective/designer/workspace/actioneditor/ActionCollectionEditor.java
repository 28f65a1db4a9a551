/*
 * Lays out the editor for every action bound to one component event: a title with the event name,
 * optional description and learn-more link, a list of the event's ActionConfig entries with add,
 * delete, up and down buttons, and a holder showing one ActionEditPanel for the selected entry.
 * Selecting a list row queues OnIndexChanged, which builds a panel from the registry delegate for
 * that row's type or clears the holder. Edits reach the shared ActionListModel in two ways. The
 * holder's property listener writes each fired config at the panel's index, and commit() writes
 * the current panel back before add or move shifts the indices.
 */
package com.garvozo.perspective.designer.workspace.actioneditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.MouseAdapterEx;
import com.garvozo.ignition.client.util.gui.PlaceholderPanel;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.designer.gui.LearnMoreLabel;
import com.garvozo.perspective.common.api.ComponentEventDescriptor;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.DesignerHook;
import com.garvozo.perspective.designer.action.DesignerActionRegistryImpl;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ActionCollectionEditor extends JPanel {

    private final ActionEditorFrame frame;
    private final DesignerActionRegistryImpl registry;
    private final String eventGroup;
    private final String eventName;
    private final String eventDescription;
    private final ActionListModel model;
    private final String documentationUrl;
    private final JsonSchema schema;
    private final HolderPanel<ActionEditPanel> holder;
    private final ListPanel listPanel;

    /**
     * Static, so it is shared by every editor in the designer. It hides the action type "debug"
     * from the add menu until DebugListener replaces it with a filter that accepts everything.
     */
    private static Predicate<ActionDesignDelegate> debugFilter = action -> !"debug".equals(action.getTypeId());


    public ActionCollectionEditor(ActionEditorFrame frame,
                                  DesignAdapter support,
                                  String eventGroup,
                                  ComponentEventDescriptor eventDescriptor,
                                  ActionListModel model) {

        super(new MigLayout("ins 16px"));

        this.frame = frame;
        this.eventGroup = eventGroup;
        eventName = eventDescriptor.getName();
        eventDescription = eventDescriptor.getDescription();
        documentationUrl = eventDescriptor.getDocumentationUrl();
        // The registry supplies the delegate for each action type; it is used for the add menu,
        // for row names and for building edit panels.
        registry = DesignerHook.get(support.getContext()).getActionRegistry();
        this.model = model;
        schema = eventDescriptor.getSchema();

        holder = new EditorHolder();

        // The title spans both columns, then the list and the editor holder share the next row,
        // with the holder taking the remaining space.
        JComponent title = createTitlePanel();
        add(title, "spanx 2, growx, wrap 0");
        listPanel = new ListPanel();
        add(listPanel, "pushy, growy");
        add(holder, "push, grow");
    }

    /**
     * Writes the shown edit panel back to the model; when the holder has no panel, getComponent()
     * yields null and nothing happens.
     */
    public void commit() {
        Optional.ofNullable(holder.getComponent())
                .ifPresent(this::commitSynchronously);
    }

    /**
     * Selects the given action in the list, which shows its editor.
     */
    public void selectAction(ActionConfig action) {
        listPanel.list.setSelectedValue(action, true);
    }

    public ActionListModel getModel() {
        return model;
    }

    public String getEventGroup() {
        return eventGroup;
    }

    public String getEventName() {
        return eventName;
    }

    private JComponent createTitlePanel() {
        JLabel title = new AntialiasLabel(BundleUtil.i18n("perspective.Events.ConfigureActionsTitle", eventName));
        title.setFont(AbstractComponentEditorFrame.TITLE);

        JPanel titlePanel = new JPanel(new MigLayout("ins 0 0 16 0, fill, gapy 6"));
        titlePanel.setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400));
        titlePanel.add(title);

        // Description and link rows are added only when the descriptor supplies non-empty text, so
        // events without them show just the title.
        if (StringUtils.isNotEmpty(eventDescription)) {
            titlePanel.add(new JLabel(eventDescription), "newline");
        }

        if (StringUtils.isNotEmpty(documentationUrl)) {
            titlePanel.add(new LearnMoreLabel(documentationUrl), "align right");
        }

        return titlePanel;
    }

    /**
     * Order matters: the panel first commits its delegate editor, so getActionConfig() then reads
     * the latest values before they are stored at the panel's own model index.
     */
    private void commitSynchronously(@Nonnull ActionEditPanel actionPanel) {
        actionPanel.commit();
        model.setAction(actionPanel.getModelIndex(), actionPanel.getActionConfig());
    }


    /**
     * Keeps the model in step with whichever edit panel is shown. The listener is attached when a
     * panel is added and detached when it is removed, so a replaced panel can no longer write to
     * the model.
     */
    class EditorHolder extends HolderPanel<ActionEditPanel> {

        EditorHolder() {
            super(PlaceholderPanel.createFromKey("perspective.Events.NoAction"));
        }

        /**
         * Stores each fired config at the current panel's index, which is the index the panel was
         * built with.
         */
        private final PropertyChangeListener changeListener = e -> {
            ActionEditPanel currentPanel = getComponent();
            ActionConfig newConfig = (ActionConfig) e.getNewValue();
            model.setAction(currentPanel.getModelIndex(), newConfig);
        };

        @Override
        protected void onComponentRemoved(ActionEditPanel actionPanel) {
            actionPanel.removePropertyChangeListener(ActionEditPanel.ACTION_CONFIG_PROP, changeListener);
        }

        @Override
        protected void onComponentAdded(ActionEditPanel actionPanel) {
            actionPanel.addPropertyChangeListener(ActionEditPanel.ACTION_CONFIG_PROP, changeListener);
        }
    }

    class ListPanel extends JPanel {

        JList<ActionConfig> list;

        ListPanel() {
            super(new MigLayout("ins 16px 0 0 0"));
            setOpaque(false);

            JLabel title = new JLabel(BundleUtil.i18n("perspective.Events.OrganizeActions"));
            title.setFont(AbstractComponentEditorFrame.HEADING);
            new DebugListener().install(title);

            list = new JList<>(model);
            list.setCellRenderer(new Renderer());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            add(title, "spanx 2, wrap");
            add(new JScrollPane(list), "push, grow");
            add(VerticalToolbar.fromActions(addAction, deleteAction, upAction, downAction), "ay 0%");

            setMinimumSize(new Dimension(150, 200));
            setPreferredSize(new Dimension(150, 200));

            // Ignores intermediate events while the selection is still changing. Buttons follow
            // the index: with three rows and row 2 selected, up is on and down is off because 2 <
            // 3 - 1 is false; with nothing selected (-1), delete, up and down are all off.
            list.addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    final int index = list.getSelectedIndex();
                    final int max = model.getSize();

                    deleteAction.setEnabled(index != -1);
                    upAction.setEnabled(index > 0);
                    downAction.setEnabled(index >= 0 && index < max - 1);

                    // The panel rebuild is deferred to a later event-dispatch task rather than
                    // done inside the selection event.
                    EDTUtil.coalescingInvokeLater(new OnIndexChanged(index));
                }
            });

            // Runs after the listener is attached, so selecting the first row also opens its
            // editor.
            if (model.getSize() > 0) {
                list.setSelectedIndex(0);
            }

        }

        /**
         * Carries the selected row index into a deferred rebuild of the editor holder.
         */
        private class OnIndexChanged implements Runnable {

            final int index;

            private OnIndexChanged(int index) {
                this.index = index;
            }

            /**
             * Equality rests only on the index, so two queued requests for the same row compare
             * equal, which lets the coalescing invoke treat them as one.
             */
            @Override
            public boolean equals(Object obj) {
                return obj instanceof OnIndexChanged && ((OnIndexChanged) obj).index == index;
            }

            @Override
            public void run() {
                // An index of -1 (no selection) and a row whose type has no registered delegate
                // both show the placeholder instead of an editor.
                if (index == -1) {
                    holder.setComponent(null);
                } else {
                    ActionConfig config = model.getElementAt(index);

                    Optional<ActionDesignDelegate> delegate = registry.find(config.type);

                    if (delegate.isPresent()) {
                        ActionEditPanel editPanel = new ActionEditPanel(frame, eventGroup, eventName, eventDescription,
                                config, index, delegate.get(), schema);
                        holder.setComponent(editPanel);
                    } else {
                        holder.setComponent(null);
                    }
                }
            }
        }

        private class Renderer extends DefaultListCellRenderer {

            @Override
            public Component getListCellRendererComponent(
                JList<?> list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus
            ) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                ActionConfig config = (ActionConfig) value;

                // Rows read as a one-based number plus the delegate's localized name, so row index
                // 0 becomes "1. " followed by that name. Unknown types fall back to the raw type
                // string.
                setText(String.format(
                    "%d. %s",
                    index + 1,
                    registry.find(config.type)
                        .map(d -> BundleUtil.i18n(d.getNameKey()))
                        .orElse(config.type)));


                // Disabled actions get the disabled label color; selected rows keep the selection
                // colors set by the superclass call.
                if (!isSelected && !config.isEnabled()) {
                    setForeground(UIManager.getColor("Label.disabledForeground"));
                }

                return this;
            }
        }

        //Actions
        private class AddActionAction extends AbstractAction {
            private final ActionDesignDelegate delegate;

            AddActionAction(ActionDesignDelegate delegate) {
                super(BundleUtil.i18n(delegate.getNameKey()));
                putValue(SHORT_DESCRIPTION, BundleUtil.i18n(delegate.getDescriptionKey()));
                this.delegate = delegate;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Commits the shown panel before adding, so its pending edits are stored before
                // the selection moves to the new row and the panel is rebuilt.
                commit();
                int newIndex = model.add(delegate);
                Later.select(list, newIndex);
            }
        }

        /**
         * Field initializers run before the ListPanel constructor body, so these actions already
         * exist when the toolbar is built. This one shows a popup below the pressed button with
         * one entry per registered action type that passes debugFilter. The event source is cast
         * to JComponent.
         */
        private Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JPopupMenu menu = new JPopupMenu();
                registry.getActionTypes().stream()
                    .filter(debugFilter)
                    .forEach(type -> menu.add(new AddActionAction(type)));

                JComponent c = (JComponent) e.getSource();
                menu.show(c, 0, c.getHeight());
            }
        };

        /**
         * Starts disabled; the list's selection listener enables it only while a row is selected.
         */
        private Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {

            {
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Deletes only after the confirm dialog returns TRUE; a cancelled or null answer
                // leaves the list untouched.
                if (Boolean.TRUE.equals(ErrorUtil.showConfirm(
                    ListPanel.this,
                    "Really delete this action?",
                    BundleUtil.i18n("phrase.Delete")))) {

                    int index = list.getSelectedIndex();
                    model.delete(index);

                    // After removal the next row slides into the deleted index. Deleting row 1 of
                    // three selects the former row 2, now at 1, while deleting the last row
                    // selects nothing here.
                    if (model.hasIndex(index)) {
                        Later.select(list, index);
                    }
                }
            }
        };

        private Action upAction = new BaseAction("Actions.Up", JideToolbarButton.MOVE_UP_ICON) {
            {
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Commits first so that edits in the open panel are saved at its index before the
                // rows swap. The moved row is then reselected at index - 1, which rebuilds its
                // editor.
                commit();
                int index = list.getSelectedIndex();
                model.moveUp(index);
                Later.select(list, index - 1);
            }
        };

        private Action downAction = new BaseAction("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON) {
            {
                setEnabled(false);
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Works like the up action, but the row is reselected at index + 1. The button is
                // enabled only above the last row, so index + 1 stays in range.
                commit();
                int index = list.getSelectedIndex();
                model.moveDown(index);
                Later.select(list, index + 1);
            }
        };
    }

    /**
     * A switch on the list heading: each mouse press with shift held is counted, and presses need
     * not be consecutive. The fifth press makes debugFilter accept every type and removes the
     * listener from the heading it was installed on.
     */
    private final class DebugListener extends MouseAdapterEx {
        private int numClicks;
        private JComponent component;

        @Override
        public void mousePressed(MouseEvent e) {
            if ((e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                numClicks++;
                if (numClicks >= 5) {
                    debugFilter = action -> true;
                    uninstall(component);
                }
            }
        }

        /**
         * Remembers the component so that mousePressed can uninstall from it.
         */
        @Override
        public void install(JComponent comp) {
            super.install(comp);
            component = comp;
        }
    }
}
