/*
 * Builds a Swing panel for picking a view path and editing a list of parameters, kept as
 * name/value string pairs in an inner table model and read back as a JsonObject. The optional view
 * selector and the parameter table both notify a single onChange callback, so a host registers it
 * with setOnChangeCallback and reacts to any edit. The add action loads the selected view and
 * offers its non-output parameter names in a popup when it can, and otherwise appends a blank row.
 * The delete action removes the selected row after confirmation. Callers seed the panel with init
 * and read results through getViewPath and getParams.
 */
package com.garvozo.perspective.designer.ui;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.config.ParamType;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

public class ViewAndParamsSelector extends JPanel {

    /**
     * When false, the view header and combo are not added, the add action skips the view lookup
     * and no item listener is registered; the combo still exists, and getViewPath still reads from
     * it.
     */
    private final boolean showViewSelector;
    private final DesignAdapter adapter;
    private final ViewSelector view;
    private final ParamTableModel tableModel;
    private final JTable table;
    /**
     * Null until setOnChangeCallback is called; both listeners check for null first, so changes
     * made before then are not reported.
     */
    private Runnable onChange;

    /**
     * Shows the view selector by default.
     */
    public ViewAndParamsSelector(DesignAdapter adapter) {
        this(adapter, true);
    }

    public ViewAndParamsSelector(DesignAdapter adapter, boolean showViewSelector) {
        super(new MigLayout("ins 0"));

        this.adapter = adapter;
        this.showViewSelector = showViewSelector;

        // This anonymous subclass uses the two ViewSelector hooks to swap the combo's text field
        // for an interpolation-aware field bound to this adapter.
        view = new ViewSelector(adapter.getContext().getProject()) {

            @Override
            protected boolean isInterpolationSupported() {
                return true;
            }

            @Override
            protected DesignAdapter getAdapter() {
                return adapter;
            }
        };
        // Editable so a path can be typed instead of picked; getSelectedViewPath then returns the
        // typed String as is.
        view.setEditable(true);

        tableModel = new ParamTableModel();

        table = new JTable(tableModel) {
            @Override
            public void createDefaultColumnsFromModel() {
                super.createDefaultColumnsFromModel();
                // Create value cell that has editing active
                if (getModel() instanceof ParamTableModel) {
                    // Index 1 exists only because super has just built the Name and Value columns
                    // from the model.
                    TableColumn valueColumn = getColumnModel().getColumn(1);
                    InterpolatedField.setupTableColumn(valueColumn, adapter);
                }
            }
        };
        table.setPreferredScrollableViewportSize(new Dimension(200, 85));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Delete is enabled only while a row is selected; a cleared selection gives row -1 and
        // disables it again.
        table.getSelectionModel().addListSelectionListener(e -> deleteAction.setEnabled(table.getSelectedRow() >= 0));

        // addAction and deleteAction are field initializers, so they are already built when the
        // constructor body reaches this line.
        JComponent actions = VerticalToolbar.fromActions(addAction, deleteAction);

        if (showViewSelector) {
            add(HeaderLabel.forKey("perspective.Action.General.Header.SelectView"), "wrap r");
            add(view, "pushx, width 200px:50%:, wrap u");
        }
        add(HeaderLabel.forKey("perspective.Action.General.Header.Parameters"), "wrap r");
        add(new JScrollPane(table), "push, grow");
        // The toolbar is aligned to the top of its cell beside the table.
        add(actions, "ay 0%");

        if (showViewSelector) {
            view.addItemListener(e -> {
                if (onChange != null)
                    onChange.run();
            });
        }

        // Fires for inserted, deleted, edited and reloaded rows, so every table change reaches
        // onChange.
        tableModel.addTableModelListener(e -> {
            if (onChange != null)
                onChange.run();
        });
    }

    /**
     * Reads view, adapter and tableModel only inside actionPerformed, after construction has
     * assigned them.
     */
    private Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Without the view selector no lookup is done, and a blank row is always added.
            String viewPath = showViewSelector ? view.getSelectedViewPath().orElse(null) : null;
            if (viewPath != null) {
                ResourceCollection project = adapter.getContext().getProject();

                // A typed path that matches no view resource falls through to a blank row.
                Optional<Resource> viewResource = project.getResource(ViewConfig.RESOURCE_TYPE.subPath(viewPath));
                if (viewResource.isPresent()) {
                    ViewConfig view = ViewConfig.fromProjectResource(
                        viewResource.get(),
                        PerspectiveModule.createPerspectiveCompatibleGson()
                    );
                    // Keeps every parameter whose type is not output, in definition order; e.g.
                    // definitions a, b and c, where only b is output, give the menu entries a and
                    // c.
                    List<String> inputParams = view.getParamDefinitions()
                        .filter(p -> p.getRight() != ParamType.output)
                        .map(Pair::getLeft)
                        .collect(Collectors.toList());

                    if (!inputParams.isEmpty()) {

                        JPopupMenu menu = new JPopupMenu();

                        inputParams.forEach(name -> menu.add(new AddParameterAction(name)));

                        // The popup opens just below the button that fired the action.
                        JComponent c = (JComponent) e.getSource();
                        menu.show(c, 0, c.getHeight());
                        // The row is added only when a menu entry is chosen; dismissing the popup
                        // adds nothing.
                        return;
                    }
                }
            }

