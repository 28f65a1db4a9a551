/*
 * Edits symbol state properties through a tree of states, each with its theme configs as children.
 * Selecting a node swaps an editor panel into the content area and turns the add, duplicate and
 * delete actions on or off. initPropsInternal merges the stored config over a generated base of
 * default states and themes, builds the tree from the result, and registers change listeners that
 * refresh node labels and mark the panel changed. commit writes only what differs from that base,
 * then clears the new and dirty flags on every node and restores the selection. initPropsInternal
 * must run before any action or tree event, because it sets config and model.
 */
package com.garvozo.perspective.designer.project.properties;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.perspective.common.config.symbols.SymbolPropConfig;
import com.garvozo.perspective.common.config.symbols.SymbolStateConfig;
import com.garvozo.perspective.common.config.symbols.SymbolStates;
import com.garvozo.perspective.common.config.symbols.SymbolThemeConfig;
import com.garvozo.perspective.common.config.symbols.Symbols;
import com.garvozo.perspective.common.config.symbols.util.SymbolPaletteUtil;
import com.garvozo.perspective.designer.project.properties.symbols.StateConfigPanel;
import com.garvozo.perspective.designer.project.properties.symbols.SymbolStateNode;
import com.garvozo.perspective.designer.project.properties.symbols.SymbolThemeNode;
import com.garvozo.perspective.designer.project.properties.symbols.SymbolTreeNode;
import com.garvozo.perspective.designer.project.properties.symbols.ThemeConfigPanel;

