/*
 * A project-properties panel edits the tag drop configuration in two stacked tables: the upper one
 * lists the component types chosen for a selected data type, the lower one lists the drop bindings
 * for a selected component. initPropsInternal copies the config into two working maps,
 * dataTypeComponentMap and componentBindingConfigMap. Each table's save replaces the entry for the
 * dropdown's current item, and commit rebuilds a TagDropConfig from both maps. componentNameMap
 * and dataTypeNameMap translate the labels shown in dropdowns and cells into component ids and
 * DataType values. dryCommit must run before commit, because it checks the bindings and flushes
 * both tables into the maps. trackChanges and reallyChanged keep loading from marking the panel
 * changed.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.designer.gui.MapComboBoxModel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.tagdrop.DropBindingConfig;
import com.garvozo.perspective.common.config.tagdrop.TagDropConfig;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.ListComboBoxCellEditor;
import com.jidesoft.swing.JideSplitPane;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.DefaultComboBoxModel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * An implementation of {@link AbstractPerspectivePropsPanel} to manage
 * Perspective tagdrop configuration.
 */
public class TagDropConfigPropsPanel extends AbstractPerspectivePropsPanel<TagDropConfig> {

    /**
     * Stays false while initPropsInternal reloads the tables, so the saves those reloads trigger
     * do not flag the panel as changed.
     */
    private boolean trackChanges = false;
    /**
     * Snapshot of isChanged() taken before loading; setChanged compares against it.
     */
    private boolean reallyChanged = false;

    private BindingsTablePanel bindingsTablePanel;
    private DataTypeTablePanel datatypeTablePanel = new DataTypeTablePanel();

    /**
     * Maps each registry entry's name() to its registry key; both table panels use it to turn
     * names into ids and back.
     */
    private Map<String, String> componentNameMap;
    private Map<String, DataType> dataTypeNameMap;

    private EnumMap<DataType, List<String>> dataTypeComponentMap;
    private Map<String, List<DropBindingConfig>> componentBindingConfigMap;

    public TagDropConfigPropsPanel(DesignerContext context) {
        super(TagDropConfig.class, new MigLayout("ins 0, fill"));

        bindingsTablePanel = new BindingsTablePanel();
        datatypeTablePanel.setBorder(new EmptyBorder(0, 0, 8, 0));
        bindingsTablePanel.setBorder(new EmptyBorder(8, 0, 0, 0));

        JideSplitPane split = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);
        split.add(datatypeTablePanel);
        split.add(bindingsTablePanel);

        add(split, "push, grow");

        componentNameMap = new HashMap<>();

        ComponentRegistry registry = PerspectiveDesignerInterface.get(context).getDesignerComponentRegistry();

        // Deprecated components are left out; because entries are put in key order, when two
        // entries share a name the one with the greatest key is kept.
        registry.get().entrySet().stream()
            .filter(e -> !e.getValue().deprecated())
            .sorted(Comparator.comparing(Map.Entry::getKey))
            .forEach(e -> componentNameMap.put(e.getValue().name(), e.getKey()));

