/*
 * Shows a strip of clickable tiles for up to ten of the project's own view resources, newest
 * first, each with a thumbnail and the view name. The outer panel holds a title, a collapse button
 * and the tile strip. The strip listens to the project for view resource changes, and each create,
 * delete or modify event schedules a rebuild that replaces all tiles. A custom layout places tiles
 * in one row and hides those past the available width. A press on a tile opens its view in the
 * workspace when ResourceWorkspace.shouldOpen allows it.
 */
package com.garvozo.perspective.designer.workspace.pageconfig;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.ImmutableBytes;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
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
 * A panel which shows tiles for the most recently modified views of the project; clicking a tile opens the view.
 */
class RecentlyModified extends JPanel {

    /**
     * Short date and short time style in the default locale, used only for the timestamp line of a
     * tile tooltip.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    /**
     * Fallback text for the tooltip when the last modification, its timestamp or its actor is
     * missing.
     */
    private static final String UNKNOWN = "Unknown";
    private final transient DesignerContext context;
    private final ViewWorkspace workspace;
    private final RecentViewsTiles tiles;
    private final IconButton collapseButton;
    /**
     * Stays null if the placeholder image can't be read; placeholder painting then only fills the
     * background.
     */
    private BufferedImage placeholder;

    RecentlyModified(ViewWorkspace workspace) {
        super(new MigLayout("ins 16px, gap 8px"));
        context = workspace.getContext();
        this.workspace = workspace;

        tiles = new RecentViewsTiles();
        // The initial down icon and "collapse" tooltip match the tiles being visible at start;
        // toggleCollapse keeps the two in step afterwards.
        collapseButton = new IconButton(VectorIcons.get("scrollbar-down"), "words.collapse", this::toggleCollapse);

        try {
            placeholder = ImageIO.read(RecentlyModified.class.getResource("/images/placeholder-project.png"));
        } catch (IOException ignored) {

        }

        setBackground(Color.WHITE);
        setBorder(new MatteBorder(1, 0, 0, 0, IgnitionLookAndFeel.Colors.Base500));

        add(new Header1(BundleUtil.i18n("perspective.RecentlyModified.Title")), "pushx");
        add(collapseButton);
        // hidemode 3 makes the hidden strip take no space, so collapsing shrinks the panel to its
        // header row; spanx 2 covers the title and button columns.
        add(tiles, "newline, spanx 2, pushx, growx, hidemode 3");
    }

    /**
     * The icon and tooltip are chosen from the visibility before it flips, so a visible strip gets
     * the up icon and "expand" for its coming collapsed state. The parent is revalidated and
     * repainted because this panel's preferred height changes.
     */
    private void toggleCollapse() {
        String icon = tiles.isVisible() ? "scrollbar-up" : "scrollbar-down";
        String tooltip = tiles.isVisible() ? "words.expand" : "words.collapse";
        collapseButton.setIcon(VectorIcons.get(icon));
        collapseButton.setToolTipText(BundleUtil.i18n(tooltip));
        tiles.setVisible(!tiles.isVisible());

        revalidate();
        getParent().revalidate();
        getParent().repaint();
    }

    private class RecentViewsTiles extends JPanel {

        RecentViewsTiles() {
            // Field initializers such as rebuildTilesTask have already run at this point, so the
            // constructor can call it below.
            super(null);

            setLayout(new Layout());
            setOpaque(false);

            // Every event rebuilds the whole strip, whichever views changed, since any change can
            // alter which ten views are newest.
            context.getProject().addResourceListener(new ResourceListener() {
                @Override
                public void resourcesCreated(String projectName, List<ChangeOperation.CreateResourceOperation> resources) {
                    rebuildTilesLater();
                }

                @Override
                public void resourcesDeleted(String projectName, List<ChangeOperation.DeleteResourceOperation> signatures) {
                    rebuildTilesLater();
                }

                @Override
                public void resourcesModified(String projectName, List<ChangeOperation.ModifyResourceOperation> resources) {
                    rebuildTilesLater();
                }

                @Override
                public @Nonnull ResourceFilter getResourceFilter() {
                    // Restricts the events this listener receives to view resources.
                    return ResourceFilter.newBuilder()
                        .addResourceType(ViewConfig.RESOURCE_TYPE)
                        .build();
                }
            });

            // Runs once now so tiles and the panel's visibility are set before first display;
            // later rebuilds go through rebuildTilesLater.
            rebuildTilesTask.run();
        }

