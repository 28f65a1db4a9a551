/*
 * Edits the list of views docked to one side of a page and shows each docked view as a thumbnail.
 * Views inherited from the shared page come first and are tinted and read-only; the page's own
 * views follow and open an editor popup when pressed. Adding a view through BrowseViewsPopup,
 * removing one and editing one each build a new list and hand it to setDockedViews. That method
 * stores the list, writes it back to the page through setSide and triggers recreateUi to rebuild
 * the thumbnails. Left and right sides stack thumbnails vertically and scroll vertically, while
 * top and bottom lay them in a row and scroll horizontally.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Streams;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.BottomButtonPanel;
import com.garvozo.perspective.common.config.DockedViewConfig;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.SimpleScrollPane;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.StrokeBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A set of {@link DockedViewThumbnail}s with an add button for configuring the docked views of one side of a page.
 */
public class DockSideEditor extends JPanel {

    /**
     * Dash pattern of 3 units on and 3 off, drawn around the add button.
     */
    private static final BasicStroke DASHED = new BasicStroke(1.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[]{3.0f, 3.0f}, 0.0f);
    /**
     * Vertical nudges for the editor popup: down 3 pixels when it opens below the thumbnail's top
     * edge, up 3 otherwise.
     */
    private static final int DOCKED_VIEW_EDITOR_TOP_OFFSET = 3;
    private static final int DOCKED_VIEW_EDITOR_BOTTOM_OFFSET = -3;
    private static final VectorIcon EDIT_ICON = VectorIcons.get("edit");
    private static final VectorIcon GLOBAL_ICON = VectorIcons.get("translations");

    private static final Color INHERITED_BG = new Color(0xAAB5BE);
    private static final Color SELECTED_COLOR = new Color(0xFDFEFE);

    private final ViewWorkspace workspace;
    private final DockSide side;
    private final JideButton addButton;
    private final EditablePageConfig page;

    private JPanel content;
    /**
     * The page's own views for this side. Each change replaces the whole list rather than mutating
     * it, and after the first change the stored list is unmodifiable.
     */
    private List<DockedViewConfig> dockedViews;
    /**
     * Fixed for the editor's lifetime; empty when page.isSharedDocks() is true.
     */
    private List<DockedViewConfig> sharedDockedViews;
    /**
     * Guava's memoize builds the browse popup on the first add click and reuses it afterwards.
     */
    private final Supplier<BrowseViewsPopup> viewPopup;


    DockSideEditor(ViewWorkspace workspace,
                   DockSide side,
                   EditablePageConfig page,
                   EditablePageConfig sharedPage) {

        setOpaque(false);

        this.workspace = workspace;
        this.page = page;
        this.side = side;

        String contentLayoutConstraints = "ins 0";
        String contentColumnConstraints = "";
        // Each case sets the outer alignment for its edge and reads the page's list for that side,
        // putting an empty list in place of null so later streams never see null; right also
        // right-aligns the content column.
        switch (side) {
            case top:
                setLayout(new MigLayout("ins 0, ax 50%", "align 50%", "[]20[]"));
                dockedViews = Objects.requireNonNullElse(page.top, new ArrayList<>());
                sharedDockedViews = getSharedDockedViews(page, sharedPage.top);
                break;
            case bottom:
                setLayout(new MigLayout("ins 0, ax 50%, ay 100%", "align 50%", "[]20[]"));
                dockedViews = Objects.requireNonNullElse(page.bottom, new ArrayList<>());
                sharedDockedViews = getSharedDockedViews(page, sharedPage.bottom);
                break;
            case left:
                setLayout(new MigLayout("ins 0, ay 50%"));
                dockedViews = Objects.requireNonNullElse(page.left, new ArrayList<>());
                sharedDockedViews = getSharedDockedViews(page, sharedPage.left);
                break;
            case right:
                setLayout(new MigLayout("ins 0, ax 100%, ay 50%", "align 100%"));
                contentColumnConstraints = "align 100%";
                dockedViews = Objects.requireNonNullElse(page.right, new ArrayList<>());
                sharedDockedViews = getSharedDockedViews(page, sharedPage.right);
                break;
            default:
                throw new IllegalArgumentException(side.toString());
        }
        this.content = new JPanel(new MigLayout(contentLayoutConstraints, contentColumnConstraints));
        this.content.setBorder(null);
        this.content.setOpaque(false);

        // The popup's chosen view path goes to addDockedView.
        viewPopup = Suppliers.memoize(() -> new BrowseViewsPopup(workspace, this::addDockedView));
        addButton = new JideButton(new BaseAction("Actions.Add", JideToolbarButton.ADD_ICON) {
            @Override public void actionPerformed(ActionEvent e) {
                // Anchors the browse popup to the add button.
                viewPopup.get().showPopup(addButton);
            }
        });
        addButton.setBackground(AbstractEditorFrame.GRAY1);
        addButton.setBorder(new CompoundBorder(new StrokeBorder(DASHED), new EmptyBorder(5, 5, 5, 5)));
        addButton.setFocusable(false);

        recreateUi();
    }

