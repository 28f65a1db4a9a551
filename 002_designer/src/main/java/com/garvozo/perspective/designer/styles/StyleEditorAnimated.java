/*
 * Builds the editor for an animated style variant, with three parts: a grid of animation options,
 * a row of keyframe selectors, and a holder that shows the declaration editor of the selected
 * keyframe. The row has fixed 0% and 100% stops at its ends and draggable intermediate stops
 * between them. The selection lives in selectedKeyframe and is broadcast as a "selectedKeyframe"
 * property change, which every selector listens for so it can redraw its border and fill. Nothing
 * is written back until commit. commit builds a fresh AnimationConfig from the options panel and
 * from each selector's editor, keyed by percentage, and clears the plain style.
 */
package com.garvozo.perspective.designer.styles;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.perspective.common.config.styles.AnimationConfig;
import com.garvozo.perspective.common.config.styles.AnimationDirection;
import com.garvozo.perspective.common.config.styles.AnimationFillMode;
import com.garvozo.perspective.common.config.styles.KeyFramesConfig;
import com.garvozo.perspective.common.config.styles.StyleDeclarations;
import com.garvozo.perspective.common.config.styles.StyleVariantConfig;
import com.garvozo.perspective.designer.styles.attributes.AnimationTimingFunction;
import com.garvozo.perspective.designer.styles.editors.EditableDropdownEditor;
import com.garvozo.perspective.designer.ui.AbstractEditorFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

class StyleEditorAnimated extends StyleEditorBase {

    private AnimationOptionsPanel optionsPanel;

    /**
     * Set to keyFrame0 by the constructor. Later calls to setSelectedKeyFrame only ever pass a
     * live selector, and removing the selected stop falls back to keyFrame0.
     */
    private KeyframeSelector selectedKeyframe;
    private FixedKeyframeSelector keyFrame0;
    private FixedKeyframeSelector keyFrame100;
    /**
     * Displays the DeclarationBlockEditor of the selected keyframe; setSelectedKeyFrame swaps its
     * content.
     */
    private final HolderPanel<DeclarationBlockEditor> keyframeHolder;

    private final IntermediateKeyframePanel intermediateStops;

    StyleEditorAnimated(AnimationConfig animation) {
        super(new MigLayout("ins 0"));

        optionsPanel = new AnimationOptionsPanel(animation);

        keyframeHolder = new HolderPanel<>(null, null);
        keyframeHolder.setOpaque(false);
        keyframeHolder.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

        // computeIfAbsent guarantees that 0% and 100% entries exist. If either is missing, an
        // empty StyleDeclarations is inserted into the map of the passed-in config itself.
        keyFrame0 = new FixedKeyframeSelector(0, animation.keyframes.computeIfAbsent(0, k -> new StyleDeclarations()));
        keyFrame100 = new FixedKeyframeSelector(100, animation.keyframes.computeIfAbsent(100, k -> new StyleDeclarations()));
        // Both fixed selectors have already registered their listeners, so they repaint as
        // selected and unselected right away. The intermediate panel does not exist yet.
        setSelectedKeyFrame(keyFrame0);

        intermediateStops = new IntermediateKeyframePanel();
        // Every key other than 0 and 100 becomes an adjustable stop, added in the map's iteration
        // order.
        animation.keyframes.entrySet()
            .stream()
            .filter(e -> e.getKey() != 0 && e.getKey() != 100)
            .forEach(e -> intermediateStops.addStop(e.getKey(), e.getValue()));


        // Three columns: the options span the top row, the middle row is 0% stop, stretching
        // intermediate track, 100% stop, and the editor holder fills the remaining height.
        add(optionsPanel, "spanx 3, growx, wrap");
        add(keyFrame0, "hmin 25px");
        add(intermediateStops, "pushx, grow");
        add(keyFrame100, "wrap");
        add(keyframeHolder, "spanx 3, pushy, grow");
    }


    private void setSelectedKeyFrame(KeyframeSelector keyframe) {
        // The selectors do not override equals, so this is an identity check, and reselecting the
        // current stop does nothing.
        if (!Objects.equals(selectedKeyframe, keyframe)) {
            KeyframeSelector old = selectedKeyframe;
            selectedKeyframe = keyframe;

            // The field is assigned before firing because each listener's updateSelectionState
            // compares selectedKeyframe with itself.
            firePropertyChange("selectedKeyframe", old, keyframe);

            keyframeHolder.setComponent(keyframe.getEditor());
        }
    }