import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.plaf.synth.SynthTreeUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class PerspectiveSymbolStatePropsPanel extends AbstractPerspectivePropsPanel<SymbolPropConfig> {

    /**
     * Caps how many numbered suffixes generateNewName tries; once they are used up, the returned
     * name still collides and add and duplicate do nothing.
     */
    private static final int MAX_SUFFIX = 1000;
    /**
     * Working copy built by mergeProps in initPropsInternal; every edit, rename, add and delete
     * changes this object, and commit derives its result from it.
     */
    transient SymbolPropConfig config;
    JTree symbolStates;
    DefaultTreeModel model;
    DefaultMutableTreeNode symbolStatesRoot;
    JPanel contentPanel;
    JPanel placeHolder;
    StateConfigPanel stateConfigPanel;
    ThemeConfigPanel themeConfigPanel;
    /**
     * Holds the lead selection across the reload in commit.
     */
    TreePath lastSavedPath;

    /**
     * The add, duplicate and delete field initializers run after super() and before this body, so
     * initPanel can already use those actions.
     */
    public PerspectiveSymbolStatePropsPanel() {
        super(SymbolPropConfig.class, new MigLayout("ins 0, fill"));
        initPanel();
    }

    private void initPanel() {
        symbolStates = new JTree();
        symbolStates.setUI(new SymbolTreeUI());

        // A state node shows its editor and allows add and duplicate; a theme node shows its
        // editor and disables all three actions; anything else, including an empty selection,
        // shows the placeholder.
        symbolStates.addTreeSelectionListener(e -> {
            Object obj = symbolStates.getLastSelectedPathComponent();
            if (obj instanceof SymbolStateNode) {
                SymbolStateConfig stateConfig = ((SymbolStateNode) obj).getConfig();
                stateConfigPanel.setConfig(stateConfig);
                swapContent(stateConfigPanel);
                add.setEnabled(true);
                duplicate.setEnabled(true);
                // Default states can't be deleted; even if one were removed from config,
                // mergeProps would rebuild it from the base on the next load.
                delete.setEnabled(!SymbolPropConfig.DEFAULT_STATES.contains(stateConfig.getName()));
            } else if (obj instanceof SymbolThemeNode) {
                themeConfigPanel.setNode(((SymbolThemeNode) obj));
                swapContent(themeConfigPanel);
                add.setEnabled(false);
                duplicate.setEnabled(false);
                delete.setEnabled(false);
            } else {
                swapContent(placeHolder);
                add.setEnabled(true);
                duplicate.setEnabled(false);
                delete.setEnabled(false);
            }
        });

        // Single selection lets getLastSelectedPathComponent name the one node that the rename
        // listener, duplicate and delete act on.
        symbolStates.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        placeHolder = createPlaceHolder();
        stateConfigPanel = createStateConfigPanel();
        themeConfigPanel = new ThemeConfigPanel();

        SymbolTreeRenderer renderer = new SymbolTreeRenderer();
        // Clearing all three icons leaves nodes rendered as text only.
        renderer.setLeafIcon(null);
        renderer.setOpenIcon(null);
        renderer.setClosedIcon(null);
        symbolStates.setCellRenderer(renderer);

        JScrollPane scrollPane = new JScrollPane();
        scrollPane.setViewportView(symbolStates);
        scrollPane.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        JPanel statePanel = new JPanel(new MigLayout("ins 0"));
        statePanel.add(new HeaderLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.StatePanel.Header")), "wrap");
        statePanel.add(scrollPane, "pushy, growy, w 150");

        statePanel.add(initToolBar(), "pushy, growy, gapright 16px");

        add(statePanel, "pushy, growy");

        contentPanel = new JPanel(new MigLayout("ins 0"));
        contentPanel.add(placeHolder, "grow, push");
        add(contentPanel, "push, grow");
    }

    /**
     * Only one editor is shown at a time; revalidate and repaint are needed because Swing doesn't
     * lay out or redraw a container after removeAll and add.
     */
    private void swapContent(JComponent component) {
        contentPanel.removeAll();
        contentPanel.add(component, "grow, push");
        contentPanel.revalidate();
        contentPanel.repaint();
    }

    private JPanel createPlaceHolder() {
        // The ax and ay values of 50% center the title and caption in the free space.
        JPanel panel = new JPanel(new MigLayout("ins 0, ax 50%, ay 50%", "[fill]"));
        final JLabel title = new JLabel(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.PlaceHolder.Title"), SwingConstants.CENTER);
        title.setFont(title.getFont().deriveFont(16f));
        title.setForeground(IgnitionLookAndFeel.Colors.Base800);
        panel.add(title, "wrap 16");
        String color = "#" + TypeUtilities.colorToHex(IgnitionLookAndFeel.Colors.Base800);
        // The fixed paragraph width makes the caption wrap inside the label, and the color is
        // given as a hex string because the HTML is styled separately from the Swing foreground.
        String html = "<html><p style=\"width: 227px; text-align: center; color: " +
            color + "\">" +
            BundleUtil.i18n("perspective.ProjectProps.SymbolStates.PlaceHolder.Caption") +
            "</p></html>";
        panel.add(new JLabel(html));

        return panel;
    }

    private StateConfigPanel createStateConfigPanel() {
        StateConfigPanel panel = new StateConfigPanel();
        // A rename only takes effect when the new name isn't already a key: the config is moved
        // from the old key to the new one. Otherwise the map is left alone and the panel shows the
        // duplicate status, e.g. renaming a state to "new-state" while "new-state" exists.
        panel.addPropertyChangeListener("stateName", evt -> {
            String newName = (String) evt.getNewValue();
            String oldName = (String) evt.getOldValue();
            SymbolStateConfig find = config.getSymbolStates().get(newName);
            if (find == null) {
                SymbolStateConfig stateConfig = config.getSymbolStates().remove(oldName);
                stateConfig.setName(newName);
                config.getSymbolStates().put(newName, stateConfig);
                panel.setStatus(StateConfigPanel.StateNameStatus.VALID);
                // The cast holds because this panel is shown only while a state node is selected;
                // reloading that node redraws its label with the new name.
                model.reload((SymbolStateNode) symbolStates.getLastSelectedPathComponent());
                setChanged(true);
            } else {
                panel.setStatus(StateConfigPanel.StateNameStatus.INVALID_DUPLICATE);
            }
        });
        return panel;
    }

    private VerticalToolbar initToolBar() {
        // Nothing is selected when the panel is built, so only add starts enabled.
        duplicate.setEnabled(false);
        delete.setEnabled(false);

        // Delete gets its own IconButton with an explicit tooltip because its action has an empty
        // name key; "sg a" puts it in the same size group as the other buttons.
        VerticalToolbar toolbar = VerticalToolbar.fromActions(add, duplicate);
        IconButton deleteButton = new IconButton(delete);
        deleteButton.setToolTipText(BundleUtil.i18n("perspective.ProjectProps.SymbolStates.Delete"));
        toolbar.add(deleteButton, "sg a");

        return toolbar;
    }

    @Override
    protected SymbolPropConfig createDefaultConfigObject() {
        // Returns an empty config; the default states and themes are added later by mergeProps.
        return new SymbolPropConfig();
    }

    /**
     * Builds the reference config: one state for each DEFAULT_STATES entry, each filled by
     * createStateConfig. commit diffs against it and mergeProps fills gaps from it.
     */
    private SymbolPropConfig createBasePropConfig() {
        SymbolPropConfig defaultConfig = new SymbolPropConfig();
        for (String _default : SymbolPropConfig.DEFAULT_STATES) {
            defaultConfig.addSymbolState(_default, createStateConfig(_default));
        }
        return defaultConfig;
    }

    /**
     * Themes are keyed by each DEFAULT_THEMES entry in a LinkedHashMap, so they keep that order; a
     * repeated key keeps the first palette. The applied symbols are first collected into a plain
     * set, so their order follows that set, not getApplicableSymbols.
     */
    private SymbolStateConfig createStateConfig(String state) {
        SymbolStates symbolState = SymbolStates.ofName(state);
        return new SymbolStateConfig(
            state,
            SymbolThemeConfig.DEFAULT_THEMES.stream()
                .collect(Collectors.toMap(
                    Function.identity(),
                    theme -> SymbolPaletteUtil.createBaseTheme(state, theme),
                    (a, b) -> a,
                    LinkedHashMap::new)),
            new LinkedHashSet<>(symbolState.getApplicableSymbols().stream()
                .map(Symbols::getName).collect(Collectors.toSet()))
        );
    }

    /**
     * Rebuilds the config on top of a fresh base so every default state and default theme is
     * present even if the stored config omits it. For a default state, each stored theme is merged
     * over its base theme; a theme key absent from the base is taken as stored. Non-default
     * states are taken as stored.
     */
    private SymbolPropConfig mergeProps(SymbolPropConfig src) {
        // dest starts with every default state and theme, so any the stored config lacks stay at
        // their base values.
        SymbolPropConfig dest = createBasePropConfig();
        src.getSymbolStates().forEach((state, stateConfig) -> {
            if (dest.getSymbolStates().containsKey(state)) {
                SymbolStateConfig destConfig = dest.getSymbolStates().get(state);
                stateConfig.getThemes().forEach((key, srcTheme) -> {
                    SymbolThemeConfig destTheme = destConfig.getThemes().get(key);
                    // Stored values win over the base through SymbolThemeConfig.merge; a theme
                    // with no base entry is kept as stored.
                    destConfig.getThemes().put(key, destTheme == null ? srcTheme : SymbolThemeConfig.merge(destTheme, srcTheme));
                });
                // Applied symbols are taken from the stored state as they are, not merged.
                destConfig.setAppliedSymbols(stateConfig.getAppliedSymbols());
            } else {
                dest.addSymbolState(state, stateConfig);
            }
        });
        return dest;
    }

    @Override
    protected void initPropsInternal(SymbolPropConfig config) {

        // check if there are any missing themes/states and fill in empty configs
        this.config = mergeProps(config);
        // The root is rebuilt on each init, so nodes from an earlier load are dropped.
        symbolStatesRoot = new DefaultMutableTreeNode();
        this.config.getSymbolStates().forEach((stateName, stateConfig) -> {
            SymbolStateNode stateNode = new SymbolStateNode(stateConfig);

            // A state edit redraws that state's label and marks the panel changed; model is read
            // when the event fires, so the model set below is the one used.
            stateConfig.addChangeListener(e -> {
                model.nodeChanged(stateNode);
                setChanged(true);
            });

            boolean isDefault = SymbolPropConfig.DEFAULT_STATES.contains(stateName);
            Map<String, SymbolThemeConfig> themes = stateConfig.getThemes();
            themes.forEach((themeName, themeConfig) -> {
                // Only a default theme of a default state gets a generated base palette as its
                // second argument; every other theme gets null.
                SymbolThemeNode node = new SymbolThemeNode(
                    themeConfig,
                    isDefault && SymbolThemeConfig.DEFAULT_THEMES.contains(themeName)
                        ? SymbolPaletteUtil.createBaseTheme(stateName, themeName) : null
                );

                // The parent state is refreshed as well, so its label is redrawn along with the
                // theme's.
                themeConfig.addChangeListener(e -> {
                    model.nodeChanged(node);
                    model.nodeChanged(node.getParent());
                    setChanged(true);
                });

                stateNode.add(node);
            });
            symbolStatesRoot.add(stateNode);
        });
        // The model is created after all listeners are registered; none of them fire while
        // building, since none of them touch model until an edit happens.
        model = new DefaultTreeModel(symbolStatesRoot);
        symbolStates.setModel(model);
        symbolStates.setRootVisible(false);

        // Resets the editor and actions to the no-selection state, matching the fresh, unselected
        // tree.
        swapContent(placeHolder);
        add.setEnabled(true);
        duplicate.setEnabled(false);
        delete.setEnabled(false);
    }

    @Override
    public String getCategory() {
        return "perspective.symbols";
    }

    @Override
    public String getTitleKey() {
        return "perspective.ProjectProps.SymbolStates.Title";
    }

    /**
     * Colors equal to the base become null, so only overrides remain, e.g. same primary and
     * different stroke gives null primary and the stroke color. The animation and flashing flags
     * are always copied.
     */
    private SymbolThemeConfig getDiff(SymbolThemeConfig base, SymbolThemeConfig src) {
        return new SymbolThemeConfig(
            src.getName(),
            !Objects.equals(src.getPrimaryColor(), base.getPrimaryColor()) ? src.getPrimaryColor() : null,
            !Objects.equals(src.getSecondaryColor(), base.getSecondaryColor()) ? src.getSecondaryColor() : null,
            !Objects.equals(src.getTertiaryColor(), base.getTertiaryColor()) ? src.getTertiaryColor() : null,
            !Objects.equals(src.getStrokeColor(), base.getStrokeColor()) ? src.getStrokeColor() : null,
            src.isEnableAnimation(),
            src.isEnableFlashing()
        );
    }

    @Override
    public Object commit() {
        // toCommit holds only deviations from the generated base, so an unchanged default state is
        // not written at all.
        SymbolPropConfig toCommit = new SymbolPropConfig();
        SymbolPropConfig base = createBasePropConfig();
        config.getSymbolStates().forEach((state, stateConfig) -> {
            // For a default state, themes equal to their base are left out and the rest are
            // reduced by getDiff. The state is written only if its applied symbols differ or at
            // least one theme survived, e.g. untouched themes with changed symbols give a state
            // with an empty theme map.
            if (base.getSymbolStates().containsKey(state)) {
                SymbolStateConfig baseConfig = base.getSymbolStates().get(state);
                Map<String, SymbolThemeConfig> newThemes = new LinkedHashMap<>();
                stateConfig.getThemes().forEach((theme, themeConfig) -> {
                    SymbolThemeConfig baseTheme = baseConfig.getThemes().get(theme);
                    // A theme equal to its base is dropped entirely so the saved resource holds
                    // overrides only; a theme with no base is written whole.
                    if (!Objects.equals(themeConfig, baseTheme)) {
                        newThemes.put(theme, baseTheme == null ? themeConfig : getDiff(baseTheme, themeConfig));
                    }
                });

                if (!stateConfig.getAppliedSymbols().equals(baseConfig.getAppliedSymbols()) ||
                    !newThemes.isEmpty()) {
                    SymbolStateConfig newStateConfig = new SymbolStateConfig(
                        state,
                        newThemes,
                        new LinkedHashSet<>(stateConfig.getAppliedSymbols())
                    );
                    toCommit.addSymbolState(
                        state,
                        newStateConfig
                    );
                }
            } else {
                // States that are not defaults have no base to diff against and are written in
                // full.
                toCommit.addSymbolState(state, stateConfig);
            }
        });

        // model.reload rebuilds the tree structure, which can drop the selection, so it is saved
        // here and set again afterwards.
        lastSavedPath = symbolStates.getLeadSelectionPath();
        Collections.list(symbolStatesRoot.children()).forEach(node -> {
            SymbolStateNode stateNode = (SymbolStateNode) node;
            // Committing each state and theme node and clearing its new flag makes the renderer
            // switch its label back from italic to plain.
            stateNode.commit();
            stateNode.setNew(false);
            Collections.list(stateNode.children()).forEach(childNode -> {
                SymbolThemeNode themeNode = (SymbolThemeNode) childNode;
                themeNode.commit();
                themeNode.setNew(false);
            });
        });
        // A full reload redraws every label after the flags change.
        model.reload();
        symbolStates.setSelectionPath(lastSavedPath);
        return toCommit;
    }

    @Override
    public ResourceType getResourceType() {
        return SymbolPropConfig.RESOURCE_TYPE;
    }

    /**
     * Suppresses the connecting lines that SynthTreeUI would paint between nodes.
     */
    private static class SymbolTreeUI extends SynthTreeUI {
        @Override
        protected void paintHorizontalLine(Graphics g, JComponent c, int y, int left, int right) {
            // do nothing
        }

        @Override
        protected void paintVerticalLine(Graphics g, JComponent c, int x, int top, int bottom) {
            // do nothing
        }
    }

    /**
     * Shows a node in italic while it is new or dirty, and in plain type otherwise.
     */
    private static class SymbolTreeRenderer extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (value instanceof SymbolTreeNode<?>) {
                SymbolTreeNode<?> node = ((SymbolTreeNode<?>) value);
                setFont(getFont().deriveFont(node.isDirty() || node.isNew() ? Font.ITALIC : Font.PLAIN));
            }
            return this;
        }
    }

    /**
     * Tries the base name, then "-1", "-2" and so on, e.g. "new-state" taken gives "new-state-1".
     * The last suffix tried is "-1000", after which count is 1001 and the loop exits even if that
     * name is taken.
     */
    private String generateNewName(String baseString) {
        String newName;
        String suffix = "";
        int count = 1;

        while (config.getSymbolStates().containsKey(baseString + suffix) &&
            count <= MAX_SUFFIX) {
            suffix = "-" + count++;
        }
        newName = baseString + suffix;
        return newName;
    }

    /**
     * Used by add and duplicate: a theme edit redraws the given state node and that node's parent,
     * and marks the panel changed.
     */
    private void addChangeListener(SymbolStateNode node, SymbolThemeConfig config) {
        config.addChangeListener(evt -> {
            model.nodeChanged(node);
            model.nodeChanged(node.getParent());
            setChanged(true);
        });
    }

    /**
     * Creates a state with default theme palettes and no applied symbols, then adds it at the end
     * of the tree. If no free name was found, nothing happens.
     */
    private final Action add = new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
        @Override
        public void actionPerformed(ActionEvent e) {
            String stateName = generateNewName("new-state");
            if (config.getSymbolStates().containsKey(stateName)) return;
            SymbolStateConfig newConfig = createStateConfig(stateName);
            newConfig.setAppliedSymbols(new LinkedHashSet<>());
            config.addSymbolState(stateName, newConfig);
            SymbolStateNode node = new SymbolStateNode(newConfig);
            node.setNew(true);
            newConfig.getThemes().forEach((theme, themeConfig) -> {
                // Each theme value is replaced by a fresh base theme carrying the listener, and a
                // new theme node is built around that object.
                SymbolThemeConfig newTheme = SymbolPaletteUtil.createBaseTheme(stateName, theme);
                addChangeListener(node, newTheme);
                newConfig.getThemes().put(theme, newTheme);
                SymbolThemeNode themeNode = new SymbolThemeNode(newTheme);
                themeNode.setNew(true);
                node.add(themeNode);
            });
            symbolStatesRoot.add(node);
            // Reloading from the root makes the appended state node appear.
            model.reload(symbolStatesRoot);
            setChanged(true);
        }
    };
    /**
     * Copies the selected state under a free name built from its own name; each theme is replaced
     * by a new SymbolThemeConfig built from it and given its own listener and theme node.
     */
    private final Action duplicate = new BaseAction("Actions.Duplicate", VectorIcons.get("duplicate")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The cast holds because duplicate is enabled only while a state node is selected.
            SymbolStateNode node = (SymbolStateNode) symbolStates.getLastSelectedPathComponent();
            String stateName = generateNewName(node.getConfig().getName());
            if (config.getSymbolStates().containsKey(stateName)) return;
            SymbolStateConfig newConfig = new SymbolStateConfig(node.getConfig());
            newConfig.setName(stateName);
            config.addSymbolState(stateName, newConfig);
            SymbolStateNode newNode = new SymbolStateNode(newConfig);
            newNode.setNew(true);
            newConfig.getThemes().forEach((theme, themeConfig) -> {
                SymbolThemeConfig copyConfig = new SymbolThemeConfig(themeConfig);
                addChangeListener(newNode, copyConfig);
                newConfig.getThemes().put(theme, copyConfig);
                SymbolThemeNode newThemeNode = new SymbolThemeNode(copyConfig);
                newThemeNode.setNew(true);
                newNode.add(newThemeNode);
            });
            symbolStatesRoot.add(newNode);
            model.reload(symbolStatesRoot);
            setChanged(true);
        }
    };
    /**
     * Removes the selected state after the user confirms; delete is enabled only for states
     * outside DEFAULT_STATES.
     */
    private final Action delete = new BaseAction("", VectorIcons.get("delete")) {
        @Override
        public void actionPerformed(ActionEvent e) {
            SymbolStateNode node = (SymbolStateNode) symbolStates.getLastSelectedPathComponent();
            if (Boolean.TRUE.equals(ErrorUtil.showConfirm(
                PerspectiveSymbolStatePropsPanel.this,
                "Are you sure you want to delete this state?",
                BundleUtil.i18n("phrase.Delete")
            ))) {
                config.removeSymbolState(node.getConfig().getName());
                symbolStatesRoot.remove(node);
                model.reload(symbolStatesRoot);
                // The root is hidden, so row 0 is the first remaining state; selecting it fires
                // the selection listener, which updates the editor and actions.
                symbolStates.setSelectionRow(0);
                setChanged(true);
            }
        }
    };
}
