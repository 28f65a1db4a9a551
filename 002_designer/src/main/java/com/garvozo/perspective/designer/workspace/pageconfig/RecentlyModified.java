/*
 * Shows a collapsible panel of tiles for up to ten of the project's view resources, skipping
 * folders and inherited views, in the order given by ResourceUtil.SORT_BY_MOST_RECENT. The outer
 * panel holds a header, a collapse button and a tile strip. The strip registers a project resource
 * listener filtered to view resources, and every change schedules a full rebuild through
 * EDTUtil.coalescingInvokeLater. A custom layout places tiles left to right in one row and hides
 * any tile that does not fit the width. Each tile opens its view in the workspace when pressed,
 * and paints the stored thumbnail scaled into a fixed box, or a placeholder when there is none.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.ProjectResourceListener;
import com.garvozo.ignition.common.project.resource.LastModification;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.project.DesignableProject;
import com.garvozo.ignition.gateway.project.ResourceFilter;
import com.garvozo.perspective.common.config.ViewConfig;
import com.garvozo.perspective.designer.workspace.ViewWorkspace;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A component that displays a chronologically ordered tiled list of perspective views.
 */
@SuppressWarnings("ComponentNotRegistered")
class RecentlyModified extends JPanel {

    /**
     * Formats last-edit timestamps in the tile tooltips, using the default locale's short date and
     * short time styles.
     */
    private final static DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(
        DateFormat.SHORT,
        DateFormat.SHORT
    );

    /**
     * A placeholder value shown when information about the last edit of a file is missing.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * Used to reach the project for listing views and for the ResourceWorkspace.shouldOpen check.
     */
    private final transient DesignerContext context;
    private final ViewWorkspace workspace;

    private final RecentViewsTiles tiles;

    /**
     * The icon and tooltip are swapped by toggleCollapse to describe the next action, not the
     * current state.
     */
    private final IconButton collapseButton;

    /**
     * Shared by every thumbnail of this panel. It stays null if reading fails, and then
     * paintPlaceholderImage only fills the background.
     */
    private BufferedImage placeholder;

