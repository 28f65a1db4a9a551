/*
 * Lets the designer pick the tags for a tag history binding, either as an editable table of tag
 * rows or as an expression. A radio choice swaps what the holder panel shows between the table
 * panel and an expression editor. The constructor only builds widgets and the view swap;
 * initialize then loads the config into the widgets and afterwards registers listeners that write
 * every later edit back to the same config object. Inside the table panel, each change to the row
 * model rewrites the whole tag list in the config, and the aggregation column appears only while
 * the config reports that aggregates are in use.
 */
package com.garvozo.perspective.designer.binding.taghistory;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.sqltags.history.Aggregate;
import com.garvozo.ignition.common.sqltags.history.AggregationMode;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.perspective.common.config.binding.TagHistoryBindingConfig;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.binding.BindingExpressionEditor;
import com.garvozo.perspective.designer.binding.BrowseTagsButton;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.MatteBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import net.miginfocom.swing.MigLayout;

class TagSelectionPanel extends JPanel {

    /**
     * Text shown wherever a row's aggregation mode is null, both in the dropdown list and in the
     * table cell; null means the row has no mode of its own.
     */
    public static final String DEFAULT_AGG_MODE = "(default)";

    private final BindingEditContext editContext;

    private final JRadioButtonChoice<TagSelectionType> selectionType;
    private final DirectSelectionPanel directSelectionPanel;
    private final ExpressionEditor expressionEditor;

    private final HolderPanel<JPanel> holder;

