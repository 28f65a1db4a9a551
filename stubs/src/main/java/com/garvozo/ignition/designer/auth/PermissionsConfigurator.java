// Stand-in for the host platform's com.garvozo.ignition.designer.auth.PermissionsConfigurator (not in the repository).
package com.garvozo.ignition.designer.auth;

import com.garvozo.ignition.common.auth.security.level.SecurityLevelConfig;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;

/**
 * Picks the security levels (each root-to-leaf path of the level trees is one box) and whether all
 * of them or any one is required. Listeners run on every change.
 */
public class PermissionsConfigurator extends JPanel {
    private final JRadioButton allOf = new JRadioButton("All of");
    private final JRadioButton anyOf = new JRadioButton("Any of");
    private final JPanel levelsPanel = new JPanel();
    private final List<JCheckBox> boxes = new ArrayList<>();
    private final List<List<String>> boxPaths = new ArrayList<>();
    private final List<Runnable> changeListeners = new CopyOnWriteArrayList<>();

    public PermissionsConfigurator() {
        this(List.of(), List.of(), false);
    }

    public PermissionsConfigurator(Collection<SecurityLevelConfig> available, Collection<SecurityLevelConfig> selected,
                                   boolean isAllOf) {
        super(new BorderLayout());
        ButtonGroup group = new ButtonGroup();
        group.add(allOf);
        group.add(anyOf);
        allOf.setSelected(isAllOf);
        anyOf.setSelected(!isAllOf);
        allOf.addActionListener(e -> fireChanged());
        anyOf.addActionListener(e -> fireChanged());
        JPanel top = new JPanel();
        top.add(anyOf);
        top.add(allOf);
        levelsPanel.setLayout(new BoxLayout(levelsPanel, BoxLayout.Y_AXIS));
        add(top, BorderLayout.NORTH);
        JScrollPane scroll = new JScrollPane(levelsPanel);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
        reset(available, selected);
    }

    /** Shows the available levels, ticking those the selected trees hold. */
    public void reset(Collection<SecurityLevelConfig> available, Collection<SecurityLevelConfig> selected) {
        boxes.clear();
        boxPaths.clear();
        levelsPanel.removeAll();
        for (List<String> path : SecurityLevelConfig.leafPaths(available)) {
            JCheckBox box = new JCheckBox(String.join("/", path),
                SecurityLevelConfig.containsPath(selected, path));
            box.addActionListener(e -> fireChanged());
            boxes.add(box);
            boxPaths.add(path);
            levelsPanel.add(box);
        }
        levelsPanel.revalidate();
        levelsPanel.repaint();
    }

    public boolean isAllOf() {
        return allOf.isSelected();
    }

    public void setAllOf(boolean isAllOf) {
        allOf.setSelected(isAllOf);
        anyOf.setSelected(!isAllOf);
    }

    /** The ticked paths as level trees. */
    public ImmutableCollection<SecurityLevelConfig> getSelectedSecurityLevels() {
        List<String[]> paths = new ArrayList<>();
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isSelected()) {
                paths.add(boxPaths.get(i).toArray(new String[0]));
            }
        }
        return paths.isEmpty() ? ImmutableList.of() : SecurityLevelConfig.fromPaths(paths.toArray(new String[0][]));
    }

    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    private void fireChanged() {
        changeListeners.forEach(Runnable::run);
    }
}
