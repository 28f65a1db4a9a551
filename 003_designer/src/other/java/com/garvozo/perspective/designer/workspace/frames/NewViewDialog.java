/*
 * Shows a modal dialog that collects a view name, a container layout and an optional page URL,
 * then creates a new view resource in the chosen project folder. Two validated text fields, the
 * layout combo box and the page checkbox all feed updateEnabled, which is the only place that
 * turns the create action on. On create, the view JSON is built from the chosen layout's default
 * properties and the resource is added to the project. In a later event the view is opened, and if
 * a page was requested, a URL entry is added to the project's pages config along with an undo
 * step. While automatic mode holds, the URL field follows the name; it stops once the user edits
 * the URL directly.
 */
package com.garvozo.perspective.designer.workspace.frames;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceNamingException;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceFolderNode;
import com.garvozo.perspective.common.PerspectiveModule;
import com.garvozo.perspective.common.api.ComponentDescriptor;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.config.ComponentConfig;
import com.garvozo.perspective.common.config.DocksConfig;
import com.garvozo.perspective.common.config.PageConfig;
import com.garvozo.perspective.common.config.PagesConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.pageconfig.PagesConfigPanel;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.MatteBorder;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class NewViewDialog extends JDialog {

    private final ViewWorkspace workspace;
    private final ResourceFolderNode folder;

    private final ValidatedTextField name;
    private final JComboBox<ComponentDescriptor> layout;
    private final JCheckBox makePage;
    private final ValidatedTextField pageUrl;

    private final Action okAction;

    private final ComponentRegistry registry;

    /**
     * While true, each edit of the name rewrites the URL field. Any other change to the URL
     * document sets it false for the rest of this dialog's life. It starts false when the project
     * has no pages yet.
     */
    private boolean automaticUrlMode = true;

    public NewViewDialog(ViewWorkspace workspace, ResourceFolderNode folder) {
        super(workspace.getContext().getFrame(), BundleUtil.i18n("perspective.NewViewDialog.Title"), true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        this.workspace = workspace;
        this.folder = folder;

        okAction = new NewViewAction();
        name = new ValidatedTextField(
            new JTextField(BundleUtil.i18n("perspective.NewViewDialog.Suggestion"), 30)
        ) {
            @Override
            protected String validate(String textValue) {
                // A non-null return is the message shown to the user; null marks the name as
                // valid.
                if (StringUtils.isBlank(textValue)) {
                    return "Name required";
                }

                // The name is compared case-insensitively with the folder's existing resources, so
                // "Main" clashes with an existing "main". A folder that cannot be browsed gives an
                // empty list, leaving only the legal-name check.
                if (workspace.getContext()
                             .getProject()
                             .browse(folder.getResourcePath())
                             .orElse(List.of())
                             .stream()
                             .anyMatch(r -> textValue.equalsIgnoreCase(r.getResourceName()))) {

                    return "Name in use";
                } else if (!ResourceUtil.isLegalName(textValue)) {
                    return "Invalid characters";
                }

                return null;
            }

        };

        registry = PerspectiveDesignerInterface.get(workspace.getContext()).getDesignerComponentRegistry();

        // Only non-deprecated components that declare a child position schema are offered as
        // layouts, sorted by display name.
        ComponentDescriptor[] asArray =
            registry.get().values()
                    .stream()
                    .filter(component -> component.childPositionSchema() != null)
                    .filter(d -> !d.deprecated())
                    .sorted(Comparator.comparing(ComponentDescriptor::name))
                    .toArray(ComponentDescriptor[]::new);

        layout = new JComboBox<>(asArray);
        layout.setRenderer(RENDERER);

        // record the state of the project's pages at dialog creation time
        Optional<PagesConfig> pagesConfig = findPagesConfig(workspace.getContext().getProject());
        // A missing pages config or an empty page map counts as the first page. In that case the
        // page checkbox starts ticked and the URL stays "/" instead of following the name.
        boolean firstPageEver = pagesConfig.map(pc -> pc.pages.isEmpty()).orElse(true);
        // disable auto url conversion if this is the first page
        if (firstPageEver) {
            automaticUrlMode = false;
        }

        makePage = new JCheckBox(BundleUtil.i18n("perspective.NewViewDialog.Url"));
        makePage.setToolTipText(BundleUtil.i18n("perspective.NewViewDialog.Url.Tooltip"));
        makePage.setFont(HeaderLabel.FONT);
        makePage.setSelected(firstPageEver);

        pageUrl = new ValidatedTextField(new JTextField("/", 30)) {
            @Override
            protected String validate(String url) {
                if (StringUtils.isBlank(url)) {
                    return "URL cannot be blank.";
                } else if (StringUtils.containsWhitespace(url)) {
                    return "URL cannot contain whitespace.";
                } else if (!url.startsWith("/")) {
                    return "URL must start with a forward slash (/)";
                } else if (pagesConfig.isPresent() && pagesConfig.get().pages.containsKey(url)) {
                    return "URL already in use.";
                } else {
                    return null;
                }
            }
        };

        // The URL field is editable only while a page is requested, and the listener keeps it in
        // step with the checkbox.
        pageUrl.getField().setEnabled(makePage.isSelected());
        Listen.toStateChange(makePage, selected -> pageUrl.getField().setEnabled(selected));

        // This prefers the layout last used in this workspace, then the coordinate container if it
        // is registered. If neither applies, the combo box keeps the first item of the sorted
        // array.
        ComponentDescriptor lastSelected = workspace.getLastContainerType();
        if (lastSelected != null) {
            layout.setSelectedItem(lastSelected);
        } else {
            registry.find("ia.container.coord")
                    .ifPresent(layout::setSelectedItem);
        }

        JPanel pane = new JPanel(new MigLayout("ins 16px"));
        pane.add(new HeaderLabel(BundleUtil.i18n("words.name")), "wrap r");
        pane.add(name, "pushx, growx, wrap u");
        pane.add(new HeaderLabel(BundleUtil.i18n("perspective.NewViewDialog.Layout")), "wrap r");
        pane.add(layout, "pushx, growx, wrap u");
        pane.add(makePage, "wrap r");
        pane.add(pageUrl, "pushx, growx");

        JPanel bottom = new JPanel(new MigLayout("ins 8px, ax 100%"));
        bottom.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));
        bottom.add(new JButton(new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                close();
            }
        }));
        JButton okButton = new JButton(okAction);
        bottom.add(okButton);

        JPanel main = new JPanel(new BorderLayout());
        main.add(pane, BorderLayout.CENTER);
        main.add(bottom, BorderLayout.SOUTH);

        setContentPane(main);
        getRootPane().setDefaultButton(okButton);

        // Each input that affects validity re-runs updateEnabled, so the create button tracks the
        // current state.
        name.addPropertyChangeListener("dataValid", e -> updateEnabled());
        layout.addItemListener(e -> updateEnabled());
        Listen.toStateChange(makePage, b -> updateEnabled());
        // The URL check is deferred to a later event so it reads the field's state after this edit
        // has been fully handled.
        Listen.toDocumentChange(pageUrl.getField(), s -> EventQueue.invokeLater(this::updateEnabled));

        // Any insert, remove or change in the URL document ends automatic mode.
        DocumentListener urlDocumentListener = new CatchAllListener() {
            @Override
            protected void onChange() {
                automaticUrlMode = false;
            }
        };
        pageUrl.getField().getDocument().addDocumentListener(urlDocumentListener);

        Listen.toDocumentChange(name.getField(), newName -> {
            if (automaticUrlMode) {
                // Example: the name "My View" becomes "/my-view". Only spaces are replaced, so
                // other characters pass through as typed.
                String webifiedName = "/" + newName.toLowerCase().replace(" ", "-");
                // make sure that we don't accidentally turn off automatic view url mode
                JTextField urlField = pageUrl.getField();
                // setText fires remove and insert events, which would otherwise reach the listener
                // and clear automatic mode.
                urlField.getDocument().removeDocumentListener(urlDocumentListener);
                urlField.setText(webifiedName);
                urlField.getDocument().addDocumentListener(urlDocumentListener);
            }
        });
        Later.selectAll(name.getField());

        // The first check runs after construction finishes; until then the action stays disabled,
        // as set by its constructor.
        EventQueue.invokeLater(this::updateEnabled);
        IgnitionSwingUtilities.installEscapeCloseAction(this);
    }

    /**
     * This reads the project's single pages resource, or returns empty when the project has none.
     */
    private Optional<PagesConfig> findPagesConfig(ResourceCollection project) {
        return project.getSingletonResource(PagesConfig.RESOURCE_TYPE)
            .map(PagesConfig::fromResource);
    }

    /**
     * The URL counts only when a page is requested. A null combo selection fails the instanceof
     * test and keeps the action disabled.
     */
    private void updateEnabled() {
        boolean nameValid = name.isDataValid();
        boolean layoutValid = layout.getSelectedItem() instanceof ComponentDescriptor;
        boolean pageValid = !makePage.isSelected() || pageUrl.isDataValid();

        okAction.setEnabled(nameValid && layoutValid && pageValid);
    }

    /**
     * Because the dialog is modal, setVisible blocks the caller until the dialog is closed.
     */
    public void open() {
        pack();
        CommonUI.centerComponent(this, workspace.getContext().getFrame());
        setVisible(true);
    }

    /**
     * Disposing releases the window, so each dialog instance is shown only once.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    private class NewViewAction extends AbstractAction {

        /**
         * The action starts disabled; updateEnabled enables it once every input is valid.
         */
        NewViewAction() {
            super(BundleUtil.i18n("perspective.NewViewDialog.Action"));
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();

            DesignableProject project = workspace.getContext().getProject();
            String newName = name.getField().getText();
            // The raw text of the name field becomes the last segment of the new view's path under
            // the folder.
            ResourcePath viewPath = folder.getResourcePath().getChild(newName);

            // The chosen layout is remembered so the next dialog in this workspace preselects it.
            workspace.setLastContainerType((ComponentDescriptor) layout.getSelectedItem());

            // The resource holds a single data entry, view.json, which is the serialized config of
            // a view with one root container.
            Resource resource = Resource.newBuilder()
                .setResourceCollectionName(project.getName())
                .setResourcePath(viewPath)
                .setApplicationScope(1)
                .putData("view.json", gson.toJson(createNewViewConfig()))
                .build();

            try {
                project.createResource(resource);
                // Opening the view and adding the page run in a later event, after resource
                // creation has returned and the dialog has been closed.
                EventQueue.invokeLater(() -> onAfterResourceAdded(viewPath));
                close();
            } catch (ResourceNamingException ex) {
                // On a naming failure the dialog closes first, and the error is shown in a later
                // event.
                close();
                EventQueue.invokeLater(() -> ErrorUtil.showError(ex));
            }
        }

        private ViewConfig createNewViewConfig() {
            ComponentDescriptor selectedLayout = (ComponentDescriptor) layout.getSelectedItem();
            assert selectedLayout != null;

            // The descriptor is fetched again from the registry by id. The root takes that
            // descriptor's default properties and the meta name "root".
            ComponentDescriptor descriptor = registry.get().get(selectedLayout.id());
            ComponentConfig root = new ComponentConfig();
            root.type = descriptor.id();
            root.props = descriptor.defaultProperties();
            root.meta = JsonUtilities.asJsonObject("name", "root");

            // A flex root is switched to a column layout, so direction becomes "column" instead of
            // the default value.
            if ("ia.container.flex".equals(selectedLayout.id())) {
                root.props.addProperty("direction", "column");
            }

            return new ViewConfig(root);
        }

        private void onAfterResourceAdded(ResourcePath viewPath) {
            workspace.open(viewPath);

            // This uses the checkbox state at the time the deferred call runs; the dialog is
            // already disposed by then.
            if (makePage.isSelected()) {
                // create a new PageConfig for the new view

                PageConfig newPageConfig = new PageConfig(
                        viewPath.getFolderPath(),
                        null,
                        new DocksConfig());

                // copy the existing pages config and add the new page config

                PagesConfig oldPagesConfig = findPagesConfig(workspace.getContext().getProject())
                        .orElse(new PagesConfig());

                // The pages config is read again here rather than taken from the snapshot. The
                // copy leaves the old config unchanged, and putting a URL that already exists
                // replaces that entry.
                Map<String, PageConfig> pages = new HashMap<>(oldPagesConfig.pages);

                pages.put(pageUrl.getField().getText(), newPageConfig);

                // The shared docks are carried over unchanged; only the page map differs.
                PagesConfig newPagesConfig = new PagesConfig(pages, oldPagesConfig.sharedDocks);

                // The undo step is registered before saving. If either call throws, an error is
                // shown, but the view created earlier stays in place.
                try {
                    PagesConfigPanel.addUndoAction(workspace.getContext(), newPagesConfig);
                    PagesConfigPanel.savePagesConfig(workspace.getContext(), newPagesConfig);
                } catch (Exception ex) {
                    ErrorUtil.showError("Unable to add undo action and save page configuration.", ex);
                }
            }
        }
    }

    /**
     * The renderer shows each descriptor's name instead of its toString. Any other value keeps the
     * text set by the superclass.
     */
    private static final DefaultListCellRenderer RENDERER = new ComboListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(
            JList<?> list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus
        ) {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            if (value instanceof ComponentDescriptor) {
                setText(((ComponentDescriptor) value).name());
            }
            return this;
        }
    };

}
