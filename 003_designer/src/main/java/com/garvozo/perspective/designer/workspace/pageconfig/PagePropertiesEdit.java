/*
 * Builds the page-properties panel for an EditablePageConfig. Normally it shows URL, primary view
 * and title fields plus a corner-priority selector; when editing shared docks it shows only the
 * selector. Each text field remembers its text on focus gain, writes to the config on Enter or
 * focus loss, and restores the remembered text on Escape. The URL and primary view labels show a
 * warning icon and tooltip that are recomputed as values change, and the view label also updates
 * when the project deletes a view. While the panel is displayable, a commit runnable registered
 * with the workspace pushes all three fields into the config before each save.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.perspective.common.config.DockCornerPriority;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.ui.ViewSelector;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import de.javasoft.syntheticaaddons.ButtonBar;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * An editor for a Page Config. Provides the ability to set the page URL and a default view to show when navigating to
 * that page URL.
 */
public class PagePropertiesEdit extends JPanel {

    /**
     * Action-map key shared by every Escape binding this class installs.
     */
    private static final String REVERT_CHANGE = "revert-change";

    /**
     * One icon instance is reused by both warning labels.
     */
    private final VectorIcon warningIcon = VectorIcons.get("warning", IgnitionLookAndFeel.Colors.IconWarning);

    /**
     * These stay null in shared-docks mode, so getPageUrlField returns null there.
     */
    private JTextField pageUrl;
    private JTextField pageTitle;

    // Hold a reference to the text field component inside of primaryView so its text can be restored
    // in case the user cancels an edit.
    private JTextField viewField;
    private ViewSelector primaryView;

    // Fields to hold the text of an editor when it is given focus, so it can be used to revert any edit that doesn't commit.
    private String lastSavedPageUrl;
    private String lastSavedPrimaryView;
    private String lastSavedPageTitle;

    private HeaderLabel pageUrlLabel;
    private HeaderLabel primaryViewLabel;

    PagePropertiesEdit(ViewWorkspace workspace, EditablePageConfig config) {
        // Centers the contents horizontally, and each component within its column.
        super(new MigLayout("ax 50%", "align 50%"));
        setOpaque(false);

        // when editing shared docks, the page URL, primary view and title aren't editable
        if (!config.isSharedDocks()) {
            pageUrlLabel = new HeaderLabel("Page URL");
            pageUrl = initPageUrlField(config);
            // Fixes the width at 400 while keeping the field's natural height.
            pageUrl.setPreferredSize(new Dimension(400, pageUrl.getPreferredSize().height));
            // Must run after pageUrlLabel exists, because preparePageUrlLabel sets its icon and
            // tooltip.
            preparePageUrlLabel(pageUrl.getText());
            add(pageUrlLabel, "wrap");
            add(pageUrl, "wrap 1cm");
            SelectAllOnFocusListener.install(pageUrl);

            DesignableProject project = workspace.getContext().getProject();
            primaryViewLabel = new HeaderLabel("Primary View");
            // Assigns primaryView, and assigns viewField when the selector calls createTextField.
            // This must run before primaryView is sized or added.
            initPrimaryViewField(config, project);

            primaryView.setPreferredSize(new Dimension(400, primaryView.getPreferredSize().height));
            add(primaryViewLabel, "wrap");
            updatePrimaryViewLabel(config, project);
            add(primaryView, "wrap 1cm");

            HeaderLabel pageTitleLabel = new HeaderLabel("Page Title");
            pageTitle = initPageTitleField(config);
            pageTitle.setPreferredSize(new Dimension(400, pageTitle.getPreferredSize().height));
            add(pageTitleLabel, "wrap");
            add(pageTitle, "wrap 1cm");
            SelectAllOnFocusListener.install(pageTitle);

            // if something else deletes the primary view we should be updated
            ResourceListener changeListener = new ResourceListener() {
                // Limits notifications to view resources.
                final ResourceFilter filter = ResourceFilter.newBuilder().addResourceType(ViewConfig.RESOURCE_TYPE).build();

                @Override
                public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
                }

                @Override
                public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                }

                @Override
                public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
                    updatePrimaryViewLabel(config, project);
                }

