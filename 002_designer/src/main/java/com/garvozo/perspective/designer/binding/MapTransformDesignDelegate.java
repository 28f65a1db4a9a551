/*
 * Provides the designer editor for a map transform: a two-column table whose rows pair an input
 * value with an output value, followed by one extra fallback row that holds only an output.
 * initialize reads the JSON config into a MappingTableModel. Each cell shows its value decoded for
 * its column's type, and each edit is encoded back into JSON. getConfig serializes the model.
 * Clicking a column header opens a menu that changes that column's type, which converts existing
 * values and rebuilds the columns with type-specific renderers and editors, while toolbar actions
 * add, remove and reorder mapping rows.
 */
package com.garvozo.perspective.designer.binding;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.client.util.gui.color.ColorEditor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonNull;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.common.config.binding.MapTransformType;
import com.garvozo.perspective.common.config.binding.RangeConfig;
import com.garvozo.perspective.common.config.constants.MapTransformConstants;
import com.garvozo.perspective.common.config.styles.KeyStyle;
import com.garvozo.perspective.common.config.styles.StyleClassConfig;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.styles.DeclarationBlockEditor;
import com.jidesoft.combobox.CheckBoxListExComboBox;
import com.jidesoft.combobox.PopupPanel;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.jidesoft.swing.CheckBoxList;