    /**
     * @param workspace the view workspace this was created in.
     */
    RecentlyModified(ViewWorkspace workspace) {
        // Insets of 16px around the content and gaps of 8px between cells.
        super(new MigLayout("ins 16px, gap 8px"));

        context = workspace.getContext();
        this.workspace = workspace;
        tiles = new RecentViewsTiles();

        collapseButton = new IconButton(
            VectorIcons.get("scrollbar-down"),
            "words.collapse",
            this::toggleCollapse
        );

        try {
            placeholder = ImageIO.read(RecentlyModified.class.getResource("/images/placeholder-project.png"));
        } catch (IOException ignore) {
            // safe to ignore.
        }

        setBackground(Color.WHITE);
        // Draws only a 1px line along the top edge to separate this panel from the content above.
        setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));

        // Header is placed here because RecentViewTiles is not layed out as you'd expect.
        add(new Header1(BundleUtil.i18n("perspective.RecentlyModified.Title")), "pushx");
        // The header's pushx takes the spare width, which keeps this button at the right edge.
        add(collapseButton);

        // hidemode 3 makes MigLayout reserve no space for the strip while it is hidden, so
        // collapsing shrinks the panel to the header row; spanx 2 stretches it under both the
        // header and the button.
        add(tiles, "newline, spanx 2, pushx, growx, hidemode 3");
    }

    /**
     * Icon and tooltip are chosen from the visibility before it is flipped. While the tiles are
     * showing, the button becomes "scrollbar-up" with the "words.expand" tooltip, and the tiles
     * are then hidden.
     */
    private void toggleCollapse() {
        String icon = tiles.isVisible() ? "scrollbar-up" : "scrollbar-down";
        String tooltip = tiles.isVisible() ? "words.expand" : "words.collapse";
        collapseButton.setIcon(VectorIcons.get(icon));
        collapseButton.setToolTipText(BundleUtil.i18n(tooltip));
        tiles.setVisible(!tiles.isVisible());
        revalidate();
        // explicitly revalidate the parent container, since it wouldn't know this component's size has changed.
        getParent().revalidate();
        getParent().repaint();
    }

    /**
     * Row of Tile children, rebuilt from the project's view resources each time one of them
     * changes.
     */
    private class RecentViewsTiles extends JPanel {
        RecentViewsTiles() {
            super(null);
            setLayout(new Layout());
            setOpaque(false);

            // rebuild the tiles whenever views in the project change
            context.getProject().addProjectResourceListener(new ProjectResourceListener() {
                @Override
                public void resourcesCreated(
                    String projectName,
                    List<ChangeOperation.CreateResourceOperation> resources
                ) {
                    // The project name and the operations are ignored; any change rebuilds the
                    // whole strip.
                    rebuildTilesLater();
                }

                @Override
                public void resourcesDeleted(
                    String projectName,
                    List<ChangeOperation.DeleteResourceOperation> signatures
                ) {
                    rebuildTilesLater();
                }

                @Override
                public void resourcesModified(
                    String projectName,
                    List<ChangeOperation.ModifyResourceOperation> resources
                ) {
                    rebuildTilesLater();
                }

                @Nonnull
                @Override
                public ResourceFilter getResourceFilter() {
                    // Limits notifications to view resources, so changes to other resource types
                    // do not trigger a rebuild.
                    return ResourceFilter.newBuilder()
                        .addResourceType(ViewConfig.RESOURCE_TYPE)
                        .build();
                }
            });

            // Builds the first set of tiles right away. The field initializer for rebuildTilesTask
            // runs before this constructor body, so the task is already set here.
            rebuildTilesTask.run();
        }

        void rebuildTilesLater() {
            // Hands the rebuild to EDTUtil.coalescingInvokeLater with 250 instead of running it
            // inline, so the listener callbacks do no Swing work themselves.
            EDTUtil.coalescingInvokeLater(rebuildTilesTask, 250);
        }

        /**
         * Replaces every child with fresh tiles. Clearing first keeps removed or renamed views
         * from lingering.
         */
        private final Runnable rebuildTilesTask = () -> {
            removeAll();

            DesignableProject project = context.getProject();

            // Example: 15 view resources, of which 2 are folders and 1 is inherited, leave 12.
            // These are sorted, and only the first 10 become tiles.
            project.getResourcesOfType(ViewConfig.RESOURCE_TYPE)
                .stream()
                .filter(r -> !r.isFolder())
                .filter(r -> !project.isInherited(r.getResourcePath()))
                .sorted(ResourceUtil.SORT_BY_MOST_RECENT)
                .limit(10)
                .forEach(view -> add(new Tile(view)));

            // When no views remain, the whole outer panel is hidden, not just the strip.
            RecentlyModified.this.setVisible(getComponentCount() > 0);

            // Children were replaced, so layout has to run again before the new tiles get bounds
            // and are painted.
            revalidate();
            repaint();
        };

        private class Layout implements LayoutManager {

            @Override
            public void addLayoutComponent(String name, Component comp) {}

            @Override
            public void removeLayoutComponent(Component comp) {}

            /**
             * Only the first tile sets the preferred size. The strip therefore asks for one tile's
             * width and height, and any extra width is filled by layoutContainer with as many
             * tiles as fit.
             */
            @Override
            public Dimension preferredLayoutSize(Container parent) {
                if (parent.getComponentCount() > 0) {
                    return parent.getComponent(0).getPreferredSize();
                }

                return new Dimension(0, 0);
            }

            @Override
            public Dimension minimumLayoutSize(Container parent) {
                return preferredLayoutSize(parent);
            }

            @Override
            public void layoutContainer(Container parent) {
                // Example: in a 500px-wide strip with tiles 162px wide, tiles land at x=0 and
                // x=170. The third would end at 502 and is hidden, and so are the rest, because x
                // does not advance for a hidden tile.
                int width = parent.getWidth();
                int height = parent.getHeight();

                int x = 0;

                for (int c = 0; c < parent.getComponentCount(); c++) {
                    Component component = parent.getComponent(c);
                    Dimension pref = component.getPreferredSize();

                    // A skipped tile does not move x, so a later, narrower tile can still fit in
                    // the remaining space.
                    if (x + pref.width > width) {
                        if (component.isVisible()) {
                            component.setVisible(false);
                        }
                        continue;
                    } else {
                        if (!component.isVisible()) {
                            component.setVisible(true);
                        }
                    }

                    // Every tile is stretched to the strip's full height and followed by an 8px
                    // gap.
                    component.setBounds(x, 0, pref.width, height);

                    x += (pref.width + 8);
                }
            }
        }

        private class Tile extends JPanel {

            private final ProjectResource view;

            Tile(ProjectResource view) {
                super(new MigLayout("ins 0"));

                setBackground(IgnitionLookAndFeel.Colors.Base100);
                setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500, 1));

                this.view = view;

                // May be null when the view has no stored thumbnail; Thumbnail then paints the
                // placeholder.
                byte[] imageData = view.getData("thumbnail.png");
                Thumbnail thumbnail = new Thumbnail(imageData);
                thumbnail.setToolTipText(createLastEditTooltip(view));

                String resourceName = view.getResourceName();

                JLabel viewName = new JLabel(resourceName);
                viewName.setFont(viewName.getFont().deriveFont(Font.BOLD));
                // The folder path is shown on hover, which tells apart views that share a name.
                viewName.setToolTipText(view.getFolderPath());
                viewName.setBorder(new EmptyBorder(8, 8, 8, 8));

                add(thumbnail, "pushx, growx, wrap 0");
                // wmax 125 caps the name label's width so a long name cannot widen the tile beyond
                // the thumbnail.
                add(viewName, "wmax 125, growx");

                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

                // Each part gets its own press listener. The thumbnail and the label both have
                // tooltips, which register mouse listeners on them, so presses on them would not
                // reach the tile.
                Listen.toPress(this, this::openView);
                Listen.toPress(thumbnail, this::openView);
                Listen.toPress(viewName, this::openView);
            }

            void openView() {
                // The view opens only if ResourceWorkspace.shouldOpen approves its path for this
                // context.
                if (ResourceWorkspace.shouldOpen(view.getResourcePath(), context)) {
                    workspace.open(view.getResourcePath());
                }
            }

            /**
             * Builds an HTML tooltip with the actor on the first line and the date on the second.
             * Any missing part shows as "Unknown", for example "<html>…: Unknown<br>Unknown" when
             * the resource has no lastModification attribute.
             */
            private String createLastEditTooltip(ProjectResource view) {
                String date = UNKNOWN;
                String actorName = UNKNOWN;

                // An absent attribute is passed on as null; a null result is handled by the check
                // below.
                LastModification modification = LastModification.fromJson(
                    (JsonElement) view.getAttribute("lastModification").orElse(null));

                if (modification != null) {
                    Date timeStamp = modification.getTimestamp();

                    if (timeStamp != null) {
                        date = DATE_FORMAT.format(timeStamp);
                    }

                    String actor = modification.getActor();
                    if (actor != null) {
                        actorName = actor;
                    }
                }

                return "<html>" + BundleUtil.i18n("perspective.RecentlyModified.Info.LastEdit") +
                    ": " + actorName +
                    "<br>" + date;
            }

            @SuppressWarnings("NullableProblems")
            private class Thumbnail extends JComponent {

                /**
                 * Inner area without the border, recomputed on each paint and reused to avoid
                 * allocation. paintPlaceholderImage fills it, so it relies on paintComponent
                 * setting it first.
                 */
                Rectangle area;

                /**
                 * Null when there is no data or ImageIO cannot decode it, since ImageIO.read
                 * returns null for an unrecognised format.
                 */
                private transient BufferedImage image;

                Thumbnail(byte[] imageData) {
                    setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));

                    if (imageData != null) {
                        try {
                            image = ImageIO.read(new ByteArrayInputStream(imageData));
                        } catch (IOException ignore) {}
                    }
                }

                @Override
                public Dimension getPreferredSize() {
                    // Fixed 160x100 tile image area; the scaling code fits images into a 150x90
                    // box inset by 5px.
                    return new Dimension(160, 100);
                }

                @Override
                protected void paintComponent(Graphics graphics) {
                    super.paintComponent(graphics);

                    area = SwingUtilities.calculateInnerArea(this, area);
                    Graphics2D g = (Graphics2D) graphics;

                    int width;
                    int height;

                    if (image != null) {
                        width = image.getWidth(null);
                        height = image.getHeight(null);

                        // If either dimension is zero or less, nothing at all is drawn, not even
                        // the placeholder.
                        if (width > 0 && height > 0) {
                            // Example: a 300x100 image has ratio 3, above 150/90, so it is drawn
                            // at 150x50 at (5, 25). A 100x200 image is drawn at 45x90 at (57, 5).
                            // A 100x60 image is smaller than the box, so it keeps its own size at
                            // (25, 15).
                            float ratio = (float) width / height;
                            float desiredRatio = 150f / 90f;

                            int offsetX = 5;
                            int offsetY = 5;

                            int adjustedWidth = width;
                            int adjustedHeight = height;

                            if (width < 150 && height < 90) {
                                offsetX = (150 - width) / 2;
                                offsetY = (90 - height) / 2;
                            } else if (ratio > desiredRatio) {
                                adjustedWidth = 150;
                                adjustedHeight = Math.round(150f / ratio);
                                offsetY += (90 - adjustedHeight) / 2;
                            } else {
                                adjustedHeight = 90;
                                adjustedWidth = Math.round(90f * ratio);
                                offsetX += (150 - adjustedWidth) / 2;
                            }

                            // Rounding can give zero, e.g. 10000x1 scales to a height of 0, and
                            // the placeholder is drawn instead.
                            if (adjustedWidth > 0 && adjustedHeight > 0) {
                                Image scaledImage = image.getScaledInstance(
                                    adjustedWidth,
                                    adjustedHeight,
                                    Image.SCALE_SMOOTH
                                );

                                g.drawImage(scaledImage, offsetX, offsetY, adjustedWidth, adjustedHeight, this);
                            } else {
                                paintPlaceholderImage(g);
                            }
                        }

                    } else {
                        paintPlaceholderImage(g);
                    }
                }

                /**
                 * Fills the inner area, then draws the placeholder at its own size, centred in the
                 * 160x100 preferred box.
                 */
                private void paintPlaceholderImage(Graphics2D g) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(IgnitionLookAndFeel.Colors.Base300);
                    g.fill(area);

                    if (placeholder != null) {
                        int width = placeholder.getWidth(null);
                        int height = placeholder.getHeight(null);

                        int x = (160 - width) / 2;
                        int y = (100 - height) / 2;

                        g.drawImage(placeholder, x, y, width, height, this);
                    }
                }
            }
        }
    }
}
