// Stand-in for the host platform's com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel (not in the repository).
package com.garvozo.ignition.designer.db.namedquery;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Picks a named query of the project by path and the values of its parameters; listeners hear of
 * every change to either.
 */
public class NamedQueryChoicePanel extends JPanel {
    protected final DesignerContext context;
    private final boolean allowEmpty;
    private final JComboBox<String> pathChooser = new JComboBox<>();
    private final ParameterChoiceTable parameterTable;
    private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();

    public NamedQueryChoicePanel(DesignerContext context, boolean allowEmpty) {
        super(new BorderLayout());
        this.context = context;
        this.allowEmpty = allowEmpty;
        pathChooser.setEditable(true);
        if (allowEmpty) {
            pathChooser.addItem("");
        }
        if (context != null && context.getProject() != null) {
            for (ProjectResource resource : context.getProject().getResourcesOfType(NamedQuery.RESOURCE_TYPE)) {
                if (!resource.isFolder()) {
                    pathChooser.addItem(resource.getFolderPath());
                }
            }
        }
        parameterTable = createParameterTable();

        JPanel top = new JPanel(new BorderLayout());
        top.add(new JLabel(BundleUtil.i18n("words.path")), BorderLayout.WEST);
        top.add(pathChooser, BorderLayout.CENTER);
        createExtraTopRowComponent().ifPresent(c -> top.add(c, BorderLayout.EAST));
        add(top, BorderLayout.NORTH);
        add(new JScrollPane(parameterTable), BorderLayout.CENTER);

        pathChooser.addActionListener(e -> fireChanged());
        parameterTable.getModel().addTableModelListener(e -> fireChanged());
    }

    protected ParameterChoiceTable createParameterTable() {
        return new ParameterChoiceTable();
    }

    protected Optional<JComponent> createExtraTopRowComponent() {
        return Optional.empty();
    }

    /** Shows the query path and one row per given parameter with its value. */
    public void setConfig(String path, Map<String, Object> params) {
        pathChooser.setSelectedItem(path);
        List<ParameterChoiceTable.ParameterData> rows = new ArrayList<>();
        params.forEach((name, value) -> rows.add(new ParameterChoiceTable.ParameterData(name, "", "", value)));
        parameterTable.setParameters(rows);
    }

    public String getPath() {
        Object selected = pathChooser.getSelectedItem();
        return selected == null ? "" : selected.toString();
    }

    public Map<String, Object> getParams() {
        if (parameterTable.isEditing()) {
            parameterTable.getCellEditor().stopCellEditing();
        }
        return parameterTable.getValues();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    private void fireChanged() {
        ChangeEvent event = new ChangeEvent(this);
        listeners.forEach(l -> l.stateChanged(event));
    }
}
