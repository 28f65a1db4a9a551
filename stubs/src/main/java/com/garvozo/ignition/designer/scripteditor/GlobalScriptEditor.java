// Stand-in for the host platform's com.garvozo.ignition.designer.scripteditor.GlobalScriptEditor (not in the repository).
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.LayoutManager;
import java.beans.PropertyVetoException;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A window editing one project-wide script config resource: one tab per script panel. Opening reads
 * the resource (or a new config when the project has none) into every panel; OK saves every panel
 * into the config and writes it back to the project.
 */
public abstract class GlobalScriptEditor extends JFrame {

    /** One tab of the editor, editing part of the config. */
    public abstract static class ScriptConfigPanel extends JPanel {
        protected ScriptConfigPanel() {
        }

        protected ScriptConfigPanel(LayoutManager layout) {
            super(layout);
        }

        public abstract String getTitleKey();

        public abstract Icon getIcon();

        /** Shows the config's part in the panel; false when the panel can't edit it. */
        public abstract boolean init(ScriptConfig config);

        /** Writes the panel's edits into the config. */
        public abstract void doSave(ScriptConfig config) throws PropertyVetoException;

        public void installHints(Map<String, List<ScriptFunctionHint>> hints) {
        }
    }

    protected final DesignerContext context;
    private final JTabbedPane tabs = new JTabbedPane(JTabbedPane.LEFT);
    private List<ScriptConfigPanel> panels;
    private ScriptConfig config;

    protected GlobalScriptEditor(String titleKey, Icon icon, DesignerContext context) {
        super(BundleUtil.i18n(titleKey));
        this.context = context;
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        JButton ok = new JButton(BundleUtil.i18n("words.ok"));
        ok.addActionListener(e -> {
            save();
            close();
        });
        JButton cancel = new JButton(BundleUtil.i18n("words.cancel"));
        cancel.addActionListener(e -> close());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(900, 700);
    }

    protected abstract ResourceType getResourceType();

    protected abstract ScriptConfig newScriptConfig();

    protected abstract byte[] serialize(ScriptConfig config);

    protected abstract ScriptConfig deserialize(byte[] data) throws SerializationException;

    protected abstract List<ScriptConfigPanel> initPanels();

    protected ResourcePath getResourcePath() {
        return new ResourcePath(getResourceType(), "");
    }

    /** Reads the resource into the panels and shows the window. */
    public void open() {
        if (panels == null) {
            panels = initPanels();
            for (ScriptConfigPanel panel : panels) {
                tabs.addTab(BundleUtil.i18n(panel.getTitleKey()), panel.getIcon(), panel);
            }
        }
        config = load();
        for (ScriptConfigPanel panel : panels) {
            panel.init(config);
        }
        setVisible(true);
        toFront();
    }

    public void close() {
        setVisible(false);
    }

    private ScriptConfig load() {
        if (context != null && context.getProject() != null) {
            ProjectResource resource = context.getProject().getSingletonResource(getResourceType()).orElse(null);
            if (resource != null && resource.getData() != null) {
                try {
                    return deserialize(resource.getData());
                } catch (SerializationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return newScriptConfig();
    }

    private void save() {
        try {
            for (ScriptConfigPanel panel : panels) {
                panel.doSave(config);
            }
        } catch (PropertyVetoException e) {
            throw new IllegalStateException(e);
        }
        byte[] data = serialize(config);
        if (context != null && context.getProject() != null) {
            context.getProject().createOrModify(getResourcePath(), builder -> builder.putData(data));
        }
    }
}
