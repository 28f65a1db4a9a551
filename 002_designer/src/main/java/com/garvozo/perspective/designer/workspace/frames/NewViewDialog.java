/*
 * Modal dialog that creates a new view resource inside a project folder and can also publish it as
 * a page at a URL. Name, layout, page box and URL all feed updateEnabled, which enables OK only
 * when the name is valid, a layout is chosen and, if the page box is ticked, the URL is valid.
 * Typing a name fills the URL automatically until the user edits the URL. On OK, NewViewAction
 * writes view.json with a root of the chosen layout, closes the dialog, then opens the view and,
 * if asked, saves an updated pages configuration with an undo entry.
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
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ResourceNamingException;
import com.garvozo.ignition.common.project.resource.ResourcePath;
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
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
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
     * True while the URL field should follow the name field; once set to false it never becomes
     * true again.
     */
    private boolean automaticUrlMode = true;



    public NewViewDialog(ViewWorkspace workspace, ResourceFolderNode folder) {
        // The last argument makes the dialog modal, so open() blocks its caller until the dialog
        // is closed.
        super(workspace.getContext().getFrame(), BundleUtil.i18n("perspective.NewViewDialog.Title"), true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.workspace = workspace;
        this.folder = folder;

        // Created first because it starts disabled, and updateEnabled, wired below, is the only
        // place that enables it.
        okAction = new NewViewAction();
        name = new ValidatedTextField(new JTextField(BundleUtil.i18n("perspective.NewViewDialog.Suggestion"), 30)) {
            @Override
            protected String validate(String textValue) {
                // Returns an error message, or null when the name is acceptable; checks run in
                // order, so a blank name reports only "Name required".
                if (StringUtils.isBlank(textValue)) return "Name required";
                // The clash test ignores case, so "home" is rejected when "Home" already exists in
                // the folder; a folder that cannot be browsed counts as empty.
                if (workspace.getContext().getProject()
                        .browse(folder.getResourcePath())
                        .orElse(Collections.emptyList()).stream()
                        .anyMatch(r -> textValue.equalsIgnoreCase(r.getResourceName()))) return "Name in use";
                if (!ResourceUtil.isLegalName(textValue)) return "Invalid characters";

                return null;
            }
        };

        this.registry =
            PerspectiveDesignerInterface.get(workspace.getContext()).getDesignerComponentRegistry();
        // Only descriptors that declare a child position schema and are not deprecated are
        // offered; if none qualify the combo is empty, its selection is null and OK stays
        // disabled.
        ComponentDescriptor[] asArray = registry.get().values().stream()
                .filter(component -> component.childPositionSchema() != null)
                .filter(d -> !d.deprecated())
                .toArray(ComponentDescriptor[]::new);
        layout = new JComboBox<>(asArray);
        layout.setRenderer(RENDERER);

        Optional<PagesConfig> pagesConfig = findPagesConfig(workspace.getContext().getProject());
        // True when the project has no pages configuration or it lists no pages; the page box then
        // starts ticked and the URL stays "/" because automatic mode is off.
        boolean firstPageEver = pagesConfig
                .map(pc -> pc.pages.isEmpty())
                .orElse(true);

        if (firstPageEver) {
            automaticUrlMode = false;
        }

        this.makePage = new JCheckBox(BundleUtil.i18n("perspective.NewViewDialog.Url"));
        makePage.setToolTipText(BundleUtil.i18n("perspective.NewViewDialog.Url.Tooltip"));
        makePage.setFont(HeaderLabel.FONT);
        makePage.setSelected(firstPageEver);

        this.pageUrl = new ValidatedTextField(new JTextField("/", 30)) {
            @Override
            protected String validate(String input) {
                if (StringUtils.isBlank(input)) return "URL cannot be blank.";
                if (StringUtils.containsWhitespace(input)) return "URL cannot contain whitespace.";
                if (!input.startsWith("/")) return "URL must start with a forward slash (/)";
                // Checked against the pages snapshot read when the dialog opened, using exact,
                // case-sensitive keys.
                if (pagesConfig.isPresent() && pagesConfig.get().pages.containsKey(input)) return "URL already in use.";

                return null;
            }
        };
        // The URL field is editable only while the page box is ticked; the listener below keeps
        // the two in step.
        pageUrl.getField().setEnabled(makePage.isSelected());

        Listen.toStateChange(makePage, selected -> pageUrl.getField().setEnabled(selected));

        // Prefers the descriptor with id ia.container.coord when the registry has it; otherwise
        // the combo keeps its first entry selected.
        registry.find("ia.container.coord").ifPresent(layout::setSelectedItem);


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

        // Enter presses OK through the default button, which does nothing while okAction is
        // disabled.
        getRootPane().setDefaultButton(okButton);

        name.addPropertyChangeListener("dataValid", evt -> updateEnabled());
        layout.addItemListener(evt -> updateEnabled());
        Listen.toStateChange(makePage, b -> updateEnabled());
        // Queued rather than run directly, so updateEnabled runs after the current document event
        // has been fully handled.
        Listen.toDocumentChange(pageUrl.getField(), s -> EventQueue.invokeLater(this::updateEnabled));

        DocumentListener urlDocumentListener = new CatchAllListener() {
            @Override
            protected void onChange() {
                // User edited the URL, do not auto-update after this moment.
                automaticUrlMode = false;
            }
        };
        // Kept in a variable so the name listener below can detach it while it writes the URL
        // itself.
        pageUrl.getField().getDocument().addDocumentListener(urlDocumentListener);

        Listen.toDocumentChange(name.getField(), newName -> {
            if (automaticUrlMode) {
                // "My Home View" becomes "/my-home-view"; only spaces are replaced, so other
                // characters reach the URL validator unchanged.
                String webifiedName = "/" + newName.toLowerCase().replace(" ", "-");
                JTextField f = pageUrl.getField();

                // When we change the text here, the document listener needs to not be called.
                f.getDocument().removeDocumentListener(urlDocumentListener);

                // Without the detach above, this setText would fire the URL listener and end
                // automatic mode after the first keystroke in the name.
                f.setText(webifiedName);

                f.getDocument().addDocumentListener(urlDocumentListener);
            }
        });

        // Selects the suggested name so typing replaces it; the queued updateEnabled sets the
        // initial OK state after construction, and Escape closes the dialog.
        Later.selectAll(name.getField());
        EventQueue.invokeLater(this::updateEnabled);
        IgnitionSwingUtilities.installEscapeCloseAction(this);
    }

    /**
     * Reads the project's single pages configuration resource; empty when the project has none.
     */
    private Optional<PagesConfig> findPagesConfig(Project p) {
        return p
                .getSingletonResource(PagesConfig.RESOURCE_TYPE)
                .map(PagesConfig::fromResource);
    }

    /**
     * A valid name, a selected layout and an unticked page box enable OK even when the URL field
     * is blank or invalid.
     */
    private void updateEnabled() {
        boolean nameValid = name.isDataValid();
        boolean layoutValid = layout.getSelectedItem() instanceof ComponentDescriptor;
        // Bake in the page URL validation to the OK action
        boolean pageValid = !makePage.isSelected() || pageUrl.isDataValid();

        okAction.setEnabled(nameValid && layoutValid && pageValid);
    }

    /**
     * pack sizes the dialog to its contents before it is centred on the designer frame; setVisible
     * then blocks because the dialog is modal.
     */
    public void open() {
        pack();
        CommonUI.centerComponent(this, workspace.getContext().getFrame());
        setVisible(true);
    }

    /**
     * Hides, then disposes; the window close button reaches the same end through DISPOSE_ON_CLOSE.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Builds and saves the new view; it starts disabled so OK cannot run before the inputs have
     * been checked.
     */
    private class NewViewAction extends AbstractAction {

        NewViewAction() {
            super(BundleUtil.i18n("perspective.NewViewDialog.Action"));

            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            Gson gson = PerspectiveModule.createPerspectiveCompatibleGson();
            DesignableProject project = workspace.getContext().getProject();
            String newName = name.getField().getText();
            // The new view lives at the folder's path with the typed name as its last segment, and
            // its content is the view config serialised as UTF-8 JSON under view.json.
            ResourcePath viewPath = folder.getResourcePath().getChild(newName);

            ProjectResource resource = ProjectResource.newBuilder()
                    .setProjectName(project.getName())
                    .setResourcePath(viewPath)
                    .setApplicationScope(1)
                    .putData("view.json", gson.toJson(createNewViewConfig()).getBytes(StandardCharsets.UTF_8))
                    .build();

            try {
                // The follow-up work is queued before close, so it runs after the dialog has been
                // hidden and disposed.
                project.createResource(resource);

                EventQueue.invokeLater(() -> onAfterResourceAdded(viewPath));

                close();
            } catch (ResourceNamingException ex) {
                // Here too the dialog closes first and the error is shown in a later event,
                // outside the disposed dialog.
                close();
                EventQueue.invokeLater(() -> ErrorUtil.showError(ex));
            }
        }

        /**
         * Re-reads the descriptor from the registry by the selected id, then builds a root
         * component of that type with its default properties and meta name root.
         */
        private ViewConfig createNewViewConfig() {
            ComponentDescriptor selectedLayout = (ComponentDescriptor) layout.getSelectedItem();
            assert selectedLayout != null;
            ComponentDescriptor descriptor = registry.get().get(selectedLayout.id());
            ComponentConfig root = new ComponentConfig();
            root.type = descriptor.id();
            root.props = descriptor.defaultProperties();
            root.meta = JsonUtilities.asJsonObject("name", "root");

            // A flex root is switched to a column direction; every other layout keeps its default
            // properties unchanged.
            if ("ia.container.flex".equals(selectedLayout.id())) {
                root.props.addProperty("direction", "column");
            }

            return new ViewConfig(root);
        }

        /**
         * Opens the new view, then, if the page box was ticked, maps the URL to a new page config
         * built from the view's folder path.
         */
        private void onAfterResourceAdded(ResourcePath viewPath) {
            workspace.open(viewPath);

            if (makePage.isSelected()) {
                // Create the configuration for the new page.
                PageConfig newPageConfig = new PageConfig(viewPath.getFolderPath(), null, new DocksConfig());
                // Read again from the project rather than from the dialog's snapshot, so pages
                // saved since the dialog opened are kept.
                PagesConfig oldPagesConfig = findPagesConfig(workspace.getContext().getProject())
                        .orElse(new PagesConfig());

                // Copy the old pages config so we can add our new page.
                Map<String, PageConfig> pages = new HashMap<>(oldPagesConfig.pages);
                // Map.put replaces any page already at this URL, while the other entries and the
                // shared docks carry over.
                pages.put(pageUrl.getField().getText(), newPageConfig);

                // Construct a new pages config that has a reference to our brand-spanking-new page.
                PagesConfig newPagesConfig = new PagesConfig(pages, oldPagesConfig.sharedDocks);

                try {
                    // The undo action is registered before the save; if either fails, the error is
                    // shown but the created view resource stays in the project.
                    PagesConfigPanel.addUndoAction(workspace.getContext(), newPagesConfig);
                    PagesConfigPanel.savePagesConfig(workspace.getContext(), newPagesConfig);
                } catch (Exception ex) {
                    ErrorUtil.showError("Unable to add undo action and save page configuration.", ex);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static final DefaultListCellRenderer RENDERER = new ComboListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value,
                                                      int index, boolean isSelected, boolean cellHasFocus) {
            // The superclass call prepares the cell; descriptor values then show their name() in
            // place of the default text.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof ComponentDescriptor) {
                setText(((ComponentDescriptor) value).name());
            }

            return this;
        }
    };
}
