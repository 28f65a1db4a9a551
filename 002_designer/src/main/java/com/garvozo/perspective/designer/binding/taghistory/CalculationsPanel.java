/*
 * Edits the ordered list of aggregation modes used when a tag history binding returns
 * calculations. The panel wraps a list model that keeps its own list of modes. initialize loads
 * the modes from the shared binding config and then adds a listener, so every later add, remove or
 * reorder writes a fresh copy back through setCalculations. Each toolbar action reads the list's
 * selected row, calls the model, and then passes the resulting row position to Later.select.
 */
package com.garvozo.perspective.designer.binding.taghistory;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.sqltags.history.ReturnFormat;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import net.miginfocom.swing.MigLayout;

class CalculationsPanel extends JPanel {

    private final CalculationsListModel model = new CalculationsListModel();
    /**
     * The list view and the toolbar actions all read and change this one model.
     */
    private final JList<AggregationMode> list = new JList<>(model);

    IconButton addButton;


    /**
     * Field initializers run before this body, so the four actions already exist when the toolbar
     * is built from them.
     */
    CalculationsPanel() {
        super(new MigLayout("ins 0"));

        add(new HeaderLabel("Calculations"), "wrap");
        add(new JScrollPane(list), "wmin 300px, pushy, grow");
        add(VerticalToolbar.fromActions(new Action[]{add, remove, up, down}), "pushy, growy, ay 0%");
    }

    void initialize(MutableObservableTagHistoryBindingConfig config) {
        List<AggregationMode> calculations = config.getCalculations();
        if (calculations != null) {
            model.initialize(calculations);
        }

        // The listener is added after the initial load, so loading the saved modes does not write
        // them straight back to the config. Each event after that pushes a copy of the model's
        // list into the config.
        model.addListDataListener(new ListDataListener() {
            @Override
            public void intervalAdded(ListDataEvent e) {
                config.setCalculations(model.getCalculations());
            }

            @Override
            public void intervalRemoved(ListDataEvent e) {
                config.setCalculations(model.getCalculations());
            }

            @Override
            public void contentsChanged(ListDataEvent e) {
                config.setCalculations(model.getCalculations());
            }
        });

        // Visibility is set only once, here, from the config's current return format.
        setVisible(config.getReturnFormat() == ReturnFormat.Calculations);
    }

    class CalculationsListModel extends AbstractListModel<AggregationMode> {
        
        List<AggregationMode> calculations = new ArrayList<>();

        /**
         * Appends to the list rather than replacing it. The event fires only when there is at
         * least one entry, because an empty load would report the range 0 to -1.
         */
        void initialize(List<AggregationMode> calculations) {
            this.calculations.addAll(calculations);
            if (getSize() > 0) {
                fireIntervalAdded(this, 0, getSize() - 1);
            }
        }

        /**
         * Returns a copy, so the config never holds the model's own list. Each later edit replaces
         * the config's list instead of changing it in place.
         */
        List<AggregationMode> getCalculations() {
            return new ArrayList<>(calculations);
        }

        @Override
        public int getSize() {
            return calculations.size();
        }

        @Override
        public AggregationMode getElementAt(int index) {
            return calculations.get(index);
        }

        /**
         * The index is read before appending, so it is the new entry's position. With two entries,
         * the new one lands at index 2.
         */
        int add(AggregationMode newMode) {
            int index = calculations.size();
            calculations.add(newMode);
            fireIntervalAdded(this, index, index);

            return index;
        }
        
        /**
         * The index must be in range, or List.remove throws. The remove action checks the range
         * before calling this.
         */
        void delete(int index) {
            calculations.remove(index);
            fireIntervalRemoved(this, index, index);
        }
        
        /**
         * Swaps the entry with the one above it. For index 2, the entry moves to 1 and rows 1 to 2
         * are reported as changed. Index 0 or a negative index does nothing.
         */
        void moveUp(int index) {
            if (index > 0) {
                var calc = calculations.remove(index);
                calculations.add(index - 1, calc);
                fireContentsChanged(this, index - 1, index);
            }
        }
        
        /**
         * Swaps the entry with the one below it. With three entries, only indexes 0 and 1 qualify:
         * index 1 moves to 2 and rows 1 to 2 are reported as changed. The last row, or -1 for no
         * selection, does nothing.
         */
        void moveDown(int index) {
            if (index >= 0 && index <= getSize() - 2) {
                var calc = calculations.remove(index);
                calculations.add(index + 1, calc);
                fireContentsChanged(this, index, index + 1);
            }
        }
    }

    /**
     * Shows a popup just below the clicked button, with one item for each AggregationMode value.
     * Nothing stops the same mode from being added more than once.
     */
    private final Action add = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            JComponent addButton = (JComponent) e.getSource();
            JPopupMenu popup = new JPopupMenu();
            for (AggregationMode mode : AggregationMode.values()) {
                popup.add(new AddModeAction(mode));
            }
            popup.show(addButton, 0, addButton.getHeight());
        }
    };

    private class AddModeAction extends AbstractAction {

        final AggregationMode mode;

        private AddModeAction(AggregationMode mode) {
            // The menu item's label is the mode's toString text.
            super(mode.toString());
            this.mode = mode;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int index = model.add(mode);
            Later.select(list, index);
        }
    }
    
    
    private final Action remove = BaseAction.create("Actions.Remove", JideToolbarButton.DELETE_ICON, () -> {
        // getSelectedIndex gives -1 when nothing is selected, and the range check rejects that.
        // After the delete, the same index holds the row that followed the removed one.
        int index = list.getSelectedIndex();
        if (index >= 0 && index < model.getSize()) {
            model.delete(index);
            Later.select(list, index);
        }
    });
    
    private final Action up = BaseAction.create("Actions.Up", JideToolbarButton.MOVE_UP_ICON, () -> {
        // With row 2 selected, the entry moves to row 1 and row 1 is then passed on for selection.
        int index = list.getSelectedIndex();
        model.moveUp(index);
        Later.select(list, index - 1);
    });

    private final Action down = BaseAction.create("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON, () -> {
        // With row 1 of three selected, the entry moves to row 2 and row 2 is then passed on for
        // selection.
        int index = list.getSelectedIndex();
        model.moveDown(index);
        Later.select(list, index + 1);
    });

}