        dataTypeNameMap = new HashMap<>();
        // Labels use the default locale, and the datatype dropdown is filled from these keys.
        TagDropConfig.DEFAULT_DATATYPES.forEach(type ->
            dataTypeNameMap.put(type.toString(Locale.getDefault()), type));
    }

    @Override
    public boolean getScrollableTracksViewportHeight() {
        return true;
    }

    @Override
    public String getCategory() {
        return "perspective.tagdrop";
    }

    @Override
    public String getTitleKey() {
        return "perspective.ProjectProps.TagDrop.Title";
    }

    @Override
    public ResourceType getResourceType() {
        return TagDropConfig.RESOURCE_TYPE;
    }

    @Override
    protected TagDropConfig createDefaultConfigObject() {
        return TagDropConfig.createDefault();
    }

    @Override
    public void initPropsInternal(TagDropConfig config) {
        trackChanges = false;

        reallyChanged = isChanged();
        componentBindingConfigMap = new HashMap<>();
        // Each binding list is copied into a new ArrayList, so table saves replace entries in
        // these maps rather than altering the config's lists.
        config.getAvailableBindingComponentIds()
            .forEach(id -> componentBindingConfigMap.put(id, new ArrayList<>(config.getBindings(id))));

        dataTypeComponentMap = new EnumMap<>(DataType.class);
        config.getDataTypes().forEach(type ->
            dataTypeComponentMap.put(type, new ArrayList<>(config.getComponentsForDatatype(type))));

        // fireDropDownChange is called directly because selecting index 0 on a new model need not
        // raise a SELECTED event if that item is already selected.
        bindingsTablePanel.setDropDownModel(new MapComboBoxModel(componentNameMap));
        bindingsTablePanel.getDropDown().setSelectedIndex(0);
        bindingsTablePanel.fireDropDownChange();

        datatypeTablePanel.setDropDownModel(new DefaultComboBoxModel<>(dataTypeNameMap.keySet().toArray(new String[0])));
        datatypeTablePanel.getDropDown().setSelectedIndex(0);
        datatypeTablePanel.fireDropDownChange();

        // The save listeners are also attached here; trackChanges turns on only after both tables
        // are loaded.
        datatypeTablePanel.startTableListener();
        bindingsTablePanel.startTableListener();

        trackChanges = true;
    }

    //************************************************************************************
    //    Top level PropsPanel methods
    //************************************************************************************

    @Override
    public boolean dryCommit() {
        // Make sure binding values are non blank, otherwise ask the user whether to continue
        if (!bindingsTablePanel.validateBindings() && !askContinue()) {
            // Returning false stops the commit when bindings have blank cells and the user
            // declines to continue.
            return false;
        }

        // Call save one final time
        datatypeTablePanel.save(datatypeTablePanel.getSavableData());
        // Each table holds only the rows of its currently selected item, so this pushes those last
        // rows into the working maps before commit reads them.
        bindingsTablePanel.save(bindingsTablePanel.getSavableData());

        return true;
    }

    private boolean askContinue() {
        // Anything other than Boolean.TRUE, including null, counts as not continuing.
        return Boolean.TRUE.equals(ErrorUtil.showConfirm(this,
            BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.EmptyBinding.Desc"),
            BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.EmptyBinding.Title")));
    }

    @Override
    public Object commit() {
        TagDropConfig.TagDropConfigBuilder configBuilder = TagDropConfig.newBuilder();

        // distinct drops repeated ids per data type: a list [a, b, a] adds a and b once each.
        dataTypeComponentMap.forEach((type, ids) -> ids.stream()
            .distinct()
            .forEach(id -> configBuilder.addComponent(type, id)));

        // Every stored binding of every component is passed to the builder field by field, with no
        // further filtering.
        componentBindingConfigMap.forEach((id, bindingConfigs) -> bindingConfigs.forEach(binding ->
            configBuilder.addBinding(id, binding.tagProperty, binding.propertyPath,
                binding.bidirectional, binding.coalesce)));

        return configBuilder.build();
    }

    @Override
    public void notifyClosed() {
        // Detaches both save listeners so later table changes no longer write into the maps or
        // mark the panel changed.
        datatypeTablePanel.stopTableListener();
        bindingsTablePanel.stopTableListener();
    }

    //************************************************************************************
    //    Table Modification event and validation methods
    //************************************************************************************

    // Only send changes after the panel is configured, and changes are real
    public void setChanged() {
        // setChanged(true) is only forwarded while the current state still equals the
        // state from before loading, and only once configuration has finished. In effect, the
        // first real edit sets the flag and later edits change nothing more.
        if (trackChanges && reallyChanged == isChanged()) {
            super.setChanged(true);
        }
    }

    private class DataTypeTablePanel extends PropConfigTablePanel<String> {

        /**
         * Offers the component names as choices for the column 0 editor; getRowDataForSelection
         * refreshes its map on each reload.
         */
        MapComboBoxModel comboBoxModel;
        ListComboBoxCellEditor listComboBoxCellEditor;

        DataTypeTablePanel() {
            comboBoxModel = new MapComboBoxModel(componentNameMap);
            listComboBoxCellEditor = new ListComboBoxCellEditor(comboBoxModel);
            // Editing starts on a double click, so a single click only selects the row.
            listComboBoxCellEditor.setClickCountToStart(2);

            setEditorRenderer(0, listComboBoxCellEditor, null);
        }

        @Override
        public void save(Collection<String> data) {
            // Names are turned into component ids; a name missing from componentNameMap yields a
            // null id.
            List<String> componentIds = data.stream()
                .map(componentNameMap::get)
                .collect(Collectors.toList());

            // Replaces the whole list for the DataType of the current dropdown label.
            dataTypeComponentMap.put(dataTypeNameMap.get(getDropDown().getSelectedItem()), componentIds);
            setChanged();
        }

        @Override
        public Object[][] getRowDataForSelection(String selectedItem) {
            // Stored ids are turned back into names through the inverted map; an id with no
            // matching name becomes a null cell.
            List<String> data = dataTypeComponentMap.getOrDefault(dataTypeNameMap.get(selectedItem), new ArrayList<>())
                .stream()
                .map(id -> MapUtils.invertMap(componentNameMap).get(id))
                .collect(Collectors.toList());

            // Rows are built three wide, but the model trims each row to its single header column
            // when the data is set.
            Object[][] rowValues = new Object[data.size()][3];

            String[] componentTypes = data.toArray(new String[0]);
            for (int i = 0; i < data.size(); i++) {
                rowValues[i][0] = componentTypes[i];
            }
            comboBoxModel.setMap(componentNameMap);

            return rowValues;
        }

        @Override
        public Collection<String> getSavableData() {
            // Every cell that is neither null nor "" is collected as a name, so blank rows from
            // the add action are not saved.
            List<String> newComponents = new ArrayList<>();

            getDataInternal().forEach(vector ->
                vector.forEach(value -> {
                    if (value != null && !"".equals(value)) {
                        newComponents.add((String) value);
                    }
                }));

            return newComponents;
        }

        @Override
        String getSectionHeader() {
            return String.format("<html><b>%s</b>",
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.DataTypeTablePanel.Section"));
        }

        @Override
        String getDropDownDescription() {
            return BundleUtil.i18n("perspective.ProjectProps.TagDrop.DataTypeTablePanel.Dropdown");
        }

        @Override
        String getAddActionBundleKey() {
            return "perspective.ProjectProps.TagDrop.DataTypeTablePanel.Add";
        }

        @Override
        String getDeleteActionBundleKey() {
            return "perspective.ProjectProps.TagDrop.DataTypeTablePanel.Delete";
        }

        @Override
        String[] getHeaders() {
            return new String[] {
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.DataTypeTablePanel.Header")
            };
        }
    }

    private class BindingsTablePanel extends PropConfigTablePanel<DropBindingConfig> {


        BindingsTablePanel() {
            // Columns 2 and 3 hold the two boolean flags and are edited and shown as checkboxes.
            setEditorRenderer(2, new BooleanCheckBoxCellEditor(), new BooleanCheckBoxCellRenderer());
            setEditorRenderer(3, new BooleanCheckBoxCellEditor(), new BooleanCheckBoxCellRenderer());

            // This JTable client property ends an edit when focus leaves, so the typed value
            // reaches the model and fires the save listener.
            getTable().putClientProperty("terminateEditOnFocusLost", true);
        }

        @Override
        public Object[][] getRowDataForSelection(String selectedItem) {
            // The selected name is mapped to its component id; a component with no stored bindings
            // shows an empty table.
            List<DropBindingConfig> configs = componentBindingConfigMap.getOrDefault(componentNameMap.get(selectedItem), new ArrayList<>());

            Object[][] rowValues = new Object[configs.size()][4];

            DropBindingConfig[] dropBindingConfigs = configs.toArray(new DropBindingConfig[0]);
            for (int i = 0; i < configs.size(); i++) {
                rowValues[i][0] = dropBindingConfigs[i].tagProperty;
                rowValues[i][1] = dropBindingConfigs[i].propertyPath;
                rowValues[i][2] = dropBindingConfigs[i].bidirectional;
                rowValues[i][3] = dropBindingConfigs[i].coalesce;
            }

            return rowValues;
        }

        @Override
        public Collection<DropBindingConfig> getSavableData() {
            List<DropBindingConfig> configs = new ArrayList<>();

            getDataInternal().forEach(vector -> {
                // Rows whose tag property or property path is exactly "" are skipped, so a newly
                // added row is not stored until both cells are filled.
                if (!"".equals(vector.elementAt(0)) && !"".equals(vector.elementAt(1))) {
                    configs.add(new DropBindingConfig(
                        (String) vector.elementAt(0),
                        (String) vector.elementAt(1),
                        TypeUtilities.toBool(vector.elementAt(2)),
                        TypeUtilities.toBool(vector.elementAt(3))));
                }
            });

            return configs;
        }

        @Override
        public void save(Collection<DropBindingConfig> data) {
            // Replaces the binding list of the component chosen in the dropdown with a copy of the
            // table's rows.
            componentBindingConfigMap.put(componentNameMap.get(getDropDown().getSelectedItem()), new ArrayList<>(data));
            setChanged();
        }

        @Override
        String getSectionHeader() {
            return String.format("<html><b>%s</b>",
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.Section"));
        }

        @Override
        String getDropDownDescription() {
            return BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.Dropdown");
        }

        @Override
        String getAddActionBundleKey() {
            return "perspective.ProjectProps.TagDrop.BindingsTablePanel.Add";
        }

        @Override
        String getDeleteActionBundleKey() {
            return "perspective.ProjectProps.TagDrop.BindingsTablePanel.Delete";
        }

        @Override
        String[] getHeaders() {
            return new String[] {
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.TagProp"),
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.PropertyPath"),
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.BiDirectional"),
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.BidirectCoalesce"),
            };
        }

        @Override
        String[] getHeaderTooltips() {
            return new String[]{
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.TagProp.Tooltip"),
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.PropertyPath.Tooltip"),
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.BiDirectional.Tooltip"),
                BundleUtil.i18n("perspective.ProjectProps.TagDrop.BindingsTablePanel.BidirectCoalesce.Tooltip"),
            };
        }

        /**
         * Checks only the rows now in the table; it is true when no row has a blank first or
         * second cell, and also when the table is empty.
         */
        private boolean validateBindings() {
            return getDataInternal().stream()
                .noneMatch(v -> StringUtils.isBlank((String) v.elementAt(0)) || StringUtils.isBlank((String) v.elementAt(1)));
        }
    }
}