    @Override
    void commit(StyleVariantConfig config) {
        AnimationConfig animation = new AnimationConfig();
        optionsPanel.commit(animation);

        // The list order is 0%, the intermediate stops in component order, then 100%. Order
        // matters only when two entries share a percentage.
        List<KeyframeSelector> stops = new LinkedList<>();
        stops.add(keyFrame0);
        stops.addAll(intermediateStops.getStops());
        stops.add(keyFrame100);

        // Each put overwrites an earlier entry with the same key. If two intermediate stops are
        // both dragged to 40%, the one later in the panel's component order keeps its
        // declarations. The TreeMap::putAll combiner is only used by parallel streams.
        animation.keyframes = stops.stream().collect(
            KeyFramesConfig::new,
            (frames, selector) -> frames.put(selector.getKeyframe(), selector.getEditor().getDeclarationBlock()),
            TreeMap::putAll
        );

        config.animation = animation;
        // Clearing style leaves the animation as the variant's only content, the reverse of what
        // StyleEditorStandard.commit does.
        config.style = null;
    }


    /**
     * Two rows of header labels above three columns of controls; commit copies the controls'
     * current values into a given AnimationConfig.
     */
    private class AnimationOptionsPanel extends JPanel {

        /**
         * Optional sign, digits, optional fraction, then "s" or "ms". For example "1.5s" and
         * "-200ms" match, while ".5s" and "2" do not.
         */
        private final Pattern timePattern = Pattern.compile("^[-+]?\\d+(\\.\\d+)?m?s$");
        /**
         * Unsigned number with optional fraction, such as "3" or "2.5". The word "infinite" is
         * handled by the checkbox instead.
         */
        private final Pattern numberPattern = Pattern.compile("^\\d+(\\.\\d+)?$");

        private final ValidatedTextField duration;

        private final ValidatedTextField delay;
        private final ValidatedTextField iterationCount;
        private final JCheckBox iterationInfinite;

        private final EditableDropdownEditor<AnimationTimingFunction> timing;
        private final JComboBox<AnimationFillMode> fillMode;
        private final JComboBox<AnimationDirection> direction;

        AnimationOptionsPanel(AnimationConfig animation) {
            super(new MigLayout("ins 0, gapx 20px"));
            setOpaque(false);

            // For "infinite", the checkbox starts checked and the count field is given "1" as a
            // placeholder, since that text is not stored while the box is checked.
            boolean infinite = "infinite".equals(animation.iterationCount);
            String count = infinite ? "1" : animation.iterationCount;

            duration = new RegexValidatedField(
                animation.duration,
                timePattern,
                "perspective.NamedStyles.InvalidTime"
            );

            // The count field is an explicit 3-column JTextField, which keeps it narrow enough to
            // share a cell with the checkbox.
            iterationCount = new RegexValidatedField(
                new JTextField(count, 3),
                numberPattern,
                "perspective.NamedStyles.InvalidCount"
            );

            iterationInfinite = new JCheckBox("infinite", infinite);
            iterationInfinite.setOpaque(false);

            timing = new EditableDropdownEditor<>(
                null,
                AnimationTimingFunction.values()
            );
            timing.setValue(animation.timingFunction);

            delay = new RegexValidatedField(
                animation.delay,
                timePattern,
                "perspective.NamedStyles.InvalidTime"
            );

            fillMode = new JComboBox<>(AnimationFillMode.values());
            fillMode.setSelectedItem(animation.fillMode);

            direction = new JComboBox<>(AnimationDirection.values());
            direction.setSelectedItem(animation.direction);


            add(HeaderLabel.forKey("perspective.NamedStyles.Duration"));
            add(HeaderLabel.forKey("perspective.NamedStyles.Direction"));
            // "wrap 0" ends the header row with no gap, so each header sits directly above its
            // control.
            add(HeaderLabel.forKey("perspective.NamedStyles.Iterations"), "wrap 0");

            add(duration, "gapleft 4px");
            add(direction, "gapleft 4px");
            // "split 2" places the count field and the infinite checkbox in the same cell.
            add(iterationCount, "gapleft 4px, split 2");
            add(iterationInfinite, "wrap");

            add(HeaderLabel.forKey("perspective.NamedStyles.Timing"));
            add(HeaderLabel.forKey("perspective.NamedStyles.Delay"));
            add(HeaderLabel.forKey("perspective.NamedStyles.FillMode"), "wrap 0");

            add(timing.getComponent(), "gapleft 4px");
            add(delay, "gapleft 4px");
            add(fillMode);

            // Sets the initial enabled state; the listener below keeps the field disabled whenever
            // the checkbox is checked.
            iterationCount.setEnabled(!infinite);

            Listen.toStateChange(iterationInfinite, selected -> iterationCount.setEnabled(!selected));
        }