            // Blank name and value, for the user to fill in.
            tableModel.addRow("");
        }
    };

    /**
     * Menu entry labelled with one parameter name. Choosing it appends a row with that name and an
     * empty value, and the same name can be added more than once.
     */
    private class AddParameterAction extends AbstractAction {

        final String parameterName;

        private AddParameterAction(String parameterName) {
            super(parameterName);
            this.parameterName = parameterName;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            tableModel.addRow(parameterName);
        }
    }

    /**
     * Starts disabled because no row is selected at first; the selection listener toggles it
     * later.
     */
    private Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            int row = table.getSelectedRow();
            if (row >= 0) {
                if (ErrorUtil.showConfirm(
                    ViewAndParamsSelector.this,
                    "Really delete this parameter?",
                    BundleUtil.i18n("phrase.Delete")
                )) {
                    // Ends any open cell edit first, so the editor writes its value back while the
                    // row indexes are still unchanged.
                    IgnitionSwingUtilities.stopEditing(table);
                    tableModel.deleteRow(row);
                }
            }
        }
    };

    /**
     * Selecting the item can trigger onChange if a callback is already set. A null params object
     * leaves the table untouched.
     */
    public void init(String viewPath, JsonObject params) {
        view.setSelectedItem(viewPath);
        tableModel.setParamsObject(params);
    }

    public void setOnChangeCallback(Runnable r) {
        onChange = r;
    }

    /**
     * Gives an empty string when the selection does not resolve to a view, e.g. when a folder node
     * is selected.
     */
    public String getViewPath() {
        return view.getSelectedViewPath().orElse("");
    }

    public JsonObject getParams() {
        // stop editing so that data changes are committed
        IgnitionSwingUtilities.stopEditing(table);

        // A new JsonObject is built on each call, so later changes to it do not reach the table.
        return tableModel.getParamsObject();
    }

    /**
     * Each row is one immutable pair, and row order is list order. Column 0 holds the name, and
     * any other column index maps to the value.
     */
    private class ParamTableModel extends AbstractTableModel {

        List<Pair<String, String>> params = new ArrayList<>();

        void setParamsObject(JsonObject paramsObj) {
            if (paramsObj != null) {
                // Entries are appended after any rows already present. Values are converted with
                // getAsString, so parameters are held as strings.
                paramsObj.entrySet().forEach(e -> params.add(Pair.of(e.getKey(), e.getValue().getAsString())));
                fireTableDataChanged();
            }
        }

        JsonObject getParamsObject() {
            JsonObject obj = new JsonObject();

            // Every value is written as a JSON string; when a name repeats, the later row's value
            // wins.
            params.forEach(p -> obj.addProperty(p.getLeft(), p.getRight()));
            return obj;
        }

        void addRow(String paramName) {
            // The new row's index is taken before the add; e.g. with 3 rows the new row gets index
            // 3.
            int row = params.size();
            params.add(Pair.of(paramName, ""));
            fireTableRowsInserted(row, row);
        }

        void deleteRow(int row) {
            params.remove(row);
            fireTableRowsDeleted(row, row);
        }

        @Override
        public int getRowCount() {
            return params.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return String.class;
        }

        @Override
        public String getColumnName(int col) {
            return col == 0 ? "Name" : "Value";
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            Pair<String, String> pair = params.get(rowIndex);
            if (columnIndex == 0) {
                // Pairs are immutable, so the row is replaced by a new pair that keeps the other
                // half unchanged.
                params.set(rowIndex, Pair.of(aValue.toString(), pair.getRight()));
            }
            if (columnIndex == 1) {
                params.set(rowIndex, Pair.of(pair.getLeft(), aValue.toString()));
            }
            // Listeners hear about the edit, which in turn runs onChange.
            fireTableRowsUpdated(rowIndex, rowIndex);
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            Pair<String, String> pair = params.get(rowIndex);
            // Any column index other than 0 returns the value.
            return columnIndex == 0 ? pair.getLeft() : pair.getRight();
        }
    }
}