    private static List<DockedViewConfig> getSharedDockedViews(EditablePageConfig page, List<DockedViewConfig> side) {
        // When the page uses shared docks, no inherited docks are shown; just an initialized empty list.
        return page.isSharedDocks() ? new ArrayList<>() : Objects.requireNonNullElse(side, new ArrayList<>());
    }

    /**
     * Rejects a path that is already docked on this side with an info dialog; otherwise it appends
     * a fresh config. Example: with [A, B], choosing C gives [A, B, C], while choosing A leaves
     * the list unchanged and shows the error.
     */
    private void addDockedView(String path) {
        Optional<DockedViewConfig> existing = dockedViews
                .stream()
                .filter(v -> path.equals(v.getViewPath()))
                .findAny();
        if (existing.isPresent()) {
            ErrorUtil.showInfo(this, BundleUtil.i18n("perspective.DockSideEditor.DuplicateError"), BundleUtil.i18n("words.error"));
        } else {
            DockedViewConfig newView = new DockedViewConfig(path);
            setDockedViews(Streams
                .concat(dockedViews.stream(), Stream.of(newView))
                .collect(Collectors.toList()));
        }
    }

    private void removeDockedView(String path) {
        // Only an explicit TRUE from the confirm dialog removes anything; false or null keeps the
        // list. Every entry with that path is filtered out.
        if (Boolean.TRUE.equals(ErrorUtil.showConfirm(this, BundleUtil.i18n("perspective.DockSideEditor.ConfirmRemove"), BundleUtil.i18n("words.remove")))) {
            setDockedViews(dockedViews
                .stream()
                .filter(v -> !v.getViewPath().equals(path))
                .collect(Collectors.toList())
            );
        }
    }

    /**
     * Replaces the entry at index and drops other entries that share the new path. Example: [A, B,
     * C] with index 0 set to a config for C gives copy [C', B, C], duplicates [C], and result [C',
     * B].
     */
    private void updateDockedView(int index, DockedViewConfig newConfig) {
        List<DockedViewConfig> copy = new ArrayList<>(dockedViews);
        copy.set(index, newConfig);

        // Remove other entries with newConfig's path so no duplicates are created.
        List<DockedViewConfig> duplicates = copy.stream().filter(
            config -> config != newConfig && Objects.equals(newConfig.getViewPath(), config.getViewPath())
        ).collect(Collectors.toList());
        copy.removeAll(duplicates);

        setDockedViews(copy);
    }

    /**
     * Wraps the new list as unmodifiable, pushes it to the page so the edit is recorded, then
     * rebuilds this side's thumbnails.
     */
    private void setDockedViews(List<DockedViewConfig> dockedViews) {
        this.dockedViews = Collections.unmodifiableList(dockedViews);
        page.setSide(side, this.dockedViews);
        recreateLater.run();
    }

    private final Runnable recreateLater = EDTUtil.memoize(this::recreateUi);

