/*
 * Builds a dockable Designer panel that stacks one collapsible JSON editor per PropertyType under
 * a filter field, with a label that appears when several components are selected. The frame takes
 * its events from the DesignAdapter the workspace supplies: it registers itself on that adapter's
 * event bus and reacts to selection, deep-selection, pipe-selection and property-update events.
 * Each event decides which scopes are visible, pushes the selection into every scope editor, and
 * picks the content pane. The pane is either the plain editor panel or a split with a pipe editor,
 * deep-selection panel or selection panel above it. References to those extra panels are kept so
 * they can be taken off the bus when the adapter or selection changes.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.JsonEditorErrorLabel;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.garvozo.perspective.common.api.ComponentRegistry;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.ComponentDesignDelegateRegistry;
import com.garvozo.perspective.designer.api.DesignAdapter;
import com.garvozo.perspective.designer.api.PerspectiveDesignerInterface;
import com.garvozo.perspective.designer.workspace.ComponentDetails;
import com.garvozo.perspective.designer.workspace.ComponentSelection;
import com.garvozo.perspective.designer.workspace.PipeSelectionDetail;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.DeepSelectionUpdateEvent;
import com.garvozo.perspective.designer.workspace.events.PipeSelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.garvozo.perspective.designer.workspace.events.SelectionPropertyUpdateEvent;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.QuickFilterField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PropertyEditorFrame extends DockableFrame implements ResourceWorkspaceFrame {

    /**
     * Key under which the docking framework identifies this frame; it is passed to the superclass
     * constructor.
     */
    private static final String DOCKING_KEY = "PerspectivePropEditor";
    private DesignAdapter adapter;
    private LoggerEx log = LogUtil.getModuleLogger("perspective", "PropertyEditorFrame");
    /**
     * Root view path of the current selection, set in setSelection; property-update events for any
     * other root view are ignored, and it is null while nothing is selected.
     */
    private String rootViewPath;

    /**
     * Typing filters every scope editor at once, with wildcard matching enabled; an empty string
     * clears the filter on each editor instead of applying a filter that matches everything.
     */
    private final QuickFilterField filterField = new QuickFilterField() {
        {
            setWildcardEnabled(true);
            setHintText(BundleUtil.i18n("words.filter"));
        }

        @Override
        public void applyFilter(String filterString) {
            if (StringUtils.isEmpty(filterString)) {
                editors.forEach(JsonEditor::clearFilter);
            } else {
                Filter filter = getFilter();
                editors.forEach(e -> e.applyFilter(filter));
            }
        }
    };

    /**
     * Base layout of filter bar, multi-edit label and scrolling editors; it is shown alone or
     * placed as the CENTER of a BorderLayout split under an extra panel.
     */
    private final JComponent propertyEditorPanel;

    /**
     * One editor per PropertyType value, in enum order; the list is fixed after construction and
     * matches the order in which the editors are stacked in the panel.
     */
    private final List<ComponentScopeEditor> editors;

    /**
     * Visible only when the selection holds more than one component.
     */
    private final JLabel multiEditLabel;

    /**
     * Editor for the current pipe selection; while it is non-null it takes precedence over any
     * deep-selection panel in updateContentPane.
     */
    private PipeEditor pipeEditor;

    /**
     * Bridge that feeds deep-selection updates to the delegate's deep-selection editor; it is
     * non-null only while such an editor is in use.
     */
    private DesignerComponentStoreBridgeImpl bridge;

    /**
     * Order matters here: the editors must exist before their CollapsibleEditor wrappers are
     * built, and the adapter is set last so that its selection flows into fully built editors and
     * panels.
     */
    public PropertyEditorFrame(ViewWorkspace workspace) {
        super(DOCKING_KEY, VectorIcons.get("property-edit"));
        setInitMode(4);
        setInitSide(4);
        setInitIndex(10);

        setTitle(BundleUtil.i18n("perspective.PropertyEditorFrame.Name"));
        setTabTitle(BundleUtil.i18n("perspective.PropertyEditorFrame.Title"));
        setSideTitle(BundleUtil.i18n("perspective.PropertyEditorFrame.Title"));

        // Later adapter switches in the workspace go through the same reset path as the initial
        // call at the end of the constructor.
        workspace.addDesignAdapterChangeListener(this::setDesignAdapter);

        // The params scope gets a ViewParamsEditor and every other scope a plain
        // ComponentScopeEditor; see createScopeEditor.
        editors = Arrays.stream(PropertyType.values())
            .map(this::createScopeEditor)
            .collect(Collectors.toList());

        ScrollablePanel main = new ScrollablePanel(new MigLayout("ins 0, gap 0, hidemode 3"));
        main.setScrollableTracksViewportWidth(true);
        main.setScrollableUnitIncrement(22);
        main.setScrollableBlockIncrement(100);
        // With hidemode 3 on this panel, wrappers hidden for scopes that do not apply take up no
        // space.
        editors.forEach(e -> main.add(new CollapsibleEditor(e), "pushx, growx, wmax 100%, wrap"));

        JPanel top = new JPanel(new MigLayout());
        top.setBackground(IgnitionLookAndFeel.Colors.Base400);
        top.add(filterField, "push, grow, h 28px");
        top.setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base700));
        // Only the width is overridden, to 40; the height keeps whatever the layout computed.
        top.setPreferredSize(new Dimension(40, top.getPreferredSize().height));

        multiEditLabel = new JLabel("");
        multiEditLabel.setVisible(false);

        JScrollPane scroller = new JScrollPane(main);
        if (scroller.getVerticalScrollBar() != null) {
            // Mouse-wheel scrolling uses the same 22 px step as the panel's unit increment set
            // above.
            scroller.getVerticalScrollBar().setUnitIncrement(22);
        }

        JPanel propertyEditorPanel = new JPanel(new MigLayout("ins 0, gap 0"));
        propertyEditorPanel.add(top, "pushx, growx");
        propertyEditorPanel.add(multiEditLabel, "newline, hidemode 3, pushx, growx");
        propertyEditorPanel.add(scroller, "newline, push, grow");
        // Kept in a field because later content-pane splits reparent this same panel.
        this.propertyEditorPanel = propertyEditorPanel;

        setContentPane(propertyEditorPanel);
        setDesignAdapter(workspace.getSelectedBridgeAdapter());
    }

    /**
     * Tears down everything tied to the old adapter before switching: the selection and
     * deep-selection panels and the pipe editor are unregistered from its bus, the pipe state is
     * cleared, and the frame itself is unregistered. IllegalArgumentException is ignored because
     * the Guava event bus throws it for an object that is not registered.
     */
    private void setDesignAdapter(@Nullable DesignAdapter adapter) {
        unsubscribeEditors();
        unsubscribePipeEditor();
        pipeEditor = null;
        lastPipeSelection = null;
        if (this.adapter != null && this.adapter.getEventBus() != null) {
            try {
                this.adapter.getEventBus().unregister(this);
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
        }

        // Must be assigned before the replay below, because onDeepSelectionChange reads the
        // adapter through getDesignAdapter().
        this.adapter = adapter;

        if (adapter != null) {
            adapter.getEventBus().register(this);
            setSelection(adapter.getSelection());
            // Replays the adapter's current deep selection as if an event had arrived; a bridge
            // needs both the deep selection and the component store, otherwise the plain panel is
            // shown.
            if (adapter.getDeepSelection() != null && adapter.getDesignerComponentStore() != null) {
                onDeepSelectionChange(new DeepSelectionChangeEvent(adapter.getDeepSelection(),
                        adapter.getDesignerComponentStore()));
                // Component details arrive through a future, and on completion they update the
                // bridge created by the synthetic change event just above.
                adapter.getComponentDetails(adapter.getDeepSelection().path).thenAccept(componentDetails -> {
                    onDeepSelectionUpdate(new DeepSelectionUpdateEvent(componentDetails.getUnencodedProps(),
                            componentDetails.getDesignerState()));
                });
            } else {
                setContentPane(this.propertyEditorPanel);
            }
        } else {
            // With no adapter, the editors receive a null selection, which clears the root view
            // path and hides the multi-edit label.
            setSelection(null);
            setContentPane(this.propertyEditorPanel);
        }
    }

    @Nullable
    public DesignAdapter getDesignAdapter() {
        return adapter;
    }

    /**
     * Each editor gets a supplier rather than the adapter itself, so it reads whichever adapter is
     * current at call time.
     */
    private ComponentScopeEditor createScopeEditor(PropertyType type) {
        if (type == PropertyType.params) {
            return new ViewParamsEditor(this::getDesignAdapter);
        }

        return new ComponentScopeEditor(this::getDesignAdapter, type);
    }

    /**
     * Pushes any pending edits in every scope editor into its model.
     */
    public void commitEdit() {
        editors.forEach(JsonEditor::commitEdit);
    }

    /**
     * Wraps one scope editor with a clickable header and an error label. The wrapper's own
     * visibility follows applicableScopes, while a click on the header collapses only the inner
     * editor, so the two states are independent.
     */
    private class CollapsibleEditor extends JPanel {

        private final JLabel header;
        private final JLabel errorLabel;
        private final ComponentScopeEditor editor;

        public CollapsibleEditor(ComponentScopeEditor editor) {
            super(new MigLayout("ins 0, gap 0"));
            this.editor = editor;

            editor.setBorder(new MatteBorder(1, 0, 1, 0, TypeUtilities.toColor("#d8d8d8")));

            header = new AntialiasLabel(editor.getTitle(), JsonEditor.EXPANDED, 10);
            header.setBackground(TypeUtilities.toColor("#eeeeef"));
            header.setOpaque(true);
            header.setBorder(new EmptyBorder(2, 0, 2, 0));

            header.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    toggleVisibility();
                }
            });

            errorLabel = new JsonEditorErrorLabel(editor);

            add(header, "pushx, growx");
            add(errorLabel, "gapright 3px, hidemode 3");
            add(editor, "push, grow, spanx 2, wmax 100%, newline, hidemode 3");

            // The field initializer for applicableScopes has already run, so the set is empty here
            // and every wrapper starts hidden until a selection sets scopes.
            setVisible(PropertyEditorFrame.this.applicableScopes.contains(editor.getScope()));

            // Re-evaluated on each applicableScopes property change fired by setApplicableScopes.
            Listen.toProperty(PropertyEditorFrame.this, "applicableScopes",
                o -> setVisible(PropertyEditorFrame.this.applicableScopes.contains(editor.getScope())));

            // The header text follows the editor's title property.
            Listen.toProperty(editor, "title", newTitle -> header.setText((String) newTitle));
        }

        /**
         * Flips the inner editor's visibility and swaps the header icon to match; the wrapper and
         * its header stay visible.
         */
        private void toggleVisibility() {
            boolean v = !editor.isVisible();
            editor.setVisible(v);
            header.setIcon(v ? JsonEditor.EXPANDED : JsonEditor.COLLAPSED);
        }
    }

    /**
     * Scopes whose editors are shown; it starts empty, so no editor is visible before a selection
     * arrives.
     */
    private Set<PropertyType> applicableScopes = EnumSet.noneOf(PropertyType.class);

    /**
     * The set is stored as passed, not copied. firePropertyChange skips notification when the old
     * and new values are equal, so passing an equal set again does not re-run the wrapper
     * listeners.
     */
    public void setApplicableScopes(Set<PropertyType> applicableScopes) {
        Set<PropertyType> old = this.applicableScopes;
        this.applicableScopes = applicableScopes;

        firePropertyChange("applicableScopes", old, applicableScopes);
    }

    private void unsubscribeEditors() {
        unsubscribeSelectionEditor();
        unsubscribeDeepSelectionEditor();
    }

    /**
     * Extra panels currently registered on the event bus, kept so they can be unregistered later.
     */
    private JComponent deepSelectionConfigPanel;
    private JComponent selectionConfigPanel;

    /**
     * Looks up a design delegate for the deeply selected component's type. If the delegate yields
     * a deep-selection editor, a new bridge over the event's component store is kept and the
     * editor goes above the property panel; otherwise the bridge and panel are cleared. Any pipe
     * editor is dropped first, so a deep selection replaces the pipe view. An adapter must be set,
     * since the context comes from getDesignAdapter().
     */
    @Subscribe
    public void onDeepSelectionChange(final DeepSelectionChangeEvent event) {
        DesignerContext dContext = getDesignAdapter().getContext();
        ComponentDesignDelegateRegistry registry = PerspectiveDesignerInterface.get(dContext).getComponentDesignDelegateRegistry();
        Optional<ComponentDesignDelegate> delegate = registry.find(event.deepSelection.type);
        DesignerComponentStoreBridgeImpl bridge = null;
        JComponent configPanel = null;
        if (pipeEditor != null) {
            unsubscribePipeEditor();
            lastPipeSelection = null;
            pipeEditor = null;
        }
        if (delegate.isPresent()) {
            bridge = new DesignerComponentStoreBridgeImpl(event.designerComponentStore);
            configPanel = (delegate.get()).createDeepSelectionEditor(bridge);
            if (configPanel != null) {
                this.bridge = bridge;
                this.deepSelectionConfigPanel = configPanel;
                updateContentPane();
            } else {
                this.deepSelectionConfigPanel = null;
                this.bridge = null;
            }
        } else {
            this.bridge = null;
            this.deepSelectionConfigPanel = null;
            setContentPane(this.propertyEditorPanel);
        }
    }

    /**
     * Updates are forwarded only while a deep-selection bridge exists; events arriving at other
     * times are dropped.
     */
    @Subscribe
    public void onDeepSelectionUpdate(final DeepSelectionUpdateEvent event) {
        if (this.bridge != null) {
            this.bridge.update(event);
        }
    }

    /**
     * The editors get the new selection first, then scope visibility and the pane are chosen:
     * session scopes with the extra panels removed, view scopes with a rebuilt pane, or component
     * scopes with a possible delegate panel.
     */
    @Subscribe
    public void onSelectionChange(SelectionChangeEvent event) {
        setSelection(event.selection);
        if (event.selection.isSession()) {
            removeSelectionEditors();
            setApplicableScopes(PropertyType.SESSION_SCOPES);
        } else if (event.selection.isView()) {
            setApplicableScopes(PropertyType.VIEW_SCOPES);
            updateContentPane();
        } else {
            setApplicableScopes(PropertyType.COMPONENT_SCOPES);
            loadSelectionOrDeepSelectConfigPanel(event.selection);
        }
    }

    /**
     * With exactly one component, asks the delegate for that component's type to create a
     * selection editor. If one is created, it is registered on the bus and placed above the
     * property panel, replacing the previous selection editor. With no delegate or no editor,
     * updateContentPane chooses the layout, and a blank component type leaves the pane unchanged.
     * With zero or several components, the selection editor is unregistered and dropped, and the
     * pane is rebuilt only when a deep selection is present.
     */
    private void loadSelectionOrDeepSelectConfigPanel(final ComponentSelection selection) {
        int selections = selection.getSelectionCount();
        if (selections == 1) {
            final ComponentDetails details = selection.getComponentDetails().get(0);
            final ComponentDesignDelegateRegistry delegates = PerspectiveDesignerInterface.get(getDesignAdapter().getContext()).getComponentDesignDelegateRegistry();
            if (details != null && StringUtils.isNotBlank(details.componentType)) {
                delegates.find(details.componentType).ifPresentOrElse((delegate) -> {
                    JComponent maybeEditor = delegate.createSelectionEditor(selection);
                    if (maybeEditor != null) {
                        if (adapter != null) {
                            unsubscribeSelectionEditor();
                            adapter.getEventBus().register(maybeEditor);
                            selectionConfigPanel = maybeEditor;
                        }
                        // The split is built here rather than through updateContentPane, which
                        // would set selectionConfigPanel back to null.
                        JPanel split = new JPanel(new BorderLayout());
                        split.add(maybeEditor, BorderLayout.NORTH);
                        split.add(propertyEditorPanel, BorderLayout.CENTER);
                        setContentPane(split);
                    } else {
                        updateContentPane();
                    }
                }, this::updateContentPane);
            }
        } else {
            if (selectionConfigPanel != null) {
                unsubscribeSelectionEditor();
                selectionConfigPanel = null;
            }
            if (selection.isComponents()) {
                selection.getDeepSelection().ifPresent(deepSelection -> updateContentPane());
            }
        }
    }

    /**
     * Priority order is the pipe editor, then the deep-selection panel (only together with its
     * bridge), then the plain panel. The plain branch re-reads the adapter's selection, so the
     * editors show it again after a temporary pseudo-selection. The selection editor reference is
     * cleared because none of these layouts shows it.
     */
    private void updateContentPane() {
        selectionConfigPanel = null;
        if (pipeEditor != null) {
            JPanel split = new JPanel(new BorderLayout());
            split.add(pipeEditor, BorderLayout.NORTH);
            split.add(propertyEditorPanel, BorderLayout.CENTER);
            setContentPane(split);
        } else if (bridge != null && deepSelectionConfigPanel != null) {
            JPanel split = new JPanel(new BorderLayout());
            split.add(deepSelectionConfigPanel, BorderLayout.NORTH);
            split.add(propertyEditorPanel, BorderLayout.CENTER);
            setContentPane(split);
        } else {
            if (adapter != null) {
                setSelection(adapter.getSelection());
            } else {
                setSelection(null);
            }
            setContentPane(this.propertyEditorPanel);
        }
    }

    /**
     * Guava's EventBus throws IllegalArgumentException when asked to unregister an object it does
     * not hold, so that case is ignored.
     */
    private void unsubscribeSelectionEditor() {
        if (adapter != null && adapter.getEventBus() != null && selectionConfigPanel != null) {
            try {
                adapter.getEventBus().unregister(selectionConfigPanel);
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
        }
    }

    /**
     * Uses the same guarded unregister for the pipe editor.
     */
    private void unsubscribePipeEditor() {
        if (adapter != null && adapter.getEventBus() != null && pipeEditor != null) {
            try {
                adapter.getEventBus().unregister(pipeEditor);
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
        }
    }

    /**
     * Uses the same guarded unregister for the deep-selection panel.
     */
    private void unsubscribeDeepSelectionEditor() {
        if (adapter != null && adapter.getEventBus() != null && deepSelectionConfigPanel != null) {
            try {
                adapter.getEventBus().unregister(deepSelectionConfigPanel);
            } catch (IllegalArgumentException e) {
                /* do nothing */
            }
        }
    }

    /**
     * Unregisters and forgets all three extra panels, then falls back to the plain panel, since
     * updateContentPane finds none of them set.
     */
    private void removeSelectionEditors() {
        unsubscribeDeepSelectionEditor();
        unsubscribePipeEditor();
        unsubscribeSelectionEditor();
        selectionConfigPanel = null;
        pipeEditor = null;
        deepSelectionConfigPanel = null;
        updateContentPane();
    }

    /**
     * Last pipe details handled; a repeat event with equal details is ignored.
     */
    private List<PipeSelectionDetail> lastPipeSelection = null;

    /**
     * With no component selected and exactly one pipe, builds a one-item pseudo-selection for that
     * pipe's path and shows component scopes for it. Waiting up to 1 second for the details blocks
     * the calling thread; on any failure the scopes go to EMPTY and the real selection is
     * restored. With components selected, the real selection is reloaded. Afterwards, the pipe
     * editor is created, updated or removed to match the details.
     */
    @Subscribe
    public void onPipeSelectionChanged(final PipeSelectionChangeEvent pipeSelectionChangeEvent) {

        // List.equals compares the elements pairwise with their own equals, so a new list holding
        // equal details still counts as a repeat.
        if (pipeSelectionChangeEvent.details.equals(lastPipeSelection)) {
            return;
        }
        lastPipeSelection = pipeSelectionChangeEvent.details;

        ComponentSelection currentSelection = adapter.getSelection();
        if (currentSelection.isEmpty()) {
            if (pipeSelectionChangeEvent.details.size() == 1) {
                setApplicableScopes(PropertyType.COMPONENT_SCOPES);
                String path = pipeSelectionChangeEvent.details.get(0).path;
                final ComponentRegistry registry = PerspectiveDesignerInterface.get(adapter.getContext()).getDesignerComponentRegistry();
                try {
                    ArrayList<ComponentDetails> detailsList = new ArrayList<>();
                    detailsList.add(adapter.getComponentDetails(path).get(1, TimeUnit.SECONDS));
                    ComponentSelection pseudoSelection = new ComponentSelection(adapter, adapter.getViewStructure().resourcePath, detailsList, registry);
                    loadSelectionOrDeepSelectConfigPanel(pseudoSelection);
                    setSelection(pseudoSelection);
                } catch (Exception e) {
                    log.warn("Could not get Component details for path " + path);
                    setApplicableScopes(PropertyType.EMPTY);
                    loadSelectionOrDeepSelectConfigPanel(currentSelection);
                    setSelection(currentSelection);
                }
            } else {
                currentSelection.getDeepSelection().ifPresent(deepSelection -> updateContentPane());
            }
        } else {
            setApplicableScopes(PropertyType.COMPONENT_SCOPES);
            loadSelectionOrDeepSelectConfigPanel(currentSelection);
            setSelection(currentSelection);
        }

        // Empty details remove the editor, the first non-empty details create and register one,
        // and later details update the existing editor in place.
        if (pipeSelectionChangeEvent.details.isEmpty()) {
            if (pipeEditor != null) {
                unsubscribePipeEditor();
                pipeEditor = null;
                updateContentPane();
            }
        } else if (pipeEditor == null) {
            unsubscribePipeEditor();
            pipeEditor = new PipeEditor(adapter, pipeSelectionChangeEvent.details);
            if (adapter != null) {
                adapter.getEventBus().register(pipeEditor);
            }
            updateContentPane();
        } else {
            pipeEditor.updatePipeSelection(pipeSelectionChangeEvent.details);
        }
    }

    /**
     * The changes object is keyed first by component path, then by scope name. Each editor with a
     * valid model takes only the entry under its anchor path and its own scope: an entry at path P
     * under key S reaches only an editor anchored at P whose scope prints as S. Exceptions are
     * logged, so a bad event does not propagate back to the bus.
     */
    @Subscribe
    public void onPropertiesUpdated(final SelectionPropertyUpdateEvent event) {
        // Uses Objects.equals, so with no selection a null root path on both sides still counts as
        // a match.
        if (Objects.equals(rootViewPath, event.rootViewPath)) {
            try {
                JsonObject changes = event.changes;

                for (ComponentScopeEditor editor : editors) {

                    if (editor.isModelValid()) {

                        editor.getPropsModel().getSelection()
                            .getAnchorPath()
                            .ifPresent(componentPath -> {
                                if (changes.has(componentPath)) {
                                    JsonObject componentChanges = changes.get(componentPath).getAsJsonObject();
                                    String scope = editor.getScope().toString();
                                    if (componentChanges.has(scope)) {
                                        JsonObject scopeChanges = componentChanges.get(scope).getAsJsonObject();
                                        editor.getPropsModel().applyUpdates(scopeChanges);
                                    }
                                }
                            });
                    }
                }
            } catch (Exception ex) {
                log.error("Uncaught error handling property update.", ex);
            }
        }
    }

    /**
     * Clears the filter text and passes the selection, null included, to every scope editor. The
     * label text is set even when hidden; a count of 3, for example, gives "Editing 3 components".
     */
    private void setSelection(ComponentSelection selection) {
        if (selection == null) {
            this.rootViewPath = null;
        } else {
            this.rootViewPath = selection.getRootViewPath();
        }

        filterField.setSearchingText("");

        int count = (selection == null ? 0 : selection.getSelectionCount());
        multiEditLabel.setVisible(count > 1);
        multiEditLabel.setText(String.format("Editing %d components", count));

        for (ComponentScopeEditor editor : editors) {
            editor.onSelectionChanged(selection);
        }
    }

    /**
     * Asks the docking layout to show the frame when it is first built.
     */
    @Override
    public boolean isInitiallyVisible() {
        return true;
    }

    /**
     * Icon 14 by 14 drawn from the shape the supplier returns; the path's coordinates span 0 to 14
     * on both axes, so the shape fills the icon.
     */
    public static Icon SETTINGS_ICON = new ShapeIcon(() -> {

        Path2D path = new Path2D.Double();
        path.moveTo(12.32, 7.69);
        path.curveTo(12.35, 7.46, 12.37, 7.24, 12.37, 7.0);
        path.curveTo(12.37, 6.76, 12.35, 6.54, 12.32, 6.31);
        path.lineTo(13.83, 5.16);
        path.curveTo(13.96, 5.05, 14.0, 4.87, 13.91, 4.71);
        path.lineTo(12.48, 2.29);
        path.curveTo(12.4, 2.14, 12.2, 2.08, 12.05, 2.14);
        path.lineTo(10.27, 2.84);
        path.curveTo(9.89, 2.56, 9.49, 2.32, 9.06, 2.15);
        path.lineTo(8.78, 0.29);
        path.curveTo(8.76, 0.13, 8.61, 0.0, 8.43, 0.0);
        path.lineTo(5.57, 0.0);
        path.curveTo(5.39, 0.0, 5.24, 0.13, 5.22, 0.29);
        path.lineTo(4.95, 2.15);
        path.curveTo(4.51, 2.32, 4.11, 2.56, 3.74, 2.84);
        path.lineTo(1.96, 2.14);
        path.curveTo(1.8, 2.07, 1.61, 2.14, 1.52, 2.29);
        path.lineTo(0.09, 4.71);
        path.curveTo(0.0, 4.87, 0.04, 5.05, 0.18, 5.16);
        path.lineTo(1.69, 6.31);
        path.curveTo(1.66, 6.54, 1.64, 6.77, 1.64, 7.0);
        path.curveTo(1.64, 7.23, 1.66, 7.46, 1.69, 7.69);
        path.lineTo(0.18, 8.84);
        path.curveTo(0.04, 8.95, 0.01, 9.14, 0.09, 9.29);
        path.lineTo(1.52, 11.71);
        path.curveTo(1.61, 11.87, 1.8, 11.92, 1.96, 11.87);
        path.lineTo(3.74, 11.17);
        path.curveTo(4.11, 11.45, 4.51, 11.68, 4.95, 11.85);
        path.lineTo(5.22, 13.71);
        path.curveTo(5.24, 13.87, 5.39, 14.0, 5.57, 14.0);
        path.lineTo(8.43, 14.0);
        path.curveTo(8.61, 14.0, 8.76, 13.87, 8.78, 13.71);
        path.lineTo(9.06, 11.85);
        path.curveTo(9.49, 11.68, 9.89, 11.44, 10.27, 11.17);
        path.lineTo(12.05, 11.87);
        path.curveTo(12.21, 11.93, 12.4, 11.87, 12.48, 11.71);
        path.lineTo(13.91, 9.29);
        path.curveTo(14.0, 9.14, 13.96, 8.95, 13.83, 8.84);
        path.lineTo(12.32, 7.69);
        path.closePath();
        path.moveTo(7.0, 9.45);
        path.curveTo(5.62, 9.45, 4.5, 8.35, 4.5, 7.0);
        path.curveTo(4.5, 5.65, 5.62, 4.55, 7.0, 4.55);
        path.curveTo(8.38, 4.55, 9.51, 5.65, 9.51, 7.0);
        path.curveTo(9.51, 8.35, 8.38, 9.45, 7.0, 9.45);
        path.closePath();
        return path;
    }, null, 14, 14);
}