        void rebuildTilesLater() {
            // Hands the rebuild to EDTUtil with a 250 ms argument instead of running it inside the
            // listener callback.
            EDTUtil.coalescingInvokeLater(rebuildTilesTask, 250);
        }

        private final Runnable rebuildTilesTask = () -> {
            // Rebuilds from scratch: old tiles are dropped and new ones re-read their thumbnails
            // and tooltips.
            removeAll();
            var project = context.getProject();

            // Inherited views are filtered out before the limit, so they never take one of the ten
            // slots.
            project.getResourcesOfType(ViewConfig.RESOURCE_TYPE).stream()
                .filter(r -> !project.isInherited(r.getResourcePath()))
                .sorted(ResourceUtil.SORT_BY_MOST_RECENT)
                .limit(10)
                .forEach(view -> add(new Tile(view)));

            // hide the whole panel when there is nothing to show
            RecentlyModified.this.setVisible(getComponentCount() > 0);

            // Revalidation makes Layout run again for the new set of tiles.
            revalidate();
            repaint();
        };

        /**
         * Single-row layout that shows only as many tiles as fit the container's width.
         */
        private class Layout implements LayoutManager {
            @Override
            public void addLayoutComponent(String name, Component comp) {
            }

            @Override
            public void removeLayoutComponent(Component comp) {
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                // The preferred size is one tile's size, so the strip asks for the width of a
                // single tile; more tiles appear only when the parent gives extra width.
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
                // Example, assuming 160 px tiles in a 500 px strip: tiles start at x 0, 168 and
                // 336 (the last ends at 496); the fourth would need 504 + 160 > 500 and is hidden.
                int width = parent.getWidth();
                int height = parent.getHeight();
                int x = 0;
                for (int c = 0; c < parent.getComponentCount(); c++) {
                    Component component = parent.getComponent(c);
                    Dimension pref = component.getPreferredSize();
                    if (x + pref.width > width) {
                        // Hidden tiles keep their old bounds; they are shown again by a later
                        // layout pass when the width grows.
                        if (component.isVisible()) {
                            component.setVisible(false);
                        }
                    } else {
                        if (!component.isVisible()) {
                            component.setVisible(true);
                        }
                        // Each tile gets the strip's full height rather than its own preferred
                        // height.
                        component.setBounds(x, 0, pref.width, height);
                        // The 8 px step matches the gap used by the outer MigLayout.
                        x = x + pref.width + 8;
                    }
                }
            }
        }

        private class Tile extends JPanel {

            private final Resource view;

            Tile(Resource view) {
                super(new MigLayout("ins 0"));
                setBackground(IgnitionLookAndFeel.Colors.Base100);
                setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base500, 1));
                this.view = view;

                // A view without a thumbnail.png entry passes null, and the thumbnail then paints
                // the placeholder.
                ImmutableBytes imageData = view.getData("thumbnail.png").orElse(null);
                Thumbnail thumbnail = new Thumbnail(imageData);
                thumbnail.setToolTipText(createLastEditTooltip(view));

                String resourceName = view.getResourceName();
                JLabel viewName = new JLabel(resourceName);
                viewName.setFont(viewName.getFont().deriveFont(Font.BOLD));
                viewName.setToolTipText(view.getFolderPath());
                viewName.setBorder(new EmptyBorder(8, 8, 8, 8));

                add(thumbnail, "pushx, growx, wrap 0");
                // wmax 125 caps the name label's width.
                add(viewName, "wmax 125, growx");

                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                // Presses are delivered to the deepest component listening for mouse events, and
                // the tooltips make the thumbnail and label such components, so each gets its own
                // listener.
                Listen.toPress(this, this::openView);
                Listen.toPress(thumbnail, this::openView);
                Listen.toPress(viewName, this::openView);
            }

            /**
             * When shouldOpen returns false the press does nothing.
             */
            void openView() {
                if (ResourceWorkspace.shouldOpen(view.getResourcePath(), context)) {
                    workspace.open(view.getResourcePath());
                }
            }