        public void commit(AnimationConfig animation) {
            animation.duration = duration.getField().getText();
            animation.direction = (AnimationDirection) direction.getSelectedItem();

            // When infinite is checked, the typed count is discarded and the literal "infinite" is
            // stored.
            animation.iterationCount = (iterationInfinite.isSelected())
                ? "infinite"
                : iterationCount.getField().getText();

            animation.timingFunction = timing.getValue();
            animation.delay = delay.getField().getText();
            animation.fillMode = (AnimationFillMode) fillMode.getSelectedItem();
        }

    }

    /**
     * Common base for the fixed and adjustable stops. It paints its own fill and border from the
     * selection state, and subclasses supply the percentage and the editor that the holder shows.
     */
    private abstract class KeyframeSelector extends JPanel implements PropertyChangeListener {
        private boolean selected = false;
        /**
         * Reused by calculateInnerArea on each paint to hold the area inside the border.
         */
        private Rectangle area;

        KeyframeSelector(LayoutManager layout) {
            super(layout);
            setPreferredSize(STOP_DIMENSION);
            // Deferred until the object is fully built, so that even stops that are never selected
            // get STOP_UNSELECTED.
            EventQueue.invokeLater(this::updateSelectionState);
            // Registered only for the "selectedKeyframe" property of the outer editor.
            StyleEditorAnimated.this.addPropertyChangeListener("selectedKeyframe", this);
        }

        abstract DeclarationBlockEditor getEditor();

        abstract int getKeyframe();

        protected void updateSelectionState() {
            selected = selectedKeyframe == this;
            // Both borders have the same insets (see STOP_SELECTED), so toggling selection does
            // not shift the label.
            setBorder(selected
                ? STOP_SELECTED
                : STOP_UNSELECTED);
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            super.paintComponent(graphics);

            Graphics2D g = (Graphics2D) graphics;

            // The inner area excludes the border, so the fill never covers the selection bar.
            area = SwingUtilities.calculateInnerArea(this, area);

            g.setPaint(selected ? SelectableLabel.SELECTED_PAINT : SelectableLabel.UNSELECTED_PAINT);
            g.fill(area);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            updateSelectionState();
        }
    }

    /**
     * Track for the 1–99% stops. A custom Layout positions each child by its percentage, a grey
     * line is drawn across the middle, and a popup adds a stop where it was opened.
     */
    private class IntermediateKeyframePanel extends JPanel {

        IntermediateKeyframePanel() {
            setOpaque(false);
            setLayout(new Layout());

            addMouseListener(new CommonMouseAdapter() {
                @Override
                protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                    // On a 400px-wide panel, a popup at x=100 offers "Add Stop at 25%".
                    int keyframe = java2dToKeyframe(point.x);
                    JPopupMenu menu = new JPopupMenu();
                    menu.add(new AddStopAction(keyframe));

                    menu.show(IntermediateKeyframePanel.this, point.x, point.y);
                    super.onPopupTrigger(event, point, modifiers);
                }
            });

        }

        public Collection<KeyframeSelector> getStops() {
            // Returns the stops in component (insertion) order, not sorted by percentage. The cast
            // holds because addStop is the only place children are added.
            List<KeyframeSelector> stops = new ArrayList<>(getComponentCount());

            for (Component c : getComponents()) {
                stops.add((AdjustableKeyframeSelector) c);
            }

            return stops;
        }

        /**
         * Existing percentages are not checked, so two stops may hold the same value.
         */
        public AdjustableKeyframeSelector addStop(int pct, StyleDeclarations style) {
            AdjustableKeyframeSelector stop = new AdjustableKeyframeSelector(pct, style);
            add(stop);

            // revalidate makes Layout place the new child; without it the stop would stay at zero
            // size.
            revalidate();
            repaint();

            return stop;
        }

        class AddStopAction extends AbstractAction {
            final int pct;
            AddStopAction(int pct) {
                super("Add Stop at " + pct + "%");

                this.pct = pct;
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                AdjustableKeyframeSelector stop = addStop(pct, new StyleDeclarations());
                // Selecting the new stop opens its empty editor straight away.
                setSelectedKeyFrame(stop);
            }
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Children paint after paintComponent, so the line runs beneath the stops.
            super.paintComponent(graphics);

            Graphics2D g = (Graphics2D) graphics;
            g.setPaint(Color.GRAY);
            g.setStroke(DrawingUtilities.THICK_LINE);
            int y = getHeight() / 2;

