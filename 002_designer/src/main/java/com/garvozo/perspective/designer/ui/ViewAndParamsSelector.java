/*
 * Builds a Swing panel that pairs an editable view selector, shown only when showViewSelector is
 * true, with a two-column Name/Value parameter table and a vertical add/delete toolbar. Callers
 * fill the panel with init and read it back with getViewPath and getParams. They may also register
 * one onChange callback, which runs on view selection changes and on every table model event. The
 * add action reads the selected view's resource to offer its non-output parameter names in a
 * popup, and falls back to a blank row. Rows are kept as string pairs in ParamTableModel and
 * become a JsonObject only when read.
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
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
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

/**
 * Lets a view be selected from the project tree and values be given for its parameters. The selection is read back
 * via getViewPath() and getParams().
 */
@SuppressWarnings("serial")
public class ViewAndParamsSelector extends JPanel {
    /**
     * When false, the selector is never added to the panel and its item listener is not attached.
     * The add action then skips the view lookup and always adds a blank row.
     */
    private final boolean showViewSelector;
    private final DesignAdapter adapter;
    private final ViewSelector view;
    private final ParamTableModel tableModel;
    private final JTable table;
    private Runnable onChange;

    public ViewAndParamsSelector(DesignAdapter adapter) {
        this(adapter, true);
    }

    /**
     * addAction and deleteAction are field initializers, which run before this body, so they are
     * already non-null when the toolbar and the selection listener below use them.
     */
    public ViewAndParamsSelector(DesignAdapter adapter, boolean showViewSelector) {
        super(new MigLayout("ins 0"));

        this.adapter = adapter;
        this.showViewSelector = showViewSelector;

        // The anonymous subclass turns on interpolation, so ViewSelector builds its text field as
        // an InterpolatedField bound to this adapter.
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
        view.setEditable(true);

        tableModel = new ParamTableModel();
        table = new JTable(tableModel) {
            @Override
            public void createDefaultColumnsFromModel() {
                super.createDefaultColumnsFromModel();

                if (getModel() instanceof ParamTableModel) {
                    TableColumn valueColumn = getColumnModel().getColumn(1);
                    InterpolatedField.setupTableColumn(valueColumn, adapter);
                }
            }
        };

        table.setPreferredScrollableViewportSize(new Dimension(200, 85));
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(e -> deleteAction.setEnabled(table.getSelectedRow() >= 0));

        JComponent actions = VerticalToolbar.fromActions(addAction, deleteAction);

        if (showViewSelector) {
            add(HeaderLabel.forKey("perspective.Action.General.Header.SelectView"), "wrap r");
            add(view, "pushx, width 200px:50%:, wrap u");
        }
        add(HeaderLabel.forKey("perspective.Action.General.Header.Parameters"), "wrap r");
        add(new JScrollPane(table), "push, grow");
        add(actions, "ay 0%");

        if (showViewSelector) {
            view.addItemListener(e -> {
                if (onChange != null) {
                    onChange.run();
                }
            });
        }

        // Every model event fires the callback, so additions, deletions, cell edits and init all
        // count as changes.
        tableModel.addTableModelListener(e -> {
            if (onChange != null) {
                onChange.run();
            }
        });
    }

    private Action addAction = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Without a visible selector the lookup is skipped, and a typed path that matches no
            // resource also ends at a blank row.
            String viewPath = showViewSelector ? view.getSelectedViewPath().orElse(null) : null;

            if (viewPath != null) {
                Project project = adapter.getContext().getProject();

                Optional<ProjectResource> resource = project.getResource(ViewConfig.RESOURCE_TYPE.subPath(viewPath));

                if (resource.isPresent()) {
                    ViewConfig view = ViewConfig.fromProjectResource(
                        resource.get(),
                        PerspectiveModule.createPerspectiveCompatibleGson()
                    );

                    // Keeps every parameter whose type is not output, in the order
                    // getParamDefinitions yields them; for example, definitions (a, input) and (b,
                    // output) give a menu with "a" only.
                    List<String> inputParams = view.getParamDefinitions()
                        .filter(p -> p.getRight() != ParamType.output)
                        .map(Pair::getLeft)
                        .collect(Collectors.toList());

                    if (!inputParams.isEmpty()) {
                        JPopupMenu menu = new JPopupMenu();
                        inputParams.forEach(name -> menu.add(new AddParameterAction(name)));
                        JComponent c = (JComponent) e.getSource();
                        // The popup opens just below the clicked toolbar button, and the early
                        // return means a row is added only when a menu item is chosen.
                        menu.show(c, 0, c.getHeight());
                        return;
                    }
                }
            }

