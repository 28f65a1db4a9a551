/*
 * Provides the Designer editor for tag bindings: a delegate that supplies the binding's icon and
 * creates a configuration panel. The panel offers a radio choice between direct, indirect and
 * expression tag-path modes and holds one matching sub-panel at a time, plus shared options for
 * bidirectional writes, coalescing, publishing the initial value and a fallback delay. initialize
 * reads a JSON config into these controls, and getConfig writes them back, asking the current
 * sub-panel to add its own keys through apply. Switching the mode rebuilds the sub-panel from a
 * config taken from the controls just before the switch, so the typed path carries over.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.perspective.common.config.binding.TagPathMode;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.BrowsePropertiesButton;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.text.BadLocationException;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.StringUtils;

public class TagBindingDesignDelegate extends BindingDesignDelegate {

    /**
     * Written only when true; initialize reads a missing key as false, and ignores it entirely
     * while the binding has transforms.
     */
    private static final String BIDIRECTIONAL_CONFIG_KEY = "bidirectional";
    private static final String COALESCE_CONFIG_KEY = "coalesce";

    /**
     * Registers the binding under the type id "tag", with bundle keys for its display name and
     * description.
     */
    TagBindingDesignDelegate() {
        super("tag", "perspective.Binding.Tag.Name", "perspective.Binding.Tag.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("tag");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ConfigPanel(context);
    }

    /**
     * Edit pane for one binding; initialize must run before getConfig, because getConfig reads the
     * sub-panel that initialize places in the holder.
     */
    private static class ConfigPanel extends BindingConfigPanel {

        private static final String FALLBACK_DELAY_CONFIG_KEY = "fallbackDelay";
        private final JRadioButtonChoice<TagPathMode> mode;
        /**
         * Holds exactly one mode-specific sub-panel; it is replaced whenever initialize runs or
         * the mode changes.
         */
        private final HolderPanel<TagModeConfigPanel> holder;
        private final JCheckBox bidirectional;
        private final JCheckBox bidirectCoalesce;
        private final JSpinner fallbackDelay;
        private final JCheckBox publishInitial;

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0"), editContext);
            setOpaque(false);

            // The second argument presumably selects the first enum constant, though initialize
            // then sets the choice from the config anyway.
            mode = JRadioButtonChoice.forEnum(TagPathMode.class, 0);
            holder = new HolderPanel<>();
            add(mode, "wrap");
            add(holder, "push, grow");
            // Delay in seconds implied by the units of the 2.5 default: it starts at 2.5, ranges
            // from 0 to 90 and steps by 0.5.
            fallbackDelay = new JSpinner(new SpinnerNumberModel(2.5, 0, 90, 0.5));
            fallbackDelay.setToolTipText(BundleUtil.i18n("perspective.Binding.FallbackDelay.Tooltip"));

            bidirectional = new JCheckBox(BundleUtil.i18n("perspective.Binding.Bidirectional"));
            bidirectional.setToolTipText(BundleUtil.i18n("perspective.Binding.Bidirectional.Tooltip"));

            bidirectCoalesce = new JCheckBox(BundleUtil.i18n("perspective.Binding.BidirectCoalesce"));
            bidirectCoalesce.setToolTipText(BundleUtil.i18n("perspective.Binding.BidirectCoalesce.Tooltip"));

            publishInitial = new JCheckBox(BundleUtil.i18n("perspective.Binding.PublishInitial"));
            publishInitial.setToolTipText(BundleUtil.i18n("perspective.Binding.PublishInitial.Tooltip"));
        }

        @Override
        public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
            var options = new JPanel(new MigLayout("ins 0, gapx 8px"));

            options.add(enableBinding);
            options.add(overlayOptOut);
            options.add(bidirectional);
            options.add(publishInitial);
            // "wrap r" ends the first row of options, so the fallback delay label and spinner sit
            // on the row beneath it.
            options.add(bidirectCoalesce, "wrap r");
            options.add(new JLabel(BundleUtil.i18n("perspective.Binding.FallbackDelay")), "spanx 4, split");
            options.add(fallbackDelay);

            return options;
        }

        /**
         * A binding with transforms cannot be bidirectional, so the box is cleared and locked;
         * clearing it also hides the coalesce box through the change listener that initialize
         * installs.
         */
        @Override
        public void transformsChanged() {
            if (editContext.hasTransforms()) {
                bidirectional.setSelected(false);
                bidirectional.setEnabled(false);
            } else {
                bidirectional.setEnabled(true);
            }
        }

        /**
         * Fires after the radio choice has already moved to the new mode, so getConfig writes the
         * new mode and reads the old sub-panel's fields. Overwriting "mode" with the old value
         * lets the new panel see where the path came from; for example, direct to expression
         * quotes the tag path.
         */
        private final PropertyChangeListener modeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                final TagPathMode mode = (TagPathMode) event.getNewValue();
                var config = getConfig();
                config.addProperty("mode", ((TagPathMode) event.getOldValue()).name().toLowerCase());
                holder.setComponent(newConfigPanel(mode, config));
                editContext.notifyConfigChanged();
            }
        };

        @Override
        public void initialize(JsonObject config) {
            // Detaches the mode listener so that selecting the stored mode does not rebuild the
            // sub-panel or report a config change during loading.
            mode.removePropertyChangeListener("selectedChoice", modeListener);            // prevent update

            var mode = readMode(config);
            this.mode.setSelectedChoice(mode);
            holder.setComponent(newConfigPanel(mode, config));
            this.mode.addPropertyChangeListener("selectedChoice", modeListener);

            boolean hasTransforms = editContext.hasTransforms();
            // Transforms override any stored flag, so a config with bidirectional=true and
            // transforms loads as not bidirectional.
            boolean isBidirectional = !hasTransforms && JsonUtilities.readBoolean(config, BIDIRECTIONAL_CONFIG_KEY, false);
            bidirectional.setSelected(isBidirectional);
            bidirectional.setEnabled(!hasTransforms);
            if (isBidirectional) {
                bidirectCoalesce.setSelected(JsonUtilities.readBoolean(config, COALESCE_CONFIG_KEY, false));
                bidirectCoalesce.setEnabled(true);
            } else {
                disableCoalesce();
            }

            // Keeps coalesce visible and enabled only while bidirectional is checked; it is not
            // reset on its own, since disableCoalesce clears it when hidden.
            bidirectional.addChangeListener(e -> updateCoalesce());

            publishInitial.setSelected(JsonUtilities.readBoolean(config, "publishInitial", false));

            // A config without the key falls back to the spinner's 2.5 default.
            fallbackDelay.setValue(JsonUtilities.readNumber(config, FALLBACK_DELAY_CONFIG_KEY, 2.5));
        }

        private void updateCoalesce() {
            if (bidirectional.isSelected()) {
                enableCoalesce();
            } else {
                disableCoalesce();
            }
        }

        /**
         * Clears the selection as well as hiding the box, so getConfig can never write coalesce
         * while it is hidden.
         */
        private void disableCoalesce() {
            bidirectCoalesce.setSelected(false);
            bidirectCoalesce.setEnabled(false);
            bidirectCoalesce.setVisible(false);
        }

        private void enableCoalesce() {
            bidirectCoalesce.setEnabled(true);
            bidirectCoalesce.setVisible(true);
        }

        /**
         * Stored modes are lowercase names, upper-cased with Locale.ROOT: "indirect" gives
         * INDIRECT, and a missing key gives DIRECT. An unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        private static TagPathMode readMode(JsonObject config) {
            return TagPathMode.valueOf(JsonUtilities.readString(
                config,
                "mode",
                TagPathMode.DIRECT.name()
            ).toUpperCase(Locale.ROOT));
        }

        /**
         * The config passed in seeds the new panel; each panel reads "tagPath", and the indirect
         * panel also reads "references".
         */
        private TagModeConfigPanel newConfigPanel(TagPathMode mode, JsonObject config) {
            return switch (mode) {
                case DIRECT -> new DirectTagConfigPanel(editContext, config);
                case INDIRECT -> new IndirectTagConfigPanel(editContext, config);
                case EXPRESSION -> new ExpressionTagConfigPanel(editContext, config);
                default -> throw new IllegalArgumentException("Unknown mode: " + mode);
            };
        }

        /**
         * Builds a fresh object on each call; optional flags are added only when true, so a
         * default setup yields only mode, the sub-panel's keys and fallbackDelay.
         */
        @Override
        public JsonObject getConfig() {
            var config = new JsonObject();

            var mode = this.mode.getSelectedChoice();
            config.addProperty("mode", mode.name().toLowerCase());
            // The active sub-panel adds its own keys, such as tagPath and, in indirect mode,
            // references.
            holder.getComponent().apply(config);

            // Coalesce is nested under bidirectional, so it is never saved without it.
            if (bidirectional.isSelected()) {
                config.addProperty(BIDIRECTIONAL_CONFIG_KEY, true);
                if (bidirectCoalesce.isSelected()) {
                    config.addProperty(COALESCE_CONFIG_KEY, true);
                }
            }
            config.addProperty(FALLBACK_DELAY_CONFIG_KEY,
                               ((SpinnerNumberModel) fallbackDelay.getModel()).getNumber());

            if (publishInitial.isSelected()) {
                config.addProperty("publishInitial", true);
            }

            return config;
        }

        /**
         * Base for the three mode editors; each one reads its starting values from the config in
         * its constructor and writes them back in apply.
         */
        private abstract static class TagModeConfigPanel extends JPanel {

            protected final BindingEditContext editContext;

            TagModeConfigPanel(BindingEditContext editContext) {
                super(new MigLayout("ins 0"));
                this.editContext = editContext;
            }

            /**
             * Adds this mode's keys to a config that getConfig has already created.
             */
            abstract void apply(JsonObject config);
        }

        /**
         * Direct mode: a single literal tag path typed in or chosen from the tag browser.
         */
        private static class DirectTagConfigPanel extends TagModeConfigPanel {

            JTextField field;

            DirectTagConfigPanel(BindingEditContext editContext, JsonObject config) {
                super(editContext);

                var context = editContext.getDesignerContext();

                var path = JsonUtilities.readString(config, "tagPath", "");
                field = new JTextField(path);

                add(new JLabel("Tag Path"));
                add(field, "pushx, grow");

                // Subclasses the browse button so that opening it selects the field's current tag
                // in the tree, and picking a tag writes it back to the field.
                var browseTagsButton = new BrowseTagsButton(context) {

                    @Override
                    protected void onPress(MouseEvent e) {
                        super.onPress(e);

                        // An empty field clears any previous tree selection; otherwise the parsed
                        // path is searched for in the tree.
                        String tagPath = field.getText();
                        if (tagPath == null || tagPath.isEmpty()) {
                            getBrowseTree().clearSelection();
                        } else {
                            // parseSafe is used because the field may hold text that is not a
                            // valid path; a null search result clears the selection in
                            // setSelectedPath.
                            var tp = findPathFor(TagPathParser.parseSafe(tagPath));
                            setSelectedPath(tp);
                        }
                    }

                    // Walks the browse tree depth first from its root, using a visitor built for
                    // the target path.
                    TreePath findPathFor(TagPath path) {
                        return TreeVisitor.depthFirstSearch(
                            (BrowseTreeNode) getBrowseTree().getModel().getRoot(),
                            TreeVisitor.createBrowseTreeVisitor(path)
                        );
                    }

                    void setSelectedPath(TreePath path) {
                        JTree tree = getBrowseTree();
                        if (path == null) {
                            tree.clearSelection();
                        } else {
                            tree.setSelectionPath(path);
                            tree.scrollPathToVisible(path);
                        }
                    }

                    @Override
                    protected void onTagSelected(TagPath tag) {
                        // A path with a blank source is prefixed with "[]", so the stored text
                        // always carries a bracketed source section.
                        field.setText(StringUtils.isBlank(tag.getSource()) ? "[]" + tag.toStringFull()
                                   : tag.toStringFull());

                    }
                };
                add(browseTagsButton);

                // Any edit to the field reports a config change straight away.
                CatchAllListener.install(
                    field,
                    editContext::notifyConfigChanged
                );

            }

            @Override
            void apply(JsonObject config) {
                config.addProperty("tagPath", field.getText());
            }
        }

        /**
         * Indirect mode: a tag path containing {name} placeholders, plus a two-column table that
         * maps each placeholder to a property reference.
         */
        private static class IndirectTagConfigPanel extends TagModeConfigPanel {

            /**
             * Matches word-character placeholders; "[default]Line{n}/Motor{m}" yields n and m.
             */
            private static Pattern REF = Pattern.compile("\\{(\\w+)}");

            private static String braces(String s) {
                return '{' + s + '}';
            }

            private final JTextField field;
            private final JTable table;
            private final RefTableModel refs;

            IndirectTagConfigPanel(BindingEditContext editContext, JsonObject config) {
                super(editContext);

                var context = editContext.getDesignerContext();

                var path = JsonUtilities.readString(config, "tagPath", "");
                field = new JTextField(path);
                // Every edit to the path text re-derives the table's keys from the placeholders.
                Listen.toDocumentChange(field, this::onTextChanged);

                var browseTags = new BrowseTagsButton(context) {
                    @Override
                    protected void onTagSelected(TagPath tag) {
                        field.setText(StringUtils.isBlank(tag.getSource()) ? "[]" + tag.toStringFull()
                                          : tag.toStringFull());
                    }
                };

                var browseProperties = new BrowsePropertiesButton(editContext.getAdapter()) {
                    @Override
                    protected void onPropertySelected(PropertyPath path) {
                        insertReference(path);
                    }
                };

                // The model loads saved references and then trims or extends them to match the
                // placeholders in the stored path.
                refs = new RefTableModel(config);
                table = new JTable(refs);
                // Column widths and the property column's expression editor are set up later, on
                // the event thread.
                EventQueue.invokeLater(() -> {
                    var columnModel = table.getTableHeader().getColumnModel();
                    TableColumn keyColumn = columnModel.getColumn(0);
                    TableColumn refColumn = columnModel.getColumn(1);
                    keyColumn.setPreferredWidth(50);
                    refColumn.setPreferredWidth(300);
                    ExpressionField.setupTableColumn(refColumn, editContext);
                });

                var scrollPane = new JScrollPane(table);
                scrollPane.getViewport().setPreferredSize(new Dimension(400, 80));

                add(new JLabel("Tag Path"));
                add(field, "pushx, growx");
                add(browseTags, "gapright 0");
                add(browseProperties, "wrap");
                add(scrollPane, "spanx 4, pushy, grow");

                // Change notifications are queued on the event thread rather than fired inside the
                // listener.
                CatchAllListener.install(
                    field,
                    () -> EventQueue.invokeLater(editContext::notifyConfigChanged)
                );
                refs.addTableModelListener(e -> EventQueue.invokeLater(editContext::notifyConfigChanged));

                table.setCellSelectionEnabled(true);
                table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            }

            void onTextChanged(String newText) {
                refs.updateKeys(newText);
            }

            /**
             * Inserts "{name}" at the caret and maps name to the chosen property, wrapped in
             * braces and made relative to the bound component.
             */
            void insertReference(PropertyPath path) {
                var caret = field.getCaretPosition();

                var key = path.getPropertyPath().getKey().toString();

                var relativePath = path.makeRelative(editContext.getTargetProperty()
                                                         .getComponentPath());
                var property = braces(relativePath.toString());

                // Reuses the property's key as the name unless that name already points to a
                // different property; then it tries key1, key2 and so on. For example, "value"
                // taken by another property gives "value1", while "value" already mapping to the
                // same property is reused.
                final var keys = refs.refs.keyList();
                String referenceName = key;
                for (int collisionCount = 1;
                     keys.contains(referenceName) && !refs.refs.get(referenceName).equals(property);
                     referenceName = key + (collisionCount++)) {}

                try {
                    refs.addRef(referenceName, property);
                    // The reference is added before the text is inserted, so when the document
                    // change runs updateKeys, the property is already present and survives the
                    // rebuild instead of being reset to "".
                    field.getDocument().insertString(caret, braces(referenceName), null);
                    EventQueue.invokeLater(field::requestFocus);
                } catch (BadLocationException ignored) {}
            }

            /**
             * References are saved as a JSON object in table order.
             */
            @Override
            void apply(JsonObject config) {
                config.addProperty("tagPath", field.getText());
                config.add("references", refs.asRefObject());
            }

            /**
             * Rows follow the map's insertion order, so row i is the i-th key; column 0 shows the
             * key and column 1 its property.
             */
            private class RefTableModel extends AbstractTableModel {

                ListOrderedMap<String, String> refs = new ListOrderedMap<>();

                /**
                 * Each saved reference value is read as a string.
                 */
                RefTableModel(JsonObject config) {
                    JsonUtilities.readObject(config, "references").ifPresent(obj -> {
                        obj.entrySet().forEach(e -> refs.put(e.getKey(), e.getValue().getAsString()));
                    });
                    updateKeys(JsonUtilities.readString(config, "tagPath", ""));
                }

                JsonObject asRefObject() {
                    var r = new JsonObject();
                    refs.forEach(r::addProperty);
                    return r;
                }

                /**
                 * Collects distinct placeholders in order of first appearance, then rebuilds the
                 * map only if that list differs from the current keys. Kept keys retain their
                 * properties, new keys get "", and keys no longer in the text are dropped. For
                 * example, keys [a, b] with text "{b}{c}" give b kept and c="".
                 */
                void updateKeys(String tagPath) {
                    var m = REF.matcher(tagPath);
                    var keys = new ArrayList<String>();
                    while (m.find()) {
                        String key = m.group(1);
                        if (!keys.contains(key)) {
                            keys.add(key);
                        }
                    }

                    var existingKeys = refs.keyList();
                    // Equal key lists leave the table untouched, so ordinary typing that does not
                    // change placeholders fires no table event.
                    if (!existingKeys.equals(keys)) {
                        Map<String, String> existing = new HashMap<>(refs);
                        refs.clear();
                        keys.forEach(key -> refs.put(key, existing.getOrDefault(key, "")));
                        fireTableDataChanged();
                    }
                }

                /**
                 * Appends a row and notifies the table; the row index is the map size taken before
                 * the put.
                 */
                void addRef(String ref, String prop) {
                    int row = refs.size();
                    refs.put(ref, prop);
                    fireTableRowsInserted(row, row);
                }

                @Override
                public int getRowCount() {
                    return refs.size();
                }

                @Override
                public int getColumnCount() {
                    return 2;
                }

                @Override
                public String getColumnName(int column) {
                    return column == 0 ? "Reference" : "Property";
                }

                @Override
                public Class<?> getColumnClass(int column) {
                    return String.class;
                }

                /**
                 * Only the property column can be edited; keys come from the path text.
                 */
                @Override
                public boolean isCellEditable(int row, int column) {
                    return column == 1;
                }

                /**
                 * Replaces the property at this row's position; the key stays unchanged.
                 */
                @Override
                public void setValueAt(Object value, int row, int column) {
                    refs.setValue(row, value.toString());
                    fireTableCellUpdated(row, column);
                }

                @Override
                public Object getValueAt(int row, int column) {
                    return column == 0 ? refs.get(row) : refs.getValue(row);
                }

            }
        }

        /**
         * Expression mode: an expression editor whose result is saved under "tagPath".
         */
        private static class ExpressionTagConfigPanel extends TagModeConfigPanel {

            ExpressionEditor editor;

            ExpressionTagConfigPanel(BindingEditContext editContext, JsonObject config) {
                super(editContext);

                // The stored path is the previous mode's text, whether a path or an expression.
                var expression = JsonUtilities.readString(config, "tagPath", "");

                // A direct tag path becomes a quoted string literal in the expression.
                if (readMode(config) == TagPathMode.DIRECT && StringUtils.isNotBlank(expression)) {
                    expression = String.format("\"%s\"", expression);
                }

                this.editor = new BindingExpressionEditor(editContext);
                editor.setExpression(expression);

                add(editor, "push, grow");

                // Edits in the code editor are reported as config changes on the event thread.
                Listen.toDocumentChange(
                    editor.getCodeEditor().getDocument(), s -> EventQueue.invokeLater(editContext::notifyConfigChanged));
            }

            /**
             * Saves the expression text as it appears in the editor, under the same key used by
             * the other modes.
             */
            @Override
            void apply(JsonObject config) {
                config.addProperty("tagPath", editor.getExpression());
            }
        }
    }

}
