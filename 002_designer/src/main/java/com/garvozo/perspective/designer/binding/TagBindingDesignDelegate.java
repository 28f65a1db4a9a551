/*
 * Provides the designer editor for the "tag" binding type. The delegate builds a ConfigPanel,
 * which holds a mode choice, a holder for one per-mode sub-panel, and binding options
 * (bidirectional, publish initial, fallback delay). initialize copies the binding's JSON config
 * into these widgets, and getConfig builds a fresh JSON object back from them, letting the current
 * sub-panel add its own keys. Changing the mode rebuilds the sub-panel from the current config and
 * notifies the edit context. initialize must run before getConfig, because getConfig reads the
 * holder's component.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.tree.TreeVisitor;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.model.DesignerContext;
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
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.BadLocationException;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class TagBindingDesignDelegate extends BindingDesignDelegate {

    /**
     * Passes the binding type id "tag" and the bundle keys for its display name and description;
     * package-private, so only code in this package can create the delegate.
     */
    TagBindingDesignDelegate() {
        super(
            "tag",
            "perspective.Binding.Tag.Name",
            "perspective.Binding.Tag.Desc"
        );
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
     * Edits one tag binding: the mode radio choice selects which TagModeConfigPanel sits in the
     * holder, while the option widgets are built here but laid out only by createOptionsPanel.
     */
    private static class ConfigPanel extends BindingConfigPanel {

        private final JRadioButtonChoice<TagPathMode> mode;
        private final HolderPanel<TagModeConfigPanel> holder;

        private final JCheckBox bidirectional;

        private final JSpinner fallbackDelay;

        private final JCheckBox publishInitial;

        private static final String BIDIRECTIONAL_CONFIG_KEY = "bidirectional";
        private static final String FALLBACK_DELAY_CONFIG_KEY = "fallbackDelay";

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0"), editContext);

            setOpaque(false);

            mode = JRadioButtonChoice.forEnum(TagPathMode.class, 0);
            holder = new HolderPanel<>();

            add(mode, "wrap");
            add(holder, "push, grow");

            // Initial value 2.5, range 0 to 90, step 0.5, so one increment from the default gives
            // 3.0.
            fallbackDelay = new JSpinner(new SpinnerNumberModel(2.5, 0.0, 90.0, 0.5));
            fallbackDelay.setToolTipText(BundleUtil.i18n("perspective.Binding.FallbackDelay.Tooltip"));

            bidirectional = new JCheckBox(BundleUtil.i18n("perspective.Binding.Bidirectional"));
            bidirectional.setToolTipText(BundleUtil.i18n("perspective.Binding.Bidirectional.Tooltip"));

            publishInitial = new JCheckBox(BundleUtil.i18n("perspective.Binding.PublishInitial"));
            publishInitial.setToolTipText(BundleUtil.i18n("perspective.Binding.PublishInitial.Tooltip"));
        }

        @Override
        public JPanel createOptionsPanel(JCheckBox enableBinding, JCheckBox overlayOptOut) {
            JPanel options = new JPanel(new MigLayout("ins 0, gapx 8px"));

            options.add(enableBinding);
            options.add(overlayOptOut);
            options.add(bidirectional);
            options.add(publishInitial, "wrap r");
            // The label spans four columns and is split so the spinner added next shares its cell
            // on the second row.
            options.add(new JLabel(BundleUtil.i18n("perspective.Binding.FallbackDelay")), "spanx 4, split");
            options.add(fallbackDelay);

            return options;
        }

        @Override
        public void transformsChanged() {
            // Transforms and bidirectional writes exclude each other: with transforms present, the
            // box is cleared and disabled; once they are removed it is re-enabled but left
            // unticked.
            if (editContext.hasTransforms()) {
                bidirectional.setSelected(false);
                bidirectional.setEnabled(false);
            } else {
                bidirectional.setEnabled(true);
            }
        }

        /**
         * On a mode switch the new panel is built from getConfig(), which still holds the old
         * panel's tagPath; its mode is set back to the previous mode. That is how
         * ExpressionTagConfigPanel can quote a direct path it receives.
         */
        private final PropertyChangeListener modeListener = new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent event) {
                TagPathMode newMode = (TagPathMode) event.getNewValue();
                JsonObject config = getConfig();
                TagPathMode oldMode = (TagPathMode) event.getOldValue();
                if (oldMode != null) {
                    config.addProperty("mode", oldMode.name().toLowerCase());
                }
                holder.setComponent(newConfigPanel(newMode, config));
                editContext.notifyConfigChanged();
            }
        };

        /**
         * Fills every widget from a stored config; it can run more than once, because the listener
         * is removed before the mode is set and re-added afterwards.
         */
        @Override
        public void initialize(JsonObject config) {
            // Without this, setSelectedChoice would fire modeListener, which calls getConfig and
            // rebuilds the sub-panel before the holder has been filled from this config.
            mode.removePropertyChangeListener("selectedChoice", modeListener);

            TagPathMode mode = readMode(config);
            this.mode.setSelectedChoice(mode);

            holder.setComponent(newConfigPanel(mode, config));

            this.mode.addPropertyChangeListener("selectedChoice", modeListener);

            boolean hasTransforms = editContext.hasTransforms();

            // A stored bidirectional=true is ignored when transforms exist, which keeps the rule
            // that transformsChanged enforces.
            bidirectional.setSelected(
                !hasTransforms &&
                JsonUtilities.readBoolean(config, BIDIRECTIONAL_CONFIG_KEY, false)
            );

            bidirectional.setEnabled(!hasTransforms);

            publishInitial.setSelected(
                JsonUtilities.readBoolean(config, "publishInitial", false)
            );

            // The default 2.5 matches the spinner's initial value, so a config without
            // fallbackDelay shows the same number a new binding would.
            fallbackDelay.setValue(
                JsonUtilities.readNumber(config, FALLBACK_DELAY_CONFIG_KEY, 2.5)
            );
        }

        /**
         * Mode is stored in lower case (for example "indirect") and upper-cased with Locale.ROOT
         * to match the enum name; a missing key means DIRECT, and an unknown name makes
         * Enum.valueOf throw IllegalArgumentException.
         */
        private static TagPathMode readMode(JsonObject config) {
            return TagPathMode.valueOf(
                JsonUtilities.readString(config, "mode", TagPathMode.DIRECT.name()).toUpperCase(Locale.ROOT)
            );
        }

        /**
         * Each sub-panel reads its own keys from the config at construction; the default branch is
         * only reached for an enum constant not listed here.
         */
        private TagModeConfigPanel newConfigPanel(TagPathMode mode, JsonObject config) {
            switch (mode) {
                case DIRECT:
                    return new DirectTagConfigPanel(editContext, config);
                case INDIRECT:
                    return new IndirectTagConfigPanel(editContext, config);
                case EXPRESSION:
                    return new ExpressionTagConfigPanel(editContext, config);
                default:
                    throw new IllegalArgumentException("Unknown mode: " + mode);
            }
        }

        /**
         * Builds a new object on every call. The flags are written only when ticked, so false is
         * stored as absence, which initialize reads back as false. fallbackDelay is always
         * written. For example, direct mode with no options gives
         * {"mode":"direct","tagPath":…,"fallbackDelay":2.5}.
         */
        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();

            TagPathMode mode = this.mode.getSelectedChoice();

            config.addProperty("mode", mode.name().toLowerCase());

            // The sub-panel writes into the same object, adding tagPath and, for indirect mode,
            // references.
            holder.getComponent().apply(config);

            if (bidirectional.isSelected()) {
                config.addProperty(BIDIRECTIONAL_CONFIG_KEY, true);
            }

            config.addProperty(FALLBACK_DELAY_CONFIG_KEY, ((SpinnerNumberModel) fallbackDelay.getModel()).getNumber());

            if (publishInitial.isSelected()) {
                config.addProperty("publishInitial", true);
            }

            return config;
        }

        /**
         * Base for the per-mode editors. Each one reads from the config in its constructor and
         * writes its current state into a caller-owned object in apply.
         */
        private static abstract class TagModeConfigPanel extends JPanel {
            protected final BindingEditContext editContext;

            TagModeConfigPanel(BindingEditContext editContext) {
                super(new MigLayout("ins 0"));

                this.editContext = editContext;
            }

            abstract void apply(JsonObject config);
        }

        /**
         * Direct mode: the tag path is typed or browsed as literal text and stored unchanged under
         * tagPath.
         */
        private static class DirectTagConfigPanel extends TagModeConfigPanel {
            JTextField field;

            DirectTagConfigPanel(BindingEditContext editContext, JsonObject config) {
                super(editContext);

                DesignerContext context = editContext.getDesignerContext();

                String path = JsonUtilities.readString(config, "tagPath", "");

                field = new JTextField(path);

                add(new JLabel("Tag Path"));
                add(field, "pushx, grow");

                // Extends the browse button so that opening it pre-selects the tree node matching
                // the path already in the field.
                BrowseTagsButton browseTagsButton = new BrowseTagsButton(context) {
                    @Override
                    protected void onPress(MouseEvent e) {
                        super.onPress(e);

                        String tagPath = field.getText();
                        if (tagPath == null || tagPath.isEmpty()) {
                            getBrowseTree().clearSelection();
                        } else {
                            // The text is parsed and the browse tree is searched depth-first from
                            // its root; setSelectedPath clears the selection when the result is
                            // null.
                            TreePath tp = findPathFor(TagPathParser.parseSafe(tagPath));

                            setSelectedPath(tp);
                        }
                    }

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
                        // When the chosen tag has a blank source, "[]" is prefixed to its full
                        // string, so a full string of "Folder/Tag" becomes "[]Folder/Tag".
                        field.setText(StringUtils.isBlank(tag.getSource()) ? "[]" + tag.toStringFull() : tag.toStringFull());
                    }
                };

                add(browseTagsButton);

                // Every edit to the field tells the edit context the config changed, so getConfig
                // is read again.
                CatchAllListener.install(field, editContext::notifyConfigChanged);
            }

            @Override
            void apply(JsonObject config) {
                config.addProperty("tagPath", field.getText());
            }
        }

        /**
         * Indirect mode: the tag path may contain {key} placeholders, and a two-column table pairs
         * each key with a property reference. The table's rows follow the keys found in the text
         * as it is edited.
         */
        private static class IndirectTagConfigPanel extends TagModeConfigPanel {

            /**
             * Matches a brace pair around one or more word characters. In "Motors/{m}/Amps" it
             * captures "m"; "{a.b}" is not matched because '.' is not a word character.
             */
            private static Pattern REF = Pattern.compile("\\{(\\w+)}");

            private static String braces(String s) {
                return "{" + s + "}";
            }

            private final JTextField field;
            private final JTable table;
            private final RefTableModel refs;

            IndirectTagConfigPanel(BindingEditContext editContext, JsonObject config) {
                super(editContext);

                DesignerContext context = editContext.getDesignerContext();

                String path = JsonUtilities.readString(config, "tagPath", "");

                field = new JTextField(path);

                // Runs on each document change, so the reference table follows the text keystroke
                // by keystroke.
                Listen.toDocumentChange(field, this::onTextChanged);

                BrowseTagsButton browseTags = new BrowseTagsButton(context) {
                    @Override
                    protected void onTagSelected(TagPath tag) {
                        field.setText(StringUtils.isBlank(tag.getSource()) ? "[]" + tag.toStringFull() : tag.toStringFull());
                    }
                };

                BrowsePropertiesButton browseProperties = new BrowsePropertiesButton(editContext.getAdapter()) {
                    @Override
                    protected void onPropertySelected(PropertyPath path) {
                        insertReference(path);
                    }
                };

                refs = new RefTableModel(config);

                table = new JTable(refs);

                // column setup is deferred to the event queue
                EventQueue.invokeLater(() -> {
                    TableColumnModel columnModel = table.getTableHeader().getColumnModel();
                    TableColumn keyColumn = columnModel.getColumn(0);
                    TableColumn refColumn = columnModel.getColumn(1);

                    // The key column gets 50 pixels and the property column 300, and the property
                    // column is given an expression editor for its cells.
                    keyColumn.setPreferredWidth(50);
                    refColumn.setPreferredWidth(300);

                    ExpressionField.setupTableColumn(refColumn, editContext);
                });

                JScrollPane scrollPane = new JScrollPane(table);
                scrollPane.getViewport().setPreferredSize(new Dimension(400, 80));

                add(new JLabel("Tag Path"));
                add(field, "pushx, growx");
                add(browseTags, "gapright 0");
                add(browseProperties, "wrap");
                add(scrollPane, "spanx 4, pushy, grow");

                // Both field and table changes notify through invokeLater, so the notification
                // runs after the current event has finished being handled.
                CatchAllListener.install(field, () -> EventQueue.invokeLater(editContext::notifyConfigChanged));

                refs.addTableModelListener(e -> EventQueue.invokeLater(editContext::notifyConfigChanged));
            }

            /**
             * Collects keys in order of first appearance and drops repeats, so "{a}/{b}/{a}" gives
             * [a, b] before the table is synced.
             */
            void onTextChanged(String newText) {
                Matcher matcher = REF.matcher(newText);

                Set<String> keys = new LinkedHashSet<>();

                while (matcher.find()) {
                    keys.add(matcher.group(1));
                }

                refs.updateKeys(keys);
            }

            /**
             * Uses the picked property's key as the placeholder name, and stores in braces the
             * property path made relative to the bound component.
             */
            void insertReference(PropertyPath path) {
                int caret = field.getCaretPosition();

                String key = path.getPropertyPath().getKey().toString();
                PropertyPath relativePath = path.makeRelative(editContext.getTargetProperty().getComponentPath());

                try {
                    // The row is added before the text is inserted. The insertion triggers
                    // onTextChanged, which then finds the key already present and keeps its value.
                    // In the reverse order, updateKeys would first add the key with an empty
                    // value, and addRef would then add a second row.
                    refs.addRef(key, braces(relativePath.toString()));
                    field.getDocument().insertString(caret, braces(key), null);
                } catch (BadLocationException ignored) {
                }
            }

            @Override
            void apply(JsonObject config) {
                IgnitionSwingUtilities.stopEditing(table);

                config.addProperty("tagPath", field.getText());
                config.add("references", refs.asRefObject());
            }

            /**
             * Rows are ordered (key, property) pairs; only the property column can be edited, and
             * keys come from the tag path text.
             */
            private class RefTableModel extends AbstractTableModel {

                List<Pair<String, String>> refs = new ArrayList<>();

                RefTableModel(JsonObject config) {
                    // Loads rows from the "references" object in its entry order, reading each
                    // value as a string.
                    JsonUtilities.readObject(config, "references").ifPresent(obj -> obj.entrySet().forEach(e -> {
                        refs.add(Pair.of(e.getKey(), e.getValue().getAsString()));
                    }));
                }

                JsonObject asRefObject() {
                    JsonObject r = new JsonObject();

                    refs.forEach(ref -> {
                        r.addProperty(ref.getLeft(), ref.getRight());
                    });

                    return r;
                }

                /**
                 * Set equality ignores order, so reordering placeholders alone changes nothing.
                 * Otherwise rows are rebuilt in the new key order: surviving keys keep their
                 * values, new keys get "", and removed keys are dropped. For example, rows
                 * (a,"{x}"), (b,"{y}") with text "{b}/{c}" become (b,"{y}"), (c,"").
                 */
                void updateKeys(Collection<String> keys) {
                    Set<String> existingKeys = refs.stream()
                        .map(Pair::getLeft)
                        .collect(Collectors.toSet());

                    if (!existingKeys.equals(keys)) {

                        Map<String, Pair<String, String>> existing = new HashMap<>();

                        for (Pair<String, String> p : refs) {
                            existing.put(p.getLeft(), p);
                        }

                        refs.clear();

                        keys.forEach(key -> {
                            if (existing.containsKey(key)) {
                                refs.add(existing.get(key));
                            } else {
                                refs.add(Pair.of(key, ""));
                            }
                        });

                        fireTableDataChanged();
                    }
                }

                /**
                 * Appends at the current size and reports exactly that one inserted row.
                 */
                void addRef(String ref, String prop) {
                    int row = refs.size();
                    refs.add(Pair.of(ref, prop));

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

                @Override
                public boolean isCellEditable(int row, int column) {
                    return column == 1;
                }

                /**
                 * Only column 1 is editable, so the key stays the same and just the property
                 * string is replaced.
                 */
                @Override
                public void setValueAt(Object value, int row, int column) {
                    String key = refs.get(row).getLeft();
                    refs.set(row, Pair.of(key, value.toString()));
                    fireTableCellUpdated(row, column);
                }

                @Override
                public Object getValueAt(int row, int column) {
                    Pair<String, String> pair = refs.get(row);

                    return column == 0 ? pair.getLeft() : pair.getRight();
                }
            }
        }

        /**
         * Expression mode: tagPath holds an expression that is edited in an expression editor.
         */
        private static class ExpressionTagConfigPanel extends TagModeConfigPanel {

            ExpressionEditor editor;

            ExpressionTagConfigPanel(BindingEditContext editContext, JsonObject config) {
                super(editContext);

                String expression = JsonUtilities.readString(config, "tagPath", "");
                // modeListener sets the config's mode back to the previous mode, so a direct path
                // is detected here and quoted into a string literal: Tag/Path becomes "Tag/Path".
                // Indirect paths and blank text pass through unquoted.
                if (readMode(config) == TagPathMode.DIRECT && StringUtils.isNotBlank(expression)) {
                    expression = String.format("\"%s\"", expression);
                }

                editor = new BindingExpressionEditor(editContext);
                editor.setExpression(expression);

                add(editor, "push, grow");

                // Edits in the code editor notify the context later on the event queue, in the
                // same way as the indirect panel.
                Listen.toDocumentChange(
                    editor.getCodeEditor().getDocument(),
                    s -> EventQueue.invokeLater(editContext::notifyConfigChanged)
                );
            }

            @Override
            void apply(JsonObject config) {
                config.addProperty("tagPath", editor.getExpression());
            }
        }
    }
}