    TagSelectionPanel(BindingEditContext editContext) {
        super(new MigLayout("ins 8px 0 0 8px"));

        setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));

        this.editContext = editContext;

        selectionType = new JRadioButtonChoice<>(Arrays.asList(TagSelectionType.values()), TagSelectionType.Direct, 0, 8, 0);
        directSelectionPanel = new DirectSelectionPanel();
        expressionEditor = new BindingExpressionEditor(editContext);

        // The holder starts on the direct panel to match Direct being preselected just above.
        holder = new HolderPanel<>(null, directSelectionPanel);

        add(new HeaderLabel("Select Tags"), "wrap");
        add(selectionType, "wrap");
        add(holder, "push, grow");

        // This listener only swaps the visible editor and touches no config, so it works before
        // initialize has bound one; writing the choice to the config is registered separately in
        // initialize.
        Listen.toProperty(selectionType, "selectedChoice", choice -> {
            if (choice == TagSelectionType.Direct) {
                holder.setComponent(directSelectionPanel);
            } else {
                holder.setComponent(expressionEditor);
            }
        });
    }

    /**
     * Values are pushed into the widgets before any write-back listener exists, so loading them
     * does not echo into the config; setSelectedChoice still fires the constructor's listener and
     * shows the matching editor. The expression text is loaded only in Expression mode, so in
     * Direct mode the editor starts empty.
     */
    void initialize(MutableObservableTagHistoryBindingConfig config) {
        TagSelectionType type = config.getTagSelectionType();
        selectionType.setSelectedChoice(type);

        directSelectionPanel.initialize(config);
        if (type == TagSelectionType.Expression) {
            expressionEditor.setExpression(config.getTagsExpr());
        }

        Listen.toProperty(
                selectionType,
                "selectedChoice",
                choice -> {
                    config.setTagSelectionType((TagSelectionType) choice);
                }
        );

        // Each document edit sends the full current expression text to the config, not just the
        // changed part.
        Listen.toDocumentChange(expressionEditor.getCodeEditor().getDocument(), config::setTagsExpr);
    }

    /**
     * Table of chosen tags with a browse, remove, up and down toolbar, plus a default aggregation
     * dropdown that is shown only while aggregates are used.
     */
    class DirectSelectionPanel extends JPanel {

        SelectedTagTableModel model;

        JTable table;
        JComboBox<AggregationMode> defaultAggregationMode;
        JPanel defaultAggregationPanel;

        /**
         * Starts true to match the three-column model built in the constructor; setUseAggregates
         * rebuilds the columns only when the value actually changes.
         */
        boolean useAggregates = true;
        DefaultCellEditor tagPathEditor;
        DefaultCellEditor aggregateDropdownEditor;
        DefaultTableCellRenderer aggregateCellRenderer;

        DirectSelectionPanel() {
            super(new MigLayout("ins 0"));

            model = new SelectedTagTableModel();
            table = new JTable(model);
            table.setPreferredScrollableViewportSize(new Dimension(200, 160));
            table.getTableHeader().setReorderingAllowed(false);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            JPanel toolbar = new JPanel(new MigLayout("ins 0, wrap 1"));
            // Each tag chosen in the browser is appended as a new row at the end of the table.
            toolbar.add(new BrowseTagsButton(editContext.getDesignerContext(), BrowseTagsButton.BrowseTreeMode.UNIFIED) {
                @Override
                protected void onTagSelected(TagPath tag) {
                    // qualified, since the button inherits its own "model" field
                    DirectSelectionPanel.this.model.addRow(tag);
                }
            });
            toolbar.add(new IconButton(remove), "sg a");
            toolbar.add(new IconButton(up), "sg a");
            toolbar.add(new IconButton(down), "sg a");

            // The buttons stay disabled until the selection listener below finds exactly one
            // selected row.
            remove.setEnabled(false);
            up.setEnabled(false);
            down.setEnabled(false);

            defaultAggregationMode = new JComboBox<>(AggregationMode.values());

            defaultAggregationPanel = new JPanel(new MigLayout("ins 0"));
            defaultAggregationPanel.add(new JLabel("Default Aggregation Mode"), "pushx, ax 100%");
            defaultAggregationPanel.add(defaultAggregationMode);

            add(new JScrollPane(table), "pushx, growx");
            add(toolbar, "ay 0%, pushy");
            add(defaultAggregationPanel, "growx, newline, hidemode 3");

            setupEditorsAndRenderers();

            // The buttons are enabled only when exactly one row is selected. Up is off on the
            // first row and down is off on the last; with three rows and row 2 selected, remove
            // and up are enabled and down is disabled.
            table.getSelectionModel().addListSelectionListener(e -> {
                if (!e.getValueIsAdjusting()) {
                    int count = table.getSelectedRows().length;
                    remove.setEnabled(count > 0);

                    if (count == 1) {
                        int row = table.getSelectedRow();
                        remove.setEnabled(true);
                        up.setEnabled(row > 0);
                        down.setEnabled(row < table.getModel().getRowCount() - 1);
                    } else {
                        remove.setEnabled(false);
                        up.setEnabled(false);
                        down.setEnabled(false);
                    }
                }
            });
        }

        /**
         * Rows are loaded only in Direct mode. The model listener is added afterwards, so any
         * later insert, delete, move or cell edit replaces the config's tag list with the model's
         * current rows.
         */
        void initialize(MutableObservableTagHistoryBindingConfig config) {
            if (config.getTagSelectionType() == TagSelectionType.Direct) {
                model.initialize(config.getTags());
            }
            defaultAggregationMode.setSelectedItem(config.getAggregate());

            model.addTableModelListener(e -> {
                config.setTags(model.getTags());
            });

            Listen.toCombobox(defaultAggregationMode, config::setAggregate);

            // Applied once now and applied again whenever queryMode or returnFormat changes,
            // reading isUseAggregates from the config each time.
            setUseAggregates(config.isUseAggregates());
            config.addPropertyChangeListener("queryMode", event -> {
                setUseAggregates(config.isUseAggregates());
            });
            config.addPropertyChangeListener("returnFormat", event -> {
                setUseAggregates(config.isUseAggregates());
            });
        }

        /**
         * Creates the editors and renderer once and keeps them in fields, so setUseAggregates can
         * attach them again after the columns are rebuilt.
         */
        void setupEditorsAndRenderers() {
            tagPathEditor = new DefaultCellEditor(new JTextField()) {
                TagPath originalValue;

                @Override
                public Object getCellEditorValue() {
                    // When the typed text does not parse, parseSafe returns null and the path the
                    // cell held when editing began is returned instead, so bad text reverts the
                    // cell and leaves no null path.
                    String string = (String) super.getCellEditorValue();

                    TagPath newPath = TagPathParser.parseSafe(string);
                    return newPath != null ? newPath : originalValue;
                }

                @Override
                public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                    originalValue = (TagPath) value;
                    return super.getTableCellEditorComponent(table, value, isSelected, row, column);
                }
            };

            TableColumn pathColumn = table.getColumnModel().getColumn(0);
            pathColumn.setCellEditor(tagPathEditor);

            // null is placed first so a row can be set back to no mode of its own, shown as
            // DEFAULT_AGG_MODE by the renderer below.
            List<AggregationMode> modes = new LinkedList<>(Arrays.asList(AggregationMode.values()));
            modes.add(0, null);

            JComboBox aggregateDropdown = new JComboBox<>(modes.toArray(new AggregationMode[0]));
            aggregateDropdown.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                    if (value == null) {
                        setText(DEFAULT_AGG_MODE);
                    }

                    return this;
                }
            });

            aggregateDropdownEditor = new DefaultCellEditor(aggregateDropdown);

            aggregateCellRenderer = new DefaultTableCellRenderer() {
                @Override
                protected void setValue(Object value) {
                    if (value == null) {
                        setText(DEFAULT_AGG_MODE);
                    } else {
                        super.setValue(value);
                    }
                }
            };

            // Column 2 exists here because useAggregates starts true, which makes the model report
            // three columns.
            TableColumn aggregateColumn = table.getColumnModel().getColumn(2);
            aggregateColumn.setCellEditor(aggregateDropdownEditor);
            aggregateColumn.setCellRenderer(aggregateCellRenderer);
        }

        /**
         * fireTableStructureChanged makes the JTable rebuild its columns from the model, which
         * drops the custom editors and renderer. That is why they are attached again here, and why
         * column 2 is touched only when the model now reports three columns.
         */
        void setUseAggregates(boolean useAggregates) {
            if (useAggregates != this.useAggregates) {
                this.useAggregates = useAggregates;

                model.fireTableStructureChanged();

                TableColumn pathColumn = table.getColumnModel().getColumn(0);
                pathColumn.setCellEditor(tagPathEditor);

                if (useAggregates) {
                    TableColumn aggregateColumn = table.getColumnModel().getColumn(2);
                    aggregateColumn.setCellEditor(aggregateDropdownEditor);
                    aggregateColumn.setCellRenderer(aggregateCellRenderer);
                }

                // Hidden together with the aggregation column; hidemode 3 means the hidden panel
                // takes no space in the layout.
                defaultAggregationPanel.setVisible(useAggregates);
            }
        }

        /**
         * Rows follow the order of the tags list. The column count depends on the outer
         * useAggregates flag, so the aggregation column disappears without changing the row data.
         */
        class SelectedTagTableModel extends AbstractTableModel {
            final List<SelectedTag> tags = new ArrayList<>();

            SelectedTagTableModel() {
            }

            /**
             * Wraps each TagConfig in a SelectedTag and adds it after any rows already present.
             */
            void initialize(List<TagHistoryBindingConfig.TagConfig> tags) {
                this.tags.addAll(tags.stream().map(SelectedTag::new).collect(Collectors.toList()));
                fireTableDataChanged();
            }

            /**
             * Builds a new TagConfig list from the current rows on each call.
             */
            List<TagHistoryBindingConfig.TagConfig> getTags() {
                return tags.stream().map(SelectedTag::toTagConfig).collect(Collectors.toList());
            }

            @Override
            public int getRowCount() {
                return tags.size();
            }

            @Override
            public int getColumnCount() {
                return useAggregates ? 3 : 2;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return true;
            }

            @Override
            public Class<?> getColumnClass(int column) {
                if (column == 0) {
                    return TagPath.class;
                } else if (column == 1) {
                    return String.class;
                } else if (column == 2) {
                    return Aggregate.class;
                } else {
                    return Object.class;
                }
            }

            @Override
            public String getColumnName(int column) {
                if (column == 0) {
                    return "Tag Path";
                } else if (column == 1) {
                    return "Alias";
                } else if (column == 2) {
                    return "Aggregation Mode";
                } else {
                    return null;
                }
            }

            @Override
            public Object getValueAt(int row, int column) {
                SelectedTag tag = tags.get(row);
                if (column == 0) {
                    return tag.tagPath;
                } else if (column == 1) {
                    return tag.alias;
                } else if (column == 2) {
                    return tag.aggregate;
                } else {
                    return null;
                }
            }

            /**
             * Only the field for the given column changes. The cell-updated event then reaches the
             * listener that writes the tag list into the config.
             */
            @Override
            public void setValueAt(Object value, int row, int column) {
                SelectedTag tag = tags.get(row);

                if (column == 0) {
                    tag.tagPath = (TagPath) value;
                }
                if (column == 1) {
                    tag.alias = (String) value;
                }
                if (column == 2) {
                    tag.aggregate = (AggregationMode) value;
                }

                fireTableCellUpdated(row, column);
            }

            /**
             * Returns the new row's index, which is the row count before the add.
             */
            int addRow(TagPath path) {
                int index = tags.size();
                tags.add(new SelectedTag(path));
                fireTableRowsInserted(index, index);

                return index;
            }

            void deleteRow(int row) {
                tags.remove(row);
                fireTableRowsDeleted(row, row);
            }

            /**
             * Moves the tag one row up by removing it and inserting it one index earlier; for row
             * 2, the tag moves to index 1 and the old index-1 tag moves to index 2. Both rows are
             * reported as updated. Row 0 and -1 change nothing.
             */
            void moveUp(int row) {
                if (row > 0) {
                    SelectedTag tag = tags.remove(row);
                    tags.add(row - 1, tag);

                    fireTableRowsUpdated(row - 1, row);
                }
            }

            void moveDown(int row) {
                // The row must have a row below it; with three rows only rows 0 and 1 can move
                // down.
                if (row >= 0 && row <= getRowCount() - 2) {
                    SelectedTag tag = tags.remove(row);
                    tags.add(row + 1, tag);

                    fireTableRowsUpdated(row, row + 1);
                }
            }
        }

        /**
         * After a delete, the same index is selected again, or the new last row if the last row
         * was deleted; with three rows, deleting row 2 selects row 1. An empty table gets no
         * selection.
         */
        private final Action remove = BaseAction.create("Actions.Remove", JideToolbarButton.DELETE_ICON,
                () -> {
                    int row = table.getSelectedRow();
                    if (row >= 0 && row < model.getRowCount()) {
                        model.deleteRow(row);
                        if (model.getRowCount() > 0) {
                            Later.select(table, Math.min(row, model.getRowCount() - 1));
                        }
                    }
                });
        /**
         * The selection follows the moved row to its new index, never going below 0.
         */
        private final Action up = BaseAction.create("Actions.Up", JideToolbarButton.MOVE_UP_ICON,
                () -> {
                    int row = table.getSelectedRow();
                    model.moveUp(row);
                    Later.select(table, Math.max(row - 1, 0));
                });
        /**
         * The selection follows the moved row down, never going past the last index.
         */
        private final Action down = BaseAction.create("Actions.Down", JideToolbarButton.MOVE_DOWN_ICON,
                () -> {
                    int row = table.getSelectedRow();
                    model.moveDown(row);
                    Later.select(table, Math.min(row + 1, model.getRowCount() - 1));
                });
    }
}