            private String createLastEditTooltip(Resource view) {
                String date = UNKNOWN;
                String actorName = UNKNOWN;
                // With no modification record both lines fall back, giving the label text followed
                // by ": Unknown", a line break, then "Unknown".
                LastModification modification = LastModification.of(view).orElse(null);
                if (modification != null) {
                    Date timeStamp = modification.timestamp();
                    if (timeStamp != null) {
                        date = DATE_FORMAT.format(timeStamp);
                    }
                    String actor = modification.actor();
                    if (actor != null) {
                        actorName = actor;
                    }
                }

                // The html prefix makes the Swing tooltip render the br tag as a line break.
                return "<html>" + BundleUtil.i18n("perspective.RecentlyModified.Info.LastEdit") + ": " + actorName + "<br>" + date;
            }

            private class Thumbnail extends JComponent {

                private transient BufferedImage image;

                /**
                 * Reused across paints; calculateInnerArea fills this rectangle in place once it
                 * exists, and it is set before any placeholder painting reads it.
                 */
                Rectangle area;

                Thumbnail(ImmutableBytes imageData) {
                    setBorder(new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base500));
                    if (imageData != null) {
                        try {
                            image = ImageIO.read(imageData.getBytesAsStream());
                        } catch (IOException ignored) {

                        }
                    }
                }

                @Override
                public Dimension getPreferredSize() {
                    // A 150 x 90 image box plus a 5 px margin on each side, 160 x 100 in all.
                    return new Dimension(150 + 5 + 5, 90 + 5 + 5);
                }

                @Override
                protected void paintComponent(Graphics graphics) {
                    super.paintComponent(graphics);
                    area = SwingUtilities.calculateInnerArea(this, area);
                    Graphics2D g = (Graphics2D) graphics;
                    if (image != null) {
                        int width = image.getWidth(null);
                        int height = image.getHeight(null);
                        if (width > 0 && height > 0) {
                            // Examples: 300 x 100 has ratio 3 > 150/90, so it becomes 150 x 50
                            // with offsetY 5 + 20 = 25; 90 x 180 becomes 45 x 90 with offsetX 5 +
                            // 52 = 57; 100 x 60 fits inside the box and is drawn unscaled at
                            // offsets 25 and 15.
                            float ratio = (float) width / (float) height;
                            final float desiredRatio = 150f / 90f;
                            final int offsetLeft = 5;
                            final int offsetTop = 5;
                            int offsetX = offsetLeft;
                            int offsetY = offsetTop;
                            int adjustedWidth = width;
                            int adjustedHeight = height;
                            if (width < 150 && height < 90) {
                                offsetX = (150 - width) / 2;
                                offsetY = (90 - height) / 2;
                            } else if (ratio > desiredRatio) {
                                adjustedWidth = 150;
                                adjustedHeight = Math.round(150 / ratio);
                                offsetY = offsetTop + (90 - adjustedHeight) / 2;
                            } else {
                                adjustedHeight = 90;
                                adjustedWidth = Math.round(90 * ratio);
                                offsetX = offsetLeft + (150 - adjustedWidth) / 2;
                            }
                            // Rounding can reach zero for extreme shapes, e.g. 1000 x 1 gives
                            // height round(0.15) = 0, so the placeholder is drawn instead.
                            if (adjustedWidth > 0 && adjustedHeight > 0) {
                                Image scaledImage = image.getScaledInstance(adjustedWidth, adjustedHeight, Image.SCALE_SMOOTH);
                                g.drawImage(scaledImage, offsetX, offsetY, adjustedWidth, adjustedHeight, this);
                            } else {
                                paintPlaceholderImage(g);
                            }
                        }
                    } else {
                        paintPlaceholderImage(g);
                    }
                }

                private void paintPlaceholderImage(Graphics2D g) {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(IgnitionLookAndFeel.Colors.Base300);
                    // Fills the inner area with a neutral colour, then centres the placeholder in
                    // the 160 x 100 box; a 64 x 64 image lands at x 48, y 18.
                    g.fill(area);
                    if (placeholder != null) {
                        int width = placeholder.getWidth(null);
                        int height = placeholder.getHeight(null);
                        int x = (150 + 10 - width) / 2;
                        int y = (90 + 10 - height) / 2;
                        g.drawImage(placeholder, x, y, width, height, this);
                    }
                }
            }
        }
    }
}
