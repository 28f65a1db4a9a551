// Stand-in for the host program's project properties dialog (not in the repository): shows the property panels the modules added.
package com.garvozo.ignition.host;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project > Properties: one page per panel class the hooks added, listed by title. Each page that edits a resource
 * is shown the project's resource of its type (none: null); OK commits each changed page into that resource.
 */
public class ProjectPropertiesDialog extends JDialog {
    private static final Logger log = LoggerFactory.getLogger("ProjectPropertiesDialog");

    private final DesignerContext context;
    private final List<AbstractPropertyEditorPanel> panels = new ArrayList<>();
    private final JList<String> titles;

    public ProjectPropertiesDialog(DesignerContext context, List<Class<?>> editorClasses) {
        super(context.getFrame(), "Project Properties", true);
        this.context = context;
        CardLayout cards = new CardLayout();
        JPanel pages = new JPanel(cards);
        DefaultListModel<String> titleModel = new DefaultListModel<>();
        for (Class<?> editorClass : editorClasses) {
            try {
                AbstractPropertyEditorPanel panel = create(editorClass);
                if (panel.getResourceType() != null) {
                    ProjectResource resource = context.getProject().getSingletonResource(panel.getResourceType()).orElse(null);
                    panel.initProps(resource == null ? null : panel.deserialize(context, resource.getData()));
                }
                panel.setChanged(false);
                pages.add(new JScrollPane(panel), String.valueOf(panels.size()));
                titleModel.addElement(BundleUtil.i18n(panel.getTitleKey()));
                panels.add(panel);
            } catch (Exception e) {
                log.error("could not show the property panel {}", editorClass.getName(), e);
            }
        }
        titles = new JList<>(titleModel);
        titles.addListSelectionListener(e -> cards.show(pages, String.valueOf(Math.max(0, titles.getSelectedIndex()))));
        titles.setSelectedIndex(0);

        JButton ok = new JButton(BundleUtil.i18n("words.ok"));
        ok.addActionListener(e -> {
            if (commit()) {
                close();
            }
        });
        JButton cancel = new JButton(BundleUtil.i18n("words.cancel"));
        cancel.addActionListener(e -> close());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(ok);
        buttons.add(cancel);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(titles), pages);
        split.setDividerLocation(220);
        getContentPane().add(split, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(1000, 700);
        setLocationRelativeTo(context.getFrame());
    }

    private AbstractPropertyEditorPanel create(Class<?> editorClass) throws Exception {
        try {
            return (AbstractPropertyEditorPanel) editorClass.getConstructor(DesignerContext.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            return (AbstractPropertyEditorPanel) editorClass.getConstructor().newInstance();
        }
    }

    /** Stores each changed page's value in its resource; false (and that page shown) when a page can't commit. */
    boolean commit() {
        List<AbstractPropertyEditorPanel> changed = new ArrayList<>();
        for (AbstractPropertyEditorPanel panel : panels) {
            if (panel.isChanged() && panel.getResourceType() != null) {
                if (!panel.dryCommit()) {
                    titles.setSelectedIndex(panels.indexOf(panel));
                    return false;
                }
                changed.add(panel);
            }
        }
        for (AbstractPropertyEditorPanel panel : changed) {
            try {
                Object value = panel.commit();
                if (value != null) {
                    byte[] data = panel.serialize(context, value);
                    context.getProject().createOrModify(panel.getResourceType().rootPath(),
                        b -> b.clearData().putData(data).setApplicationScope(panel.getResourceScope()));
                }
                panel.setChanged(false);
            } catch (Exception e) {
                log.error("could not commit {}", panel.getClass().getName(), e);
                JOptionPane.showMessageDialog(this, e.getMessage(), BundleUtil.i18n(panel.getTitleKey()),
                    JOptionPane.ERROR_MESSAGE);
                titles.setSelectedIndex(panels.indexOf(panel));
                return false;
            }
        }
        return true;
    }

    private void close() {
        panels.forEach(AbstractPropertyEditorPanel::notifyClosed);
        dispose();
    }
}