import de.javasoft.textfield.JYTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class MapTransformDesignDelegate extends BindingDesignDelegate {

    /**
     * Passes the transform id "map" plus the bundle keys for its display name and description to
     * the base delegate.
     */
    protected MapTransformDesignDelegate() {
        super("map",
            "perspective.Transforms.Map.Name",
            "perspective.Transforms.Map.Desc");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext editContext) {
        // Builds a fresh panel for each edit session; the panel has no model until initialize
        // runs, so getConfig must not be called before initialize.
        return new ConfigPanel(editContext);
    }

    /**
     * Editing panel holding the mapping table and a vertical toolbar; the model is replaced on
     * each initialize, while the table and buttons are built once.
     */
    private static class ConfigPanel extends BindingConfigPanel implements MapTransformConstants {

        MappingTableModel model;
        JTable table;
        JComponent buttons;

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 8px"), editContext);

            // At construction the table has no columns from our model yet, which MappingTable's
            // column-count guard relies on while the model field is still null.
            table = new MappingTable();
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            // The four actions are field initializers, so they already exist when this constructor
            // body runs and can be handed to the toolbar here.
            buttons = VerticalToolbar.fromActions(
                // Connect action and toolbar buttons
                add,
                remove,
                up,
                down
            );

            JScrollPane scrollPane = new JScrollPane(table);
            // Sets a small preferred viewport size so the table does not ask for a tall area when
            // it has few rows.
            scrollPane.getViewport().setPreferredSize(new Dimension(400, 80));
            add(scrollPane, "push, grow");
            add(buttons, "ay 0%");

        }

        @Override
        public void initialize(@Nullable JsonObject config) {

            // An absent type falls back to the scalar name; an unrecognized name makes get throw,
            // and the catch below keeps scalar instead.
            String inputTypeString = JsonUtilities.readString(config, "inputType", MapTransformType.scalar.name());
            MapTransformType inputType = MapTransformType.scalar;
            try {
                inputType = MapTransformType.get(inputTypeString);
            } catch (IllegalArgumentException e) {
                // keep scalar
            }

            String outputTypeString = JsonUtilities.readString(config, "outputType", MapTransformType.scalar.name());
            MapTransformType outputType = MapTransformType.scalar;
            try {
                outputType = MapTransformType.get(outputTypeString);
            } catch (IllegalArgumentException e) {
                // keep scalar
            }

            // A missing fallback is stored as null; decode turns null into that type's empty
            // value, such as an empty string or black.
            JsonElement fallback = JsonUtilities.read(config, "fallback").orElse(null);

            model = new MappingTableModel(
                inputType,
                outputType,
                readMappings(config),
                fallback
            );

            // Setting the model makes the table rebuild its columns, which runs
            // MappingTable.createDefaultColumnsFromModel and installs per-type renderers and
            // editors.
            table.setModel(model);

            JTableHeader tableHeader = table.getTableHeader();
            tableHeader.setReorderingAllowed(false);
            // Header clicks open a type menu: column 0 lists input types and column 1 lists output
            // types; clicks elsewhere do nothing.
            tableHeader.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Focus moves to the table first; the column lookup and the popup then run on
                    // later event-queue turns, after the press has been handled.
                    table.requestFocusInWindow();
                    EventQueue.invokeLater(() -> {
                        int column = tableHeader.columnAtPoint(e.getPoint());
                        if (column == 0) {
                            JPopupMenu popup = new JPopupMenu();
                            MapTransformType.INPUT_TYPES.forEach(t -> popup.add(new ChangeInputTypeAction(t)));
                            EventQueue.invokeLater(() -> popup.show(tableHeader, e.getX(), e.getY()));
                        } else if (column == 1) {
                            JPopupMenu popup = new JPopupMenu();
                            MapTransformType.OUTPUT_TYPES.forEach(t -> popup.add(new ChangeOutputTypeAction(t)));
                            EventQueue.invokeLater(() -> popup.show(tableHeader, e.getX(), e.getY()));
                        }
                    });
                }
            });

            // Nothing is selected yet, so only add starts enabled.
            remove.setEnabled(false);
            up.setEnabled(false);
            down.setEnabled(false);

            // The last table row is always the fallback row, so it can never be removed or moved.
            // With 3 mappings (4 rows): row 2 allows remove and up but not down (2 < 2 fails), row
            // 0 allows remove and down but not up, and row 3 disables all three.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    int row = table.getSelectedRow();
                    int size = model.getRowCount();
                    remove.setEnabled(row >= 0 && row < size - 1);
                    up.setEnabled(row > 0 && row < size - 1);
                    down.setEnabled(row >= 0 && row < size - 2);
                }
            });

            // Every model event, including cell edits, row moves and type changes, tells the edit
            // context that the config changed.
            model.addTableModelListener(e -> editContext.notifyConfigChanged());

        }

        /**
         * Menu item that switches the input column to one type; its label comes from the bundle
         * key for that type's name.
         */
        private class ChangeInputTypeAction extends AbstractAction {

            private final MapTransformType type;

            ChangeInputTypeAction(MapTransformType type) {
                super(BundleUtil.i18n("perspective.Transforms.Map.Type." + type.name()));
                this.type = type;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Converts every existing input value to the new type and rebuilds the columns.
                model.setInputType(type);
            }

        }

        /**
         * Menu item that switches the output column to one type, shared by all mapping outputs and
         * the fallback.
         */
        private class ChangeOutputTypeAction extends AbstractAction {

            private final MapTransformType type;

            ChangeOutputTypeAction(MapTransformType type) {
                super(BundleUtil.i18n("perspective.Transforms.Map.Type." + type.name()));
                this.type = type;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                // Converts all outputs and the fallback to the new type and rebuilds the columns.
                model.setOutputType(type);
            }

        }

        /**
         * Table that attaches the type-choice headers and the type-specific renderers and editors
         * each time columns are recreated from the model.
         */
        private class MappingTable
            extends JTable {

            @Override
            public void createDefaultColumnsFromModel() {
                super.createDefaultColumnsFromModel();
                TableColumnModel columnModel = getColumnModel();
                // Skips setup unless the two mapping columns exist; this is false for the empty
                // default model created while the table is constructed.
                if (columnModel.getColumnCount() == 2) {
                    TableColumn inputColumn = columnModel.getColumn(0);
                    TableColumn outputColumn = columnModel.getColumn(1);

                    inputColumn.setHeaderRenderer(new TypeChoiceHeader(true));
                    outputColumn.setHeaderRenderer(new TypeChoiceHeader(false));

                    setupCellRenderersAndEditors(inputColumn, model.inputType);
                    setupCellRenderersAndEditors(outputColumn, model.outputType);
                }
            }

            /**
             * Chooses the renderer and editor for one column from its type, and must match the
             * cell objects decode returns: String for scalar, document and range, Color for color,
             * StyleDeclarations for inlineStyle, and the quoted JSON string for styleList.
             */
            private void setupCellRenderersAndEditors(TableColumn column, MapTransformType type) {
                switch (type) {
                    case scalar:
                    case document:
                        column.setCellRenderer(getDefaultRenderer(String.class));
                        column.setCellEditor(getDefaultEditor(String.class));
                        break;
                    case color:
                        column.setCellRenderer(ColorEditor.createTableCellRenderer());
                        column.setCellEditor(ColorEditor.createTableCellEditor());
                        break;
                    case range:
                        column.setCellRenderer(getDefaultRenderer(String.class));
                        column.setCellEditor(new DefaultCellEditor(new NumericRangeTextField()));
                        break;
                    case expression:
                        ExpressionField.setupTableColumn(column, editContext);
                        break;
                    case inlineStyle:
                        column.setCellRenderer(new StyleDeclarationRenderer());
                        column.setCellEditor(new StyleDeclarationEditor());
                        break;
                    case styleList:
                        column.setCellRenderer(new NamedStyleRenderer());
                        column.setCellEditor(new NamedStyleEditor(editContext));
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown type:" + type);
                }
            }
        }

        /**
         * Header renderer that shows the column's type in a translated template, with an expand
         * icon after the text to hint that it opens a menu.
         */
        private class TypeChoiceHeader extends DefaultTableCellRenderer {

            /**
             * Bundle key of the header template; the translated type name is filled into it.
             */
            String templateKey;

            TypeChoiceHeader(boolean input) {
                setIcon(VectorIcons.get("expand"));
                setHorizontalTextPosition(JLabel.LEADING);

                templateKey = input ?
                    "perspective.Transforms.Map.InputType" :
                    "perspective.Transforms.Map.OutputType";

            }

            @Override
            public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

                super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column
                );

                // The header value is the column name, which getColumnName sets to the type's enum
                // name, so valueOf turns it back into the type.
                MapTransformType type = MapTransformType.valueOf((String) value);
                String typeName = BundleUtil.i18n("perspective.Transforms.Map.Type." + type.name());
                setText(BundleUtil.i18n(templateKey, typeName));

                return this;
            }

        }

        /**
         * Collects mapping pairs from the "mappings" array in order, skipping entries that are not
         * objects or lack either "input" or "output"; without the array the list is empty.
         */
        private List<InputOutputMapping> readMappings(JsonObject config) {

            List<InputOutputMapping> mappings = new ArrayList<>();

            JsonUtilities.readArray(config, "mappings")
                .ifPresent(array -> array.forEach(mappingElement -> {
                    if (mappingElement.isJsonObject()) {
                        JsonObject mapping = mappingElement.getAsJsonObject();
                        if (mapping.has("input") && mapping.has("output")) {
                            JsonElement input = mapping.get("input");
                            JsonElement output = mapping.get("output");
                            mappings.add(new InputOutputMapping(input, output));
                        }
                    }
                }));

            return mappings;
        }

        @Override
        public JsonObject getConfig() {
            return model.getConfig();
        }

        /**
         * Appends an empty mapping just before the fallback row and selects it.
         */
        private final Action add = BaseAction.create(
            "Actions.Add",
            JideToolbarButton.ADD_ICON,
            () -> {
                int index = model.addRow();
                Later.select(table, index);
            }
        );

        /**
         * Guards again so the fallback row is never removed; after deletion the same index is
         * selected, which is now the row that followed.
         */
        private final Action remove = BaseAction.create(
            "Actions.Remove",
            JideToolbarButton.DELETE_ICON,
            () -> {
                int row = table.getSelectedRow();
                if (row >= 0 && row < model.getRowCount() - 1) {
                    model.deleteRow(row);
                    Later.select(table, row);
                }
            }
        );

        /**
         * Moves the selected mapping up one place and follows it with the selection; the model
         * ignores row 0.
         */
        private final Action up = BaseAction.create(
            "Actions.Up",
            JideToolbarButton.MOVE_UP_ICON,
            () -> {
                int row = table.getSelectedRow();
                model.moveUp(row);
                Later.select(table, row - 1);
            }
        );

        /**
         * Moves the selected mapping down one place and follows it with the selection; the
         * selection listener enables this only above the last mapping.
         */
        private final Action down = BaseAction.create(
            "Actions.Down",
            JideToolbarButton.MOVE_DOWN_ICON,
            () -> {
                int row = table.getSelectedRow();
                model.moveDown(row);
                Later.select(table, row + 1);
            }
        );

        /**
         * Holds the mappings as stored JSON plus the fallback, and converts between JSON and cell
         * objects on each read and write. Row indexes below mappings.size() are mappings, and
         * index mappings.size() is the fallback.
         */
        private class MappingTableModel extends AbstractTableModel {

            MapTransformType inputType;
            MapTransformType outputType;
            List<InputOutputMapping> mappings;
            JsonElement fallback;

            MappingTableModel(
                MapTransformType inputType,
                MapTransformType outputType,
                List<InputOutputMapping> mappings,
                JsonElement fallback) {

                this.inputType = inputType;
                this.outputType = outputType;
                // Copies the list so row edits never touch the caller's list.
                this.mappings = new ArrayList<>(mappings);
                this.fallback = fallback;
            }

            void setInputType(MapTransformType inputType) {
                this.inputType = inputType;
                // Round-trips each input through decode and encode with the new type; values that
                // do not fit become that type's default, for example any non-string value turns
                // into black for color.
                mappings.forEach(m -> m.input = encode(decode(m.input, inputType), inputType));
                fireTableStructureChanged();
            }

            void setOutputType(MapTransformType outputType) {
                this.outputType = outputType;
                mappings.forEach(m -> m.output = encode(decode(m.output, outputType), outputType));
                // The fallback is an output value, so it is converted along with the mapping
                // outputs.
                fallback = encode(decode(fallback, outputType), outputType);
                fireTableStructureChanged();
            }

            int addRow() {
                // The new row's index equals the old mapping count, which puts it just above the
                // fallback row.
                int r = mappings.size();
                mappings.add(new InputOutputMapping(null, null));
                fireTableRowsInserted(r, r);
                return r;
            }

            void deleteRow(int row) {
                mappings.remove(row);
                fireTableRowsDeleted(row, row);
            }

            /**
             * Removes the row and reinserts it one place higher, then reports both affected rows
             * as updated.
             */
            void moveUp(int row) {
                if (row > 0) {
                    InputOutputMapping m = mappings.remove(row);
                    mappings.add(row - 1, m);
                    fireTableRowsUpdated(row - 1, row);
                }
            }

            void moveDown(int row) {
                // getRowCount() - 2 is the index of the last mapping, since getRowCount includes
                // the fallback row.
                if (row >= 0 && row <= getRowCount() - 2) {
                    InputOutputMapping m = mappings.remove(row);
                    mappings.add(row + 1, m);
                    fireTableRowsUpdated(row, row + 1);
                }
            }

            @Override
            public String getColumnName(int column) {
                // Returns the enum name rather than display text; TypeChoiceHeader parses it back
                // and builds the shown label.
                return column == 0 ? inputType.name() : outputType.name();
            }

            @Override
            public int getRowCount() {
                // One extra row for the fallback, so the table never has fewer than one row.
                return mappings.size() + 1;
            }

            @Override
            public int getColumnCount() {
                return 2;
            }

            @Override
            public boolean isCellEditable(int row, int column) {
                // Every output cell is editable, including the fallback's; the fallback row's
                // input cell only shows a label.
                return column == 1 || row < getRowCount() - 1;
            }

            @Override
            public Object getValueAt(int row, int column) {
                if (row < mappings.size()) {
                    InputOutputMapping m = mappings.get(row);
                    if (column == 0) {
                        return decode(m.input, inputType);
                    } else if (column == 1) {
                        return decode(m.output, outputType);
                    } else {
                        throw new IllegalArgumentException();
                    }
                } else if (row == mappings.size()) {
                    // The fallback row shows a translated label in the input column and the
                    // decoded fallback in the output column.
                    return column == 0 ?
                        BundleUtil.i18n("perspective.Transforms.Map.Fallback") :
                        decode(fallback, outputType);
                } else {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            public void setValueAt(Object value, int row, int column) {
                // The type follows the column, so the value is encoded with the same type that
                // decoded it.
                MapTransformType type = column == 0 ? inputType : outputType;
                JsonElement encoded = encode(value, type);

                // Column 0 of the fallback row is not editable, so any write to that row goes to
                // the fallback output.
                if (row == mappings.size() && column == 1) {
                    fallback = encoded;
                } else {
                    InputOutputMapping m = mappings.get(row);
                    if (column == 0) {
                        m.input = encoded;
                    } else {
                        m.output = encoded;
                    }
                }

                fireTableCellUpdated(row, column);
            }

            /**
             * Create the object that will go into the table cell.
             */
            private Object decode(JsonElement element, MapTransformType type) {

                switch (type) {
                    case scalar:
                    case styleList:
                    case document:
                        // These types are edited as raw JSON text; a stored string keeps its
                        // quotes, for example "a b" shows as "\"a b\"".
                        return element == null ? "" : element.toString();

                    case color:
                        // Anything that is not a parsable color primitive shows as black.
                        if (element == null || !element.isJsonPrimitive()) {
                            return Color.black;
                        }

                        try {
                            return TypeUtilities.toColor(element.getAsString());
                        } catch (Exception e) {
                            return Color.black;
                        }

                    case range:
                        if (element == null || !element.isJsonObject()) {
                            return "";
                        }

                        // Turns a stored range object into its text form for the range editor.
                        return RangeConfig.fromJson(element.getAsJsonObject()).toString();

                    case expression:
                        if (element == null || !element.isJsonPrimitive()) {
                            return "";
                        }

                        return element.getAsString();

                    case inlineStyle:
                        if (element == null || !element.isJsonObject()) {
                            // Values that are not objects, or that fail to convert, become empty
                            // declarations so the renderer always gets a StyleDeclarations.
                            return new StyleDeclarations();
                        }

                        try {
                            return new StyleDeclarations(element.getAsJsonObject(), KeyStyle.REACT);
                        } catch (Exception ex) {
                            return new StyleDeclarations();
                        }

                    default:
                        throw new IllegalArgumentException();
                }

            }

            /**
             * Turn an object from the table cell back into a JsonElement value for saving.
             */
            private JsonElement encode(Object object, MapTransformType type) {

                switch (type) {
                    case scalar:
                    case styleList: {
                        // Blank text is stored as an empty JSON string; otherwise the text is
                        // parsed so "42" becomes the number 42 and "true" a boolean.
                        String str = (String) object;
                        if (StringUtils.isBlank(str)) {
                            return new JsonPrimitive("");
                        }

                        try {
                            JsonElement elem = new JsonParser().parse(str);
                            // Only null or primitive results are kept; text that parses to an
                            // object or array, such as {"a":1}, is stored as a plain string, and
                            // so is text that fails to parse.
                            if (elem.isJsonNull() || elem.isJsonPrimitive()) {
                                return elem;
                            } else {
                                return new JsonPrimitive(str);
                            }
                        } catch (Exception e) {
                            return new JsonPrimitive(str);
                        }
                    }

                    case document: {
                        String str = (String) object;
                        if (StringUtils.isBlank(str)) {
                            return new JsonPrimitive("");
                        }

                        try {
                            // Unlike scalar, any parsable JSON is kept, objects and arrays
                            // included; text that fails to parse is kept as a string.
                            return new JsonParser().parse(str);
                        } catch (Exception e) {
                            return new JsonPrimitive(str);
                        }
                    }

                    case color:
                        // Colors are saved as a "#"-prefixed hex string.
                        return new JsonPrimitive("#" + TypeUtilities.colorToHex((Color) object));

                    case range: {
                        // Text that is not valid interval notation is saved as JSON null instead
                        // of a range object.
                        Optional<RangeConfig> range = NumericRangeTextField.parse((String) object);
                        if (range.isPresent()) {
                            return range.get().toJsonObject();
                        }

                        return JsonNull.INSTANCE;
                    }

                    case expression:
                        // Expression text is saved as-is, without parsing.
                        return new JsonPrimitive((String) object);

                    case inlineStyle:
                        return ((StyleDeclarations) object).asJsonObject(KeyStyle.REACT, true);

                    default:
                        throw new IllegalArgumentException();
                }

            }

            /**
             * Writes the types in their serialized form, the mappings in row order, and the
             * fallback under "fallback".
             */
            public JsonObject getConfig() {
                JsonObject config = new JsonObject();
                config.addProperty("inputType", inputType.getSerializedFormat());
                config.addProperty("outputType", outputType.getSerializedFormat());

                JsonArray mappingArray = new JsonArray();
                for (InputOutputMapping m : mappings) {
                    mappingArray.add(m.createMappingObject());
                }

                config.add("mappings", mappingArray);
                config.add("fallback", fallback);
                return config;
            }

        }

        /**
         * One input/output pair held as raw JSON; a new row starts with both values null.
         */
        private class InputOutputMapping {

            JsonElement input;
            JsonElement output;

            InputOutputMapping(JsonElement input, JsonElement output) {
                this.input = input;
                this.output = output;
            }

            /**
             * Builds the {"input": ..., "output": ...} object that readMappings accepts when the
             * config is read back.
             */
            JsonObject createMappingObject() {
                JsonObject obj = new JsonObject();
                obj.add("input", input);
                obj.add("output", output);
                return obj;
            }

        }

    }

    /**
     * Shows a style-list cell without the JSON quotes; for example "\"a b\"" renders as a b.
     */
    private static class NamedStyleRenderer extends DefaultTableCellRenderer {

        @Override
        protected void setValue(Object value) {
            // Strip the quotes of the JSON string form.
            setText(((String) value).replace("\"", ""));
        }

    }

    /**
     * Edits a style-list cell through a checkbox combo of the project's style class names; the
     * chosen names, joined with spaces, become the editor value.
     */
    private static class NamedStyleEditor extends DefaultCellEditor implements FocusListener {
        /**
         * Latest space-joined selection, set by the combo's change consumer and returned by
         * getCellEditorValue.
         */
        String selectedStyles;

        NamedStyleEditor(BindingEditContext bindingEditContext) {
            super(new StyleComboBox(bindingEditContext));
            ((StyleComboBox) getComponent()).setOnChangeConsumer(value -> selectedStyles = value);
            ((StyleComboBox) getComponent()).list.addFocusListener(this);
            ((StyleComboBox) getComponent()).list.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    // Escape on the list cancels the edit, leaving the cell's old value.
                    if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
                        fireEditingCanceled();
                    super.keyPressed(e);
                }
            });
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {

            // Strip the quotes of the JSON string form.
            String cleaned = StringUtils.replace((String) value, "\"", "");

            // Strips the quotes, then splits on spaces; for example "\"a b\"" gives {"a", "b"},
            // which become the checked entries.
            String[] values = StringUtils.split(cleaned, ' ');
            ((StyleComboBox) getComponent()).setSelectedStyles(values);
            // Opens the popup on a later event-queue turn, after the table has placed the editor.
            SwingUtilities.invokeLater(() -> ((StyleComboBox) getComponent()).showPopup());

            return getComponent();
        }

        @Override
        public Object getCellEditorValue() {
            return selectedStyles;
        }


        @Override
        public void focusGained(FocusEvent e) {

        }

        @Override
        public void focusLost(FocusEvent e) {
            // Leaving the list commits the current selection.
            fireEditingStopped();
        }
    }

    /**
     * Checkbox combo listing every style class resource in the project, sorted by name ignoring
     * case; the same model backs a separate CheckBoxList shown in the popup.
     */
    private static class StyleComboBox extends CheckBoxListExComboBox {
        Consumer<String> onChangeConsumer;
        /**
         * Names to show as checked; applied to both the combo and the list, and applied again when
         * the popup is built.
         */
        String[] selectedStyles;
        CheckBoxList list;

        StyleComboBox(BindingEditContext bindingEditContext) {
            String[] options = bindingEditContext.getDesignerContext().getProject()
                .getResourcesOfType(StyleClassConfig.RESOURCE_TYPE)
                .stream()
                .map(StyleClassConfig::getRawName)
                .sorted(String::compareToIgnoreCase)
                .toArray(String[]::new);
            setModel(new DefaultComboBoxModel<>(options));
            list = new CheckBoxList(getModel());
        }

        void setOnChangeConsumer(Consumer<String> onChangeConsumer) {
            this.onChangeConsumer = onChangeConsumer;
        }

        void setSelectedStyles(String[] selectedStyles) {
            this.selectedStyles = selectedStyles;
            updateSelection();
        }

        private void updateSelection() {
            setSelectedObjects(selectedStyles);
            // The list is created after setModel in the constructor, so it is null for any
            // selection update made before that.
            if (list != null) {
                list.setSelectedObjects(selectedStyles);
            }
        }

        @Override
        public PopupPanel createPopupComponent() {
            JidePopup popup = JidePopupFactory.getSharedInstance().createPopup();

            // Each change to the list's checked boxes joins the checked names with single spaces
            // and hands the result to the change consumer.
            list.getCheckBoxListSelectionModel().addListSelectionListener(e -> {
                String styles = StringUtils.join(Arrays.asList(list.getCheckBoxListSelectedValues()), ' ');
                onChangeConsumer.accept(styles);
            });
            updateSelection();
            popup.setContentPane(new JScrollPane(list));
            popup.setDefaultFocusComponent(list);

            // Keeps the panel the base combo creates but replaces its contents with the popup that
            // holds the list.
            PopupPanel panel = super.createPopupComponent();
            panel.removeAll();
            panel.add(popup);

            return panel;
        }
    }


    /**
     * Shows an inline-style cell as a short text summary of its declarations.
     */
    private static class StyleDeclarationRenderer extends DefaultTableCellRenderer {

        @Override
        protected void setValue(Object value) {
            StyleDeclarations style = (StyleDeclarations) value;
            setText(StyleDeclarationEditor.toShortString(style));
        }

    }

    private static class StyleDeclarationEditor
        extends DefaultCellEditor {

        /**
         * Returns "(empty)" for no declarations, otherwise the first two entries as "key: value"
         * joined by "; ", adding "..." when more exist. For example three entries give "color:
         * red; margin: 0...".
         */
        static String toShortString(StyleDeclarations style) {
            if (style.isEmpty()) {
                return "(empty)";
            }

            final int max = 2;

            String values = StringUtils.join(
                style.entrySet()
                    .stream()
                    .limit(max)
                    .map(e -> String.format("%s: %s", e.getKey(), e.getValue()))
                    .collect(Collectors.toList()),
                "; "
            );

            if (style.size() > max) {
                return values + "...";
            }

            return values;
        }

        StyleDeclarationEditor() {
            super(new StyleField());

            // Replaces the text-based delegate so the editor passes StyleDeclarations objects in
            // and out rather than strings.
            delegate = new EditorDelegate() {
                @Override
                public void setValue(Object value) {
                    StyleDeclarations style = (StyleDeclarations) value;
                    ((StyleField) editorComponent).setStyle(style);
                }

                @Override
                public Object getCellEditorValue() {
                    return ((StyleField) editorComponent).getStyle();
                }
            };

            ((StyleField) editorComponent).setStopEditing(() -> fireEditingStopped());
        }

        /**
         * Read-only field that shows the style summary and has a trailing button that opens a
         * declaration-block editor popup.
         */
        private static class StyleField extends JYTextField {

            StyleDeclarations style;
            /**
             * Set by StyleDeclarationEditor to fireEditingStopped, so confirming the popup commits
             * the cell.
             */
            Runnable stopEditing;

            /**
             * The popup is created on the first button press and reused after that.
             */
            Supplier<StylePopup> popupSupplier = Suppliers.memoize(() -> new StylePopup());

            StyleField() {
                setEditable(false);

                Action showPopupAction = new AbstractAction("Edit Style", VectorIcons.get("styles-config")) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        popupSupplier.get().togglePopup();
                    }
                };

                addTrailingComponent(new IconButton(showPopupAction));
            }

            public void setStopEditing(Runnable stopEditing) {
                this.stopEditing = stopEditing;
            }

            public void setStyle(StyleDeclarations style) {
                this.style = style;
                setText(StyleDeclarationEditor.toShortString(style));
            }

            public StyleDeclarations getStyle() {
                return style;
            }

            class StylePopup {
                JidePopup popup;

                HolderPanel<DeclarationBlockEditor> holder = new HolderPanel<>();

                StylePopup() {

                    Action ok = new BaseAction("Actions.OK") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Takes the edited block as the new style before stopping the edit, so
                            // getCellEditorValue returns it; stopping runs on a later event-queue
                            // turn, after the popup has hidden.
                            style = holder.getComponent().getDeclarationBlock();
                            popup.hidePopup();
                            EventQueue.invokeLater(stopEditing);
                        }
                    };

                    Action cancel = new BaseAction("Actions.Cancel") {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Hiding without copying leaves style unchanged, and the cell edit
                            // stays open.
                            popup.hidePopup();
                        }
                    };

                    JPanel panel = new JPanel(new MigLayout());
                    panel.add(holder, "push, grow, wrap");
                    panel.add(new JButton(ok), "ax 50%, split");
                    panel.add(new JButton(cancel));

                    popup = new JidePopup();
                    popup.setContentPane(panel);
                }

                void togglePopup() {
                    if (popup.isPopupVisible()) {
                        popup.hidePopup();
                    } else {
                        // Each opening builds a fresh editor from the current style, so changes
                        // cancelled earlier are discarded.
                        DeclarationBlockEditor editor = new DeclarationBlockEditor(style, false);
                        holder.setComponent(editor);
                        popup.setOwner(StyleField.this);
                        popup.setDefaultFocusComponent(editor);
                        popup.showPopup();
                    }
                }

            }
        }
    }

    /**
     * Text field for range cells that shows an error icon whenever its text is not valid interval
     * notation.
     */
    private static class NumericRangeTextField extends JYTextField {

        /**
         * Matches an opening "(" or "[", a min part, a single comma, a max part, and a closing ")"
         * or "]"; a second comma fails the match.
         */
        private static Pattern RANGE = Pattern.compile("^([(\\[])([^,]*),([^,]*)([])])$");

        final JLabel errorFeedback = new JLabel(IgnitionLookAndFeel.StatusIcons.ErrorIcon);

        NumericRangeTextField() {
            errorFeedback.setVisible(false);
            errorFeedback.setToolTipText("Range must be in valid interval notation.");
            addTrailingComponent(this.errorFeedback);

            setPromptStrategy(PromptStrategy.NO_TEXT);
            setPromptText("[min, max]");

            // Re-validate whenever the text changes
            Listen.toDocumentChange(this, this::validate);
        }

        /**
         * Hides the icon for valid text and shows it for invalid text, so an empty field also
         * shows it.
         */
        private void validate(String text) {
            errorFeedback.setVisible(!parse(text).isPresent());
        }

        /**
         * Parses interval text into a RangeConfig. For "[0, 10)" the groups are "[", "0", " 10"
         * and ")", giving min 0 included and max 10 excluded. An empty part, as in "(,5]", leaves
         * that bound null; a part that is not a number yields an empty result.
         */
        public static Optional<RangeConfig> parse(String range) {
            Matcher m = RANGE.matcher(range);
            if (m.matches()) {
                String start = m.group(1);
                String minStr = StringUtils.strip(m.group(2));
                String maxStr = StringUtils.strip(m.group(3));
                String end = m.group(4);

                boolean exclusiveMin = "(".equals(start);
                boolean exclusiveMax = ")".equals(end);

                BigDecimal min = null;
                if (!minStr.isEmpty()) {
                    try {
                        min = new BigDecimal(minStr);
                    } catch (NumberFormatException e) {
                        return Optional.empty();
                    }
                }

                BigDecimal max = null;
                if (!maxStr.isEmpty()) {
                    try {
                        max = new BigDecimal(maxStr);
                    } catch (NumberFormatException e) {
                        return Optional.empty();
                    }
                }

                return Optional.of(new RangeConfig(min, max, exclusiveMin, exclusiveMax));
            }

            return Optional.empty();
        }

    }

}
