/*
 * Builds a Swing form that edits one docked view's settings. The constructor copies each value of
 * a DockedViewConfig into its own control and lays the controls out in two columns with MigLayout.
 * It then wires listeners so that the modal checkbox and the auto-breakpoint spinner are enabled
 * only for the show and content choices that use them. getDockedViewConfig reads the controls back
 * into a new config, or returns empty while no view path is selected. The JSON parameters editor
 * adds insert-menu entries taken from the currently selected view's own config.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.client.jsonedit.DocumentModel;
import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.MenuLike;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.DockAnchor;
import com.garvozo.perspective.common.config.DockContent;
import com.garvozo.perspective.common.config.DockHandle;
import com.garvozo.perspective.common.config.DockShow;
import com.garvozo.perspective.common.config.DockedViewConfig;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.perspective.designer.ui.ViewSelector;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.propertyeditor.ViewParamsSubMenu;

import java.awt.event.ItemEvent;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

public class DockedViewEditor extends JPanel {
    private final DesignerContext context;

    private final ViewSelector viewPath;
    private final JTextField id;
    private final JComboBox<DockShow> show;
    private final JComboBox<DockAnchor> anchor;
    private final JComboBox<DockContent> content;
    private final JCheckBox modal;
    private final JSpinner size;
    private final JCheckBox resizable;
    private final JTextField iconUrl;
    private final JSpinner autoBreakpoint;
    private final JComboBox<DockHandle> handle;
    /**
     * Holds the view parameters, which getDockedViewConfig reads back as a JSON object, so the
     * root node is expected to stay an object.
     */
    private final JsonEditor params;

    /**
     * Package-private shortcut that always uses popup styling, meaning 16-pixel insets and the
     * gray background.
     */
    DockedViewEditor(DesignerContext context, DockedViewConfig config, DockSide side) {
        this(context, config, side, true);
    }

    public DockedViewEditor(DesignerContext context, DockedViewConfig config, DockSide side, boolean displayInPopup) {
        // Two columns separated by 15 pixels. Popup mode pads the panel by 16 on every side, while
        // embedded mode adds no padding.
        super(new MigLayout(displayInPopup ? "ins 16" : "ins 0", "[]15px[]"));

        if (displayInPopup)
            setBackground(AbstractEditorFrame.GRAY1);

        this.context = context;

        viewPath = new ViewSelector(context.getProject());
        id = new JTextField(config.getId());
        show = new JComboBox<>(DockShow.values());
        anchor = new JComboBox<>(DockAnchor.values());
        content = new JComboBox<>(DockContent.values());
        modal = new SelfDescribingCheckBox(config.isModal());
        // The range is 0 to Short.MAX_VALUE (32767) in steps of 25. A stored size outside that
        // range makes the SpinnerNumberModel constructor throw.
        size = new JSpinner(new SpinnerNumberModel(config.getSize(), 0, Short.MAX_VALUE, 25));
        resizable = new SelfDescribingCheckBox(config.isResizable());
        iconUrl = new JTextField(config.getIconUrl());
        autoBreakpoint = new JSpinner(new SpinnerNumberModel(config.getAutoBreakpoint(), 0, Short.MAX_VALUE, 25));
        handle = new JComboBox<>(DockHandle.values());
        // The toolbar is hidden. At the root node, the insert menu first gets the selected view's
        // parameter entries and then the editor's usual entries.
        params = new JsonEditor(new DocumentModel(config.getViewParams()), false) {
            protected boolean isToolbarVisible() {
                return false;
            }

            @Override
            protected void configureInsertMenu(MenuLike menu, DocumentNode parent, int insertPt) {
                if (parent.isRoot()) {
                    configViewParamsMenu(menu, parent);
                }

                super.configureInsertMenu(menu, parent, insertPt);
            }
        };

        // The combo boxes were filled with every enum constant, so these calls only pick the
        // config's current values.
        viewPath.setSelectedItem(config.getViewPath());
        show.setSelectedItem(config.getShow());
        anchor.setSelectedItem(config.getAnchor());
        content.setSelectedItem(config.getContent());
        handle.setSelectedItem(config.getHandle());

        add(new HeaderLabel("View"), "spanx 2, wrap r");

        add(viewPath, "spanx 2, pushx, growx, wrap u");

        add(new HeaderLabel("Display"));
        // The top side gets an extra row with the Anchor control and puts Resizable and Modal side
        // by side in one split cell. Other sides never add the anchor combo, so
        // getDockedViewConfig writes back whatever anchor the config already had.
        if (side == DockSide.top) {
            add(new HeaderLabel("Resizable?"), "split");
            add(new HeaderLabel("Modal?"), "wrap r");

            add(show, "pushx, growx");
            add(resizable, "width 60px, growx 0, shrinkx 0, split");
            add(modal, "pushx, growx, wrap u");

            add(new HeaderLabel("Content"));
            add(new HeaderLabel("Anchor"), "wrap r");

            add(content, "pushx, growx");
            add(anchor, "pushx, growx, wrap u");
        } else {
            add(new HeaderLabel("Resizable?"), "wrap r");

            add(show, "pushx, growx");
            add(resizable, "pushx, growx, wrap r");

            add(new HeaderLabel("Content"));
            add(new HeaderLabel("Modal?"), "wrap r");

            add(content, "pushx, growx");
            add(modal, "pushx, growx, wrap u");
        }

        add(new HeaderLabel("Size"));
        add(new HeaderLabel("Auto Breakpoint"), "wrap r");

        add(size, "pushx, growx");
        add(autoBreakpoint, "pushx, growx, wrap u");

        add(new HeaderLabel("Dock ID"));
        add(new HeaderLabel("Handle"), "wrap r");

        add(id, "pushx, growx");
        add(handle, "pushx, growx, wrap u");

        add(new HeaderLabel("Handle Icon"), "spanx 2, wrap r");

        add(iconUrl, "pushx, growx, spanx 2, wrap u");

        add(new HeaderLabel("View Parameters"), "spanx 2, wrap r");

        add(params, "push, grow, spanx 2");

        // Syncs the enabled states with the initial show value before any listener exists. The
        // listeners ignore DESELECTED events, which JComboBox also fires for the item being
        // replaced.
        onShowChanged(config.getShow());
        show.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onShowChanged((DockShow) e.getItem());
            }
        });
        // A content change only affects the auto-breakpoint spinner; modal depends on show alone.
        content.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                autoBreakpointSetEnabled();
            }
        });
    }

    /**
     * Resolves the selected view path to a project resource, skipping folders, and parses it with
     * ViewWorkspace.GSON. If no view is selected or nothing matches, the menu is left unchanged.
     */
    private void configViewParamsMenu(MenuLike menu, DocumentNode parent) {
        DesignableProject project = context.getProject();
        // Checked only when the JVM runs with assertions enabled.
        assert project != null;

        Optional<ProjectResource> resource = viewPath.getSelectedViewPath()
            .flatMap(viewPath -> project.getResource(ViewConfig.RESOURCE_TYPE.subPath(viewPath)))
            .filter(r -> !r.isFolder());

        resource.map(r -> ViewConfig.fromProjectResource(r, ViewWorkspace.GSON))
                  .ifPresent(viewConfig -> ViewParamsSubMenu.forViewConfig(viewConfig).configure(menu, parent));
    }

    public JComponent getDefaultFocusComponent() {
        return viewPath;
    }

    /**
     * Modal applies only to on-demand docks, so any other show value disables the checkbox without
     * clearing its selection.
     */
    private void onShowChanged(DockShow show) {
        modal.setEnabled(show == DockShow.onDemand);
        autoBreakpointSetEnabled();
    }

    /**
     * Enabled when either selection is auto. For example, show=onDemand with content=auto enables
     * the spinner, while show=onDemand with any non-auto content disables it.
     */
    private void autoBreakpointSetEnabled() {
        autoBreakpoint.setEnabled(content.getSelectedItem() == DockContent.auto || show.getSelectedItem() == DockShow.auto);
    }

    /**
     * Builds a new config on every call, so later edits in the form do not change a config
     * returned earlier.
     */
    public Optional<DockedViewConfig> getDockedViewConfig() {
        Optional<String> viewPath = this.viewPath.getSelectedViewPath();
        if (viewPath.isEmpty()) {
            return Optional.empty();
        }

        DockedViewConfig config = new DockedViewConfig(viewPath.get());
        config.setShow((DockShow) show.getSelectedItem());
        config.setResizable(resizable.isSelected());
        config.setModal(modal.isSelected());
        config.setContent((DockContent) content.getSelectedItem());
        config.setAnchor((DockAnchor) anchor.getSelectedItem());
        // Spinner values come back as Number, and intValue drops any fraction.
        config.setSize(((Number) size.getValue()).intValue());
        config.setAutoBreakpoint(((Number) autoBreakpoint.getValue()).intValue());
        // The ID and icon URL are copied exactly as typed, including empty text.
        config.setId(id.getText());
        config.setHandle((DockHandle) handle.getSelectedItem());
        config.setIconUrl(iconUrl.getText());
        config.setViewParams(params.getJsonElement().getAsJsonObject());
        return Optional.of(config);
    }
}
