// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.AbstractMultiExtensionFunctionScriptEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;

/**
 * A script panel holding many scripts of one signature, each under a key: a list of the keys (with
 * add, delete and reconfigure buttons) beside the function editor of the selected one.
 */
public abstract class AbstractMultiExtensionFunctionScriptEditor<T> extends GlobalScriptEditor.ScriptConfigPanel {
    protected static final Font LIST_NORMAL = UIManager.getFont("Label.font");
    protected static final Font LIST_DISABLED = LIST_NORMAL.deriveFont(Font.ITALIC);

    protected Map<T, String> scripts = new LinkedHashMap<>();
    protected final ExtensionFunctionPanel scriptArea = new ExtensionFunctionPanel();
    private final DefaultListModel<T> keys = new DefaultListModel<>();
    private final JList<T> list = new JList<>(keys);
    private T current;

    protected AbstractMultiExtensionFunctionScriptEditor() {
        super(new BorderLayout());
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            @SuppressWarnings("unchecked")
            public Component getListCellRendererComponent(JList<?> l, Object value, int index, boolean selected, boolean focus) {
                JLabel cell = (JLabel) super.getListCellRendererComponent(l, toLocatableValue((T) value), index, selected, focus);
                configureListCell(cell, (T) value, selected);
                return cell;
            }
        });
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                select(list.getSelectedValue());
            }
        });

        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.add(button(getNewIcon(), "words.add", this::addKey));
        toolbar.add(button(getDeleteIcon(), "words.delete", this::deleteKey));
        if (isReconfigureActionPresent()) {
            toolbar.add(button(getReconfigureIcon(), "words.edit", this::reconfigureSelected));
        }
        JPanel left = new JPanel(new BorderLayout());
        left.add(toolbar, BorderLayout.NORTH);
        left.add(new JScrollPane(list), BorderLayout.CENTER);
        add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, scriptArea), BorderLayout.CENTER);
        scriptArea.setEnabled(false);
    }

    private static JButton button(Icon icon, String tooltipKey, Runnable action) {
        JButton button = new JButton(icon);
        button.setToolTipText(BundleUtil.i18n(tooltipKey));
        button.addActionListener(e -> action.run());
        return button;
    }

    protected abstract ExtensionFunctionDescriptor buildDescriptor();

    /** A new key from the user, or null when they cancelled; an IllegalArgumentException refuses the key. */
    protected abstract T chooseNewKey();

    /** The key with the user's changes, or null when they cancelled; an IllegalArgumentException refuses them. */
    protected abstract T reconfigureKey(T key);

    protected abstract Map<T, String> getScripts(ScriptConfig config);

    protected abstract void storeScripts(ScriptConfig config, Map<T, String> scripts);

    /** The text a key is listed (and found) by. */
    protected abstract String toLocatableValue(T key);

    protected void configureListCell(JLabel cell, T key, boolean selected) {
    }

    protected String getNoun() {
        return "";
    }

    protected Icon getNewIcon() {
        return VectorIcons.get("add");
    }

    protected Icon getDeleteIcon() {
        return VectorIcons.get("delete");
    }

    protected Icon getReconfigureIcon() {
        return VectorIcons.get("edit");
    }

    protected boolean isReconfigureActionPresent() {
        return false;
    }

    /** Shows the key's script in the editor. */
    protected void setUserScript(T key) {
        scriptArea.setUserScript(scripts.get(key));
    }

    protected String getUserScript() {
        return scriptArea.getUserScript();
    }

    /** The whole function of the key's script, as it would be compiled. */
    protected String getCompilableScript(T key) {
        return buildDescriptor().buildDef() + scripts.get(key);
    }

    @Override
    public boolean init(ScriptConfig config) {
        current = null;
        Map<T, String> stored = getScripts(config);
        scripts = stored == null ? new LinkedHashMap<>() : new LinkedHashMap<>(stored);
        scriptArea.setDescriptor(buildDescriptor());
        keys.clear();
        scripts.keySet().forEach(keys::addElement);
        if (!keys.isEmpty()) {
            list.setSelectedIndex(0);
        } else {
            select(null);
        }
        return true;
    }

    @Override
    public void doSave(ScriptConfig config) {
        commitCurrent();
        storeScripts(config, new LinkedHashMap<>(scripts));
    }

    @Override
    public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        scriptArea.getEditor().setScriptHintMap(hints);
    }

    private void commitCurrent() {
        if (current != null && scripts.containsKey(current)) {
            scripts.put(current, getUserScript());
        }
    }

    private void select(T key) {
        commitCurrent();
        current = key;
        scriptArea.setEnabled(key != null);
        if (key != null) {
            setUserScript(key);
        } else {
            scriptArea.setUserScript("");
        }
    }

    private void addKey() {
        T key;
        try {
            key = chooseNewKey();
        } catch (IllegalArgumentException refused) {
            return;
        }
        if (key != null && !scripts.containsKey(key)) {
            scripts.put(key, "\t");
            keys.addElement(key);
            list.setSelectedValue(key, true);
        }
    }

    private void deleteKey() {
        T key = list.getSelectedValue();
        if (key != null) {
            current = null;
            scripts.remove(key);
            keys.removeElement(key);
            select(null);
        }
    }

    private void reconfigureSelected() {
        T key = list.getSelectedValue();
        if (key == null) {
            return;
        }
        commitCurrent();
        T changed;
        try {
            changed = reconfigureKey(key);
        } catch (IllegalArgumentException refused) {
            return;
        }
        if (changed != null) {
            String script = scripts.remove(key);
            scripts.put(changed, script);
            int index = keys.indexOf(key);
            current = null;
            keys.set(index, changed);
            list.setSelectedIndex(index);
            select(changed);
        }
    }
}