    /**
     * Rebuilds the thumbnails, scroll pane and add button for this side.
     */
    private void recreateUi() {
        // Both panels are cleared because the scroll pane and add button are added again on each
        // rebuild.
        content.removeAll();
        removeAll();

        if (side == DockSide.bottom) {
            // On the bottom side the add button sits above the thumbnails. Its span is at least 1,
            // so with no views it still lays out; three views give "spanx 3, wrap".
            add(addButton, String.format("spanx %d, wrap", Math.max(1, dockedViews.size())));
        }

        int sharedIndex = 0;
        // Separate counters keep each own view's index equal to its position in dockedViews, which
        // updateDockedView relies on. Two shared and three own views give shared 0, 1 and own 0,
        // 1, 2.
        int index = 0;
        for (DockedViewConfig config : sharedDockedViews) {
            if (side.leftOrRight()) {
                // Wrapping after each thumbnail stacks them in one column for left and right; top
                // and bottom keep them on a single row.
                content.add(new DockedViewThumbnail(sharedIndex++, config, true), "wrap");
            } else {
                content.add(new DockedViewThumbnail(sharedIndex++, config, true));
            }
        }

        for (DockedViewConfig config : dockedViews) {
            if (side.leftOrRight()) {
                content.add(new DockedViewThumbnail(index++, config, false), "wrap");
            } else {
                content.add(new DockedViewThumbnail(index++, config, false));
            }
        }

        if (side.leftOrRight()) {
            SimpleScrollPane scrollPane = new SimpleScrollPane(content, SimpleScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, SimpleScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setBorder(null);
            scrollPane.setRepeatDelay(25);
            // The scroll pane wraps, so the add button added for left and right falls on the row
            // below it.
            add(scrollPane, "wrap");
        } else {
            SimpleScrollPane scrollPane = new SimpleScrollPane(content, SimpleScrollPane.VERTICAL_SCROLLBAR_NEVER, SimpleScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            scrollPane.setOpaque(false);
            scrollPane.getViewport().setOpaque(false);
            scrollPane.setBorder(null);
            scrollPane.setRepeatDelay(25);
            add(scrollPane);
        }

        if (side == DockSide.top) {
            // On the top side the add button goes on a new row below the thumbnails, with the same
            // minimum span of 1.
            add(addButton, String.format("newline, spanx %d", Math.max(1, dockedViews.size())));
        }
        if (side.leftOrRight()) {
            add(addButton);
        }

        revalidate();
        repaint();
    }


    /**
     * One docked view's tile; own views get an edit button and an editor popup, while inherited
     * ones are display only.
     */
    private class DockedViewThumbnail extends JPanel {

        private final int index;
        private final DockedViewConfig view;

        DockedViewThumbnail(int index, DockedViewConfig view, boolean shared) {
            super(new FlowLayout());
            setBackground(AbstractEditorFrame.GRAY1);
            setBorder(new LineBorder(AbstractEditorFrame.GRAY4));

            // position in the docked view list and the config shown by this thumbnail
            this.index = index;
            this.view = view;

            // Shows only the last path segment, shortened by abbreviate when over 20 characters.
            // "Nav/Menus/SideMenu" shows "SideMenu", and a path with no non-empty segments shows
            // "?".
            List<String> parts = Arrays.asList(StringUtils.split(view.getViewPath(), '/'));
            String name = "?";
            if (!parts.isEmpty()) {
                name = StringUtils.abbreviate(parts.get(parts.size() - 1), 20);
            }
            JLabel nameLabel = new JLabel(name);
            // The full path appears as a tooltip only when the view sits inside a folder.
            if (parts.size() > 1) {
                nameLabel.setToolTipText(view.getViewPath());
            }
            add(nameLabel);

            // Inherited views get the global icon and the tinted background, and no press
            // handlers, so they cannot be edited here.
            if (shared) {
                nameLabel.setIcon(GLOBAL_ICON);
                nameLabel.setIconTextGap(5);
                nameLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
                setBackground(INHERITED_BG);
            } else {
                nameLabel.setBorder(new EmptyBorder(0, 0, 0, 5));
                IconButton editIconButton = new IconButton(EDIT_ICON, "words.edit");
                add(editIconButton);
                Listen.toPress(editIconButton, this::onPress);
                // Pressing either the edit icon or the tile itself toggles the editor popup.
                Listen.toPress(this, this::onPress);
            }
        }

        /**
         * Highlights the tile while its editor popup is open; the popup's visibility listeners
         * call it.
         */
        private void setSelected(boolean selected) {
            setBackground(selected ? SELECTED_COLOR : AbstractEditorFrame.GRAY1);
        }

        /**
         * This supplier avoids creating the popup for non-editable thumbnails
         */
        private final Supplier<DockedViewEditorPopup> popup = Suppliers.memoize(DockedViewEditorPopup::new);

        private void onPress() {
            popup.get().toggle();
        }

        /**
         * Popup holding a DockedViewEditor for this tile's config, with a header, a remove link
         * and the bottom buttons.
         */
        private class DockedViewEditorPopup {

            DockedViewEditor editor;
            JidePopup popup;

            DockedViewEditorPopup() {

                popup = new JidePopup() {
                    @Override protected Point getPopupLocation(Point point, Dimension size, Component owner) {
                        Point ownerLocation = owner.getLocationOnScreen();
                        Point popupLocation = super.getPopupLocation(point, size, owner);

                        // Example: with the owner at y=100, a computed y of 140 becomes 143 and a
                        // computed y of 60 becomes 57, leaving a small gap from the tile.
                        int heightOffset = popupLocation.y > ownerLocation.y
                                           ? DOCKED_VIEW_EDITOR_TOP_OFFSET
                                           : DOCKED_VIEW_EDITOR_BOTTOM_OFFSET;
                        popupLocation.translate(0, heightOffset);
                        return popupLocation;
                    }
                };

                JLabel header = new HeaderLabel(BundleUtil.i18n("perspective.DockedViewEditorPopup.Header"));
                header.setOpaque(true);
                header.setBackground(AbstractEditorFrame.GRAY2);
                header.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500), new EmptyBorder(2, 2, 2, 2)));

                JPanel footer = new JPanel(new MigLayout("ins 8 16 8 8, gap 0", "[]push[]"));

                LinkButton removeButton = new LinkButton(new AbstractAction(BundleUtil.i18n("words.remove")) {
                    @Override public void actionPerformed(ActionEvent e) {
                        // Removes by view path after confirmation, which rebuilds the whole side.
                        removeDockedView(view.getViewPath());
                    }
                });
                removeButton.setMouseUpColor(IgnitionLookAndFeel.Colors.IconDefault);
                footer.add(removeButton);

                // apply is passed as the first callback and popup hiding as the second.
                BottomButtonPanel buttonPanel = new BottomButtonPanel(this::apply, popup::hidePopup) {
                    @Override
                    protected JButton createApplyButton() {
                        // not using an apply button
                        return null;
                    }
                };
                buttonPanel.setBorder(null);
                footer.add(buttonPanel);
                footer.setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));

                // The editor starts from this tile's config and is told which side it is on.
                editor = new DockedViewEditor(workspace.getContext(), view, side);

                JPanel panel = new JPanel(new MigLayout("ins 0, gap 0"));
                panel.add(header, "h pref+4, growx, wrap");
                panel.add(editor, "push, grow, wrap");
                panel.add(footer, "growx");

                popup.setContentPane(panel);
                popup.setPopupBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500));
                popup.setDefaultFocusComponent(editor.getDefaultFocusComponent());
                Listen.toPopupMenu(popup)
                    .onWillBecomeVisible(() -> setSelected(true))
                    .onWillBecomeInvisible(() -> setSelected(false));
            }

            /**
             * Does nothing when the editor yields no config; otherwise it replaces the entry at
             * this tile's index, which triggers a rebuild of the side.
             */
            private void apply() {
                editor.getDockedViewConfig().ifPresent(
                    newConfig -> updateDockedView(index, newConfig)
                );
            }

            void toggle() {
                // The owner is set before each show so the popup anchors to this tile; a second
                // press hides it.
                popup.setOwner(DockedViewThumbnail.this);
                if (popup.isPopupVisible()) {
                    popup.hidePopup();
                } else {
                    popup.showPopup();
                }
            }
        }

    }

}