            // Reached when there is no selected path, no matching resource, or no input
            // parameters; the new row has an empty name for the user to type.
            tableModel.addRow("");
        }
    };

    /**
     * Popup menu entry labelled with a parameter name; choosing it appends a row with that name
     * and an empty value.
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

    private Action deleteAction = new BaseAction("Actions.Delete", JideToolbarButton.DELETE_ICON) {
        {
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            int row = table.getSelectedRow();

            // stopEditing runs before removal so that any open cell edit is finished first and the
            // editor is not left on a row index that has just been removed.
            if (row >= 0 && ErrorUtil.showConfirm(ViewAndParamsSelector.this, "Really delete this parameter?", BundleUtil.i18n("phrase.Delete"))) {
                IgnitionSwingUtilities.stopEditing(table);
                tableModel.deleteRow(row);
            }
        }
    };

    public void init(String viewPath, JsonObject params) {
        view.setSelectedItem(viewPath);

        tableModel.setParamsObject(params);
    }

    public void setOnChangeCallback(Runnable r) {
        this.onChange = r;
    }

    public String getViewPath() {
        return view.getSelectedViewPath().orElse("");
    }

    public JsonObject getParams() {
        // Ends any in-progress cell edit first, so a value still being typed is written into the
        // model and included in the result.
        IgnitionSwingUtilities.stopEditing(table);
        return tableModel.getParamsObject();
    }

    /**
     * Rows are (name, value) string pairs in display order, and the row index equals the list
     * index, which deleteRow and setValueAt rely on.
     */
    private class ParamTableModel extends AbstractTableModel {
        List<Pair<String, String>> params = new ArrayList<>();

        /**
         * A null object leaves the rows untouched. Otherwise each entry is appended as a row using
         * its value's string form, so {"id":"5"} adds the row (id, 5).
         */
        void setParamsObject(JsonObject paramsObj) {
            if (paramsObj != null) {
                paramsObj.entrySet().forEach(e -> params.add(Pair.of(e.getKey(), e.getValue().getAsString())));
                fireTableDataChanged();
            }
        }

        /**
         * Builds a new object in row order; a row with an empty name becomes a property with an
         * empty-string key.
         */
        JsonObject getParamsObject() {
            JsonObject obj = new JsonObject();
            params.forEach(p -> obj.addProperty(p.getLeft(), p.getRight()));
            return obj;
        }

        void addRow(String paramName) {
            int row = params.size();
            params.add(Pair.of(paramName, ""));
            fireTableRowsInserted(row, row);
        }

        void deleteRow(int row) {
            params.remove(row);
            fireTableRowsDeleted(row, row);
        }

        public int getRowCount() {
            return params.size();
        }

        @Override
        public Class<?> getColumnClass(int column) {
            return String.class;
        }

        @Override
        public String getColumnName(int column) {
            return column == 0 ? "Name" : "Value";
        }

        public int getColumnCount() {
            return 2;
        }

        public boolean isCellEditable(int row, int column) {
            return true;
        }

        /**
         * Pairs are replaced rather than changed in place. For example, row (a, 1) with
         * setValueAt("x", 0, 1) becomes (a, x), and the resulting row-updated event reaches
         * onChange.
         */
        public void setValueAt(Object value, int row, int column) {
            Pair<String, String> pair = params.get(row);

            if (column == 0) {
                params.set(row, Pair.of(value.toString(), pair.getRight()));
            }
            if (column == 1) {
                params.set(row, Pair.of(pair.getLeft(), value.toString()));
            }

            fireTableRowsUpdated(row, row);
        }

        public Object getValueAt(int row, int column) {
            Pair<String, String> pair = params.get(row);
            return column == 0 ? pair.getLeft() : pair.getRight();
        }
    }
}