            g.drawLine(0, y, getWidth(), y);
        }


        // 0% and 100% are the fixed stops, so intermediate stops stay within 1..99
        private int java2dToKeyframe(int xCoord) {
            double width = getWidth();

            // On a 400px panel, x=0 gives 0 and is clamped to 1; x=398 gives 99.5, which rounds to
            // 100 and is clamped to 99; x=200 gives 50.
            int pct = (int) Math.round((xCoord / width) * 100);
            return Math.max(1, Math.min(99, pct));
        }

        private int keyframeToJava2d(int keyframe) {
            int width = getWidth();

            // Subtracts half the stop width so the stop is centred on its percentage, then clamps
            // so it stays inside the panel. On a 400px panel, 50% gives 200−27=173. 99% gives 369,
            // which is clamped to 345, and 1% is clamped to 0, so stops near the ends sit at the
            // edges.
            double x =  ((double) keyframe / 100 * width) - (STOP_DIMENSION.width / 2);
            return (int) Math.max(0, Math.min(width - STOP_DIMENSION.width, x));
        }


        /**
         * Computes every position from each child's percentage on each pass, so the add/remove
         * callbacks have nothing to track. The panel's real width comes from "pushx, grow" in the
         * outer layout.
         */
        private class Layout implements LayoutManager {

            @Override
            public void layoutContainer(Container parent) {
                for (int c = 0; c < parent.getComponentCount(); c++) {
                    // Every child is assumed to be an AdjustableKeyframeSelector; any other
                    // component would throw here.
                    AdjustableKeyframeSelector selector = (AdjustableKeyframeSelector) parent.getComponent(c);

                    int x = keyframeToJava2d(selector.getKeyframe());

                    selector.setBounds(
                        x,
                        0,
                        STOP_DIMENSION.width,
                        STOP_DIMENSION.height
                    );
                }
            }

            @Override
            public void addLayoutComponent(String name, Component comp) {
            }

            @Override
            public void removeLayoutComponent(Component comp) {
            }

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                return STOP_DIMENSION;
            }