                @Override
                public @NonNull ResourceFilter getResourceFilter() {
                    return filter;
                }
            };

            // Keeps the resource listener registered only while the label is displayable, so the
            // project drops it once the panel leaves the hierarchy. A null project skips both
            // steps.
            Listen.toDisplayable(primaryViewLabel, displayable -> {
                if (project != null) {
                    if (displayable) {
                        project.addResourceListener(changeListener);
                    } else {
                        project.removeResourceListener(changeListener);
                    }
                }
            });

            // Copies the current text of all three fields, catching edits not yet committed by
            // Enter or focus loss. The view is taken from the text field, not from the selector's
            // selected item.
            Runnable commit = () -> {
                config.setUrl(pageUrl.getText());
                config.setTitle(pageTitle.getText());
                config.setView(viewField.getText());
            };

            // Adds the commit before-save hook when the panel becomes displayable and removes it
            // when the panel stops being displayable.
            Listen.toDisplayable(this, displayable -> {
                if (displayable) {
                    workspace.addOnBeforeSaveListener(commit);
                } else {
                    workspace.removeOnBeforeSaveListener(commit);
                }
            });
        }

        // Shown in both modes; in shared-docks mode it is the only editor in the panel.
        var cornerPriorityEditor = new CornerPriorityEditor(config);
        add(new HeaderLabel("Corner Priority"), "wrap");
        add(cornerPriorityEditor);
    }

    /**
     * Returns null in shared-docks mode.
     */
    public JTextField getPageUrlField() {
        return pageUrl;
    }

    private JTextField initPageUrlField(EditablePageConfig config) {
        JTextField field = new JTextField(config.getUrl());

        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Snapshot used by the Escape revert.
                lastSavedPageUrl = field.getText();
            }

            @Override
            public void focusLost(FocusEvent e) {
                // Commits on every focus loss, even when the text is unchanged.
                String text = field.getText();
                config.setUrl(text);
                preparePageUrlLabel(text);
            }
        });

        installEscRevert(field, () -> lastSavedPageUrl);

        // Enter commits and moves the snapshot forward, so a later Escape returns to this text
        // rather than the text from focus gain.
        field.addActionListener(e -> {
            String text = field.getText();
            config.setUrl(text);
            lastSavedPageUrl = text;
            preparePageUrlLabel(text);
        });

        return field;
    }

    private JTextField initPageTitleField(EditablePageConfig config) {
        // A null title shows as an empty field, which a commit then writes back as "".
        JTextField field = new JTextField(StringUtils.defaultString(config.getTitle()));

        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                lastSavedPageTitle = field.getText();
            }

            @Override
            public void focusLost(FocusEvent e) {
                String text = field.getText();
                config.setTitle(text);
            }
        });

        installEscRevert(field, () -> lastSavedPageTitle);

        field.addActionListener(e -> {
            String text = field.getText();
            config.setTitle(text);
            lastSavedPageTitle = text;
        });

        return field;
    }

    private void initPrimaryViewField(EditablePageConfig config, DesignableProject project) {
        // Calls super first in both focus handlers so the selector's own focus behavior still
        // runs.
        primaryView = new ViewSelector(project) {

            @Override
            public void focusGained(FocusEvent focusEvent) {
                super.focusGained(focusEvent);
                lastSavedPrimaryView = viewField.getText();
            }

            @Override
            public void focusLost(FocusEvent focusEvent) {
                super.focusLost(focusEvent);
                // Commits the typed text, which may not match any existing view;
                // updatePrimaryViewLabel then flags it.
                config.setView(viewField.getText());
                updatePrimaryViewLabel(config, project);
            }

            @Override
            protected JTextField createTextField() {
                // Captures the inner text field so its text can be read and reverted with Escape.
                viewField = super.createTextField();
                installEscRevert(viewField, () -> lastSavedPrimaryView);
                return viewField;
            }
        };

        primaryView.setSelectedItem(config.getView());

        // A selected item that maps to a view node stores that node's view path; otherwise the raw
        // editor text is stored. The snapshot and the label are then refreshed.
        primaryView.addActionListener(e -> {
            primaryView.treePathToViewNode(primaryView.getSelectedItem()).ifPresentOrElse(
                viewNode -> config.setView(viewNode.getViewPath()),
                () -> config.setView(primaryView.getEditor().getItem().toString())
            );

            lastSavedPrimaryView = viewField.getText();

            updatePrimaryViewLabel(config, project);
        });
    }

    /**
     * Binds Escape in the field's focused input map. The action restores the snapshot and moves
     * focus to the root pane, which fires focusLost and so writes the restored text to the config.
     * For example, a field that held "/home" on focus gain and now reads "/hom2" returns to
     * "/home" and commits "/home".
     */
    private static void installEscRevert(JTextField field, Supplier<String> previousText) {
        InputMap map = field.getInputMap();
        ActionMap actions = field.getActionMap();

        map.put(KeyStroke.getKeyStroke("ESCAPE"), REVERT_CHANGE);
        actions.put(REVERT_CHANGE, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                field.setText(previousText.get());
                field.getRootPane().requestFocus();
            }
        });

    }

    private void preparePageUrlLabel(String url) {
        // Flags an empty URL or one not starting with '/'. For example, "home" shows the warning,
        // while "/home" clears it.
        boolean isUrlInvalid = url.isEmpty() || url.charAt(0) != '/';
        pageUrlLabel.setIcon(isUrlInvalid ? warningIcon : null);
        pageUrlLabel.setToolTipText(
            isUrlInvalid
                ? BundleUtil.i18n("perspective.PagePropertiesEdit.PageUrlLabel.Tooltip")
                : null
        );
    }


    private void updatePrimaryViewLabel(EditablePageConfig config, @Nullable DesignableProject project) {
        // A null project yields an empty result, so any non-empty view is then flagged.
        Optional<ProjectResource> resource = Optional.ofNullable(project)
                                           .flatMap(p -> p.getResource(ViewConfig.RESOURCE_TYPE.subPath(config.getView())));

        // An empty view is never flagged. A non-empty path is flagged when no resource matches it
        // or the match is a folder.
        boolean invalidView = !config.getView().isEmpty() && (resource.isEmpty() || resource.get().isFolder());
        primaryViewLabel.setIcon(invalidView ? warningIcon : null);
        primaryViewLabel.setToolTipText(
            invalidView
                ? BundleUtil.i18n("perspective.PagePropertiesEdit.PrimaryViewLabel.Tooltip", config.getView())
                : null
        );
    }

    /**
     * Toggle buttons in one ButtonGroup, so only one can be selected. The "inherited" button maps
     * to a null priority and is offered only outside shared-docks mode.
     */
    private static class CornerPriorityEditor extends JPanel {
        final EditablePageConfig config;

        CornerPriorityEditor(EditablePageConfig config) {
            super(new MigLayout("ins 0, gap 0"));
            setOpaque(false);
            this.config = config;

            ButtonGroup bg = new ButtonGroup();

            ButtonBar bar = new ButtonBar();
            JToggleButton leftRight = makeSelectableLabel("left-right", DockCornerPriority.leftRight);
            bg.add(leftRight);
            bar.add(leftRight);
            JToggleButton topBottom = makeSelectableLabel("top-bottom", DockCornerPriority.topBottom);
            bg.add(topBottom);
            bar.add(topBottom);
            if (!config.isSharedDocks()) {
                JToggleButton inherited = makeSelectableLabel("inherited", null);
                bg.add(inherited);
                bar.add(inherited);
            }
            this.add(bar);
        }

        private JToggleButton makeSelectableLabel(String text, @Nullable DockCornerPriority priority) {
            var button = new JToggleButton(text);
            button.setHorizontalAlignment(SwingConstants.CENTER);

            // Only selection writes to the config. Deselection is ignored because the group always
            // deselects one button while selecting another.
            Listen.toStateChange(button, selected -> {
                if (selected) {
                    config.setCornerPriority(priority);
                }
            });

            // Objects.equals lets a null priority select "inherited". In shared-docks mode a null
            // priority leaves no button selected.
            button.setSelected(Objects.equals(config.getCornerPriority(), priority));

            return button;
        }
    }
}