            @Override
            public Dimension minimumLayoutSize(Container parent) {
                return STOP_DIMENSION;
            }
        }

        /**
         * Movable stop: the gripper drags it, a press on the label selects it, and the close
         * button removes it. Its percentage lives in the keyframe field, which the drag updates.
         */
        private class AdjustableKeyframeSelector extends KeyframeSelector {
            private int keyframe;
            private final JLabel label;
            private DeclarationBlockEditor editor;

            AdjustableKeyframeSelector(int keyframe, StyleDeclarations style) {
                super(new MigLayout("ins 0, gap 0"));
                this.keyframe = keyframe;
                this.editor = new DeclarationBlockEditor(style, true);

                this.label = new JLabel(keyframe + "%");
                label.setHorizontalAlignment(SwingConstants.CENTER);

                JLabel gripper = new JLabel(GRIPPER);
                gripper.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
                // dragListener is a field initializer, and field initializers run before this
                // constructor body, so it is already set here. Only the gripper starts drags.
                dragListener.install(gripper);


                add(gripper, "gapleft 3px");
                add(label, "grow, push");
                add(new IconButton(CLOSE, "words.remove", this::removeStop), "gapright 3px");

                Listen.toPress(label, () -> setSelectedKeyFrame(this));
            }

            /**
             * Revalidating the parent re-runs Layout, so the stop moves to the new percentage.
             */
            private void adjustKeyframe(int newKeyframe) {
                keyframe = newKeyframe;
                label.setText(newKeyframe + "%");
                getParent().revalidate();
                getParent().repaint();
            }

            private void removeStop() {
                // The parent is captured first because remove clears getParent().
                Container parent = getParent();
                parent.remove(this);
                // Falls back to keyFrame0 so the holder does not keep showing the removed stop's
                // editor.
                if (selectedKeyframe == this) {
                    setSelectedKeyFrame(keyFrame0);
                }

                parent.revalidate();
                parent.repaint();
            }

            private CommonMouseAdapter dragListener = new CommonMouseAdapter() {

                @Override
                protected void onDragStart(
                    MouseEvent event,
                    Point start,
                    Point end,
                    Rectangle rect,
                    int modifiers
                ) {
                    // Selecting at drag start keeps the visible editor in step with the stop being
                    // moved.
                    setSelectedKeyFrame(AdjustableKeyframeSelector.this);
                }

                @Override
                protected void onDrag(
                    MouseEvent event,
                    Point start,
                    Point end,
                    Rectangle rect,
                    int modifiers
                ) {
                    Component gripper = (Component) event.getSource();

                    // offset by half the selector width so the stop's center tracks the pointer
                    int gripperAdjust = gripper.getParent().getWidth() / 2;

                    // end is relative to the gripper; converting it to track coordinates lets
                    // java2dToKeyframe turn it into a percentage. On a 400px track, pointer x 173
                    // + 27 = 200 gives 50%.
                    Point pt = SwingUtilities.convertPoint(gripper, end.x, end.y, IntermediateKeyframePanel.this);

                    int keyframe = java2dToKeyframe(pt.x + gripperAdjust);

                    adjustKeyframe(keyframe);
                }
            };


            @Override
            int getKeyframe() {
                return keyframe;
            }

            @Override
            public DeclarationBlockEditor getEditor() {
                return editor;
            }
        }


    }

    /**
     * End stop for 0% or 100% that cannot be moved or removed. A press anywhere on it selects it.
     */
    private class FixedKeyframeSelector extends KeyframeSelector {

        final int keyframe;

        DeclarationBlockEditor editor;


        FixedKeyframeSelector(int keyframe, StyleDeclarations style) {
            super(new FillingLayout());

            this.keyframe = keyframe;
            this.editor = new DeclarationBlockEditor(style, true);
            JLabel label = new JLabel(keyframe + "%");
            label.setHorizontalAlignment(SwingConstants.CENTER);
            add(label);

            // Listens on the whole panel, whereas adjustable stops listen only on their label so
            // that the gripper and close button keep their own actions.
            Listen.toPress(this, () -> setSelectedKeyFrame(this));
        }


        @Override
        public int getKeyframe() {
            return keyframe;
        }

        @Override
        public DeclarationBlockEditor getEditor() {
            return editor;
        }

    }

    /**
     * Selected insets are bottom 3 (blue bar) plus top and sides 1. Unselected insets are bottom
     * 2+1=3 plus top and sides 1, so both states occupy the same space.
     */
    private static final Border STOP_SELECTED = new CompoundBorder(
        new MatteBorder(0, 0, 3, 0, AbstractEditorFrame.BLUE),
        new MatteBorder(1, 1, 0, 1, AbstractEditorFrame.GRAY3)
    );

    private static final Border STOP_UNSELECTED = new CompoundBorder(
        new EmptyBorder(0, 0, 2, 0),
        new LineBorder(AbstractEditorFrame.GRAY3)
    );

    /**
     * Preferred size of every selector; Layout and keyframeToJava2d use its width to centre and
     * clamp the stops.
     */
    private static final Dimension STOP_DIMENSION = new Dimension(55, 25);

    /**
     * 9×9 cross drawn as one closed outline.
     */
    private static final ShapeIcon CLOSE = new ShapeIcon(
        () -> {
            Path2D path = new Path2D.Double();
            path.moveTo(9.0, 0.91);
            path.lineTo(8.09, 0.0);
            path.lineTo(4.5, 3.59);
            path.lineTo(0.91, 0.0);
            path.lineTo(0.0, 0.91);
            path.lineTo(3.59, 4.5);
            path.lineTo(0.0, 8.09);
            path.lineTo(0.91, 9.0);
            path.lineTo(4.5, 5.41);
            path.lineTo(8.09, 9.0);
            path.lineTo(9.0, 8.09);
            path.lineTo(5.41, 4.5);
            path.closePath();
            return path;
        },
        null,
        9, 9
    );

    /**
     * 6×8 icon made of three stacked horizontal bars, painted grey.
     */
    private static final ShapeIcon GRIPPER = new ShapeIcon(
        () -> {
            Path2D path = new Path2D.Double();
            path.moveTo(0.0, 0.0);
            path.lineTo(0.0, 1.71);
            path.lineTo(5.95, 1.71);
            path.lineTo(5.95, 0.0);
            path.lineTo(0.0, 0.0);
            path.closePath();
            path.moveTo(0.05, 3.15);
            path.lineTo(0.05, 4.85);
            path.lineTo(6.0, 4.85);
            path.lineTo(6.0, 3.15);
            path.lineTo(0.05, 3.15);
            path.closePath();
            path.moveTo(0.0, 6.29);
            path.lineTo(0.0, 8.0);
            path.lineTo(5.95, 8.0);
            path.lineTo(5.95, 6.29);
            path.lineTo(0.0, 6.29);
            path.closePath();
            return path;
        },
        Color.GRAY,
        6, 8
    );


}
