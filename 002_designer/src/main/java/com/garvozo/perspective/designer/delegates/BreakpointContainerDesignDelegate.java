/*
 * Builds the designer's deep-selection editor for a container that switches between a "small" and
 * a "large" child at one pixel breakpoint. The delegate returns a BreakpointConfigPanel, which
 * listens to the bridge and reads the numeric "breakpoint" prop and the designer state on each
 * change. A BreakpointEditor text field writes edits back to that prop, and two BreakpointChild
 * rows show each child's width rule. The panel keeps a selected Breakpoint and announces it as the
 * "selectedBreakpoint" property. Each row compares that selection by name to set its highlight,
 * and clicking a row writes a "breakpointOverride" into the designer state.
 */
package com.garvozo.perspective.designer.delegates;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerComponentStoreBridge;

import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class BreakpointContainerDesignDelegate implements ComponentDesignDelegate {

    /**
     * BACKGROUND_SELECTED marks the row matching the current selection; BACKGROUND_UNSELECTED is
     * used for the panel and every other row.
     */
    public static final Color BACKGROUND_SELECTED = new Color(0xC8ECFC);
    public static final Color BACKGROUND_UNSELECTED = new Color(0xFAFAFB);

    @Override
    public JComponent createDeepSelectionEditor(DesignerComponentStoreBridge bridge) {
        return new BreakpointConfigPanel(bridge);
    }

    private static class BreakpointConfigPanel extends JPanel {
        private final DesignerComponentStoreBridge bridge;
        private int breakpoint;
        /**
         * Stays true until a props update carries a numeric breakpoint, so the widgets are built
         * once at that point rather than in the constructor.
         */
        private boolean first = true;

        BreakpointEditor bpEditor;
        BreakpointChild smallChild;
        BreakpointChild largeChild;

        Breakpoint largeBreakpoint;
        Breakpoint smallBreakpoint;

        /**
         * Compared by name only, and rows learn of changes through the "selectedBreakpoint"
         * property change fired in setSelectedBreakpoint.
         */
        private Breakpoint selectedBreakpoint;

        private BreakpointConfigPanel(DesignerComponentStoreBridge bridge) {
            super(new MigLayout());

            this.bridge = bridge;

            setBackground(BACKGROUND_UNSELECTED);
            // Every bridge change re-reads both the props and the designer state, so update must
            // cope with repeated calls that carry the same values.
            bridge.addChangeListener(e -> update(bridge.getProps(), bridge.getDesignerState()));
        }

        /**
         * The first call whose props carry a numeric breakpoint builds the widgets. Later calls
         * only push the new breakpoint into them.
         */
        private void update(JsonObject props, JsonObject designerState) {
            if (first) {
                JsonPrimitive breakpt = props.getAsJsonPrimitive("breakpoint");
                if (breakpt != null && breakpt.isNumber()) {
                    first = false;
                    breakpoint = breakpt.getAsInt();
                    bpEditor = new BreakpointEditor(breakpoint);
                    smallBreakpoint = new Breakpoint("small", breakpoint);
                    largeBreakpoint = new Breakpoint("large", breakpoint);

                    smallChild = new BreakpointChild("small", smallBreakpoint);
                    largeChild = new BreakpointChild("large", largeBreakpoint);

                    add(bpEditor, "wrap");

                    add(HeaderLabel.forKey("perspective.BreakpointContainer.children"), "pad 0 0 5 0, wrap");

                    add(smallChild, "gapleft 4px, sg a, wrap 0");
                    add(largeChild, "gapleft 4px, sg a, wrap 0");
                }
            } else {
                JsonPrimitive breakpt = props.getAsJsonPrimitive("breakpoint");
                if (breakpt != null && breakpt.isNumber()) {
                    int newBreakpoint = breakpt.getAsInt();
                    breakpoint = newBreakpoint;
                    bpEditor.setBreakpoint(newBreakpoint);
                    smallChild.setBreakpoint(newBreakpoint);
                    largeChild.setBreakpoint(newBreakpoint);
                }
            }

            // An explicit override wins over the measured width: its string names the child, and
            // the width only carries the current breakpoint. Until the first numeric breakpoint
            // arrives, the width path passes null, because largeBreakpoint and smallBreakpoint are
            // not yet built.
            JsonElement override = designerState.get("breakpointOverride");
            if (override != null && !override.isJsonNull()) {
                setSelectedBreakpoint(new Breakpoint(override.getAsString(), breakpoint));
            } else if (designerState.has("innerWidth")) {
                // The width may not be set yet, in which case it's ok to ignore this
                updateBreakpointFromWidth(designerState.get("innerWidth").getAsInt());
            }
        }

        private void updateBreakpointFromWidth(int width) {
            Breakpoint breakpoint = null;
            // Widths at or above the breakpoint pick large, matching the ">=" and "<" labels on
            // the rows. With a breakpoint of 640, a width of 640 selects large and 639 selects
            // small.
            if (width >= this.breakpoint) {
                setSelectedBreakpoint(largeBreakpoint);
            } else {
                setSelectedBreakpoint(smallBreakpoint);
            }
        }

        private void setSelectedBreakpoint(Breakpoint breakpoint) {
            Breakpoint old = this.selectedBreakpoint;
            this.selectedBreakpoint = breakpoint;
            // Component.firePropertyChange skips the event when old and new are non-null and
            // equal, and equality is by name. Switching to a same-named Breakpoint with a new
            // width therefore does not notify the rows.
            firePropertyChange("selectedBreakpoint", old, breakpoint);
        }

        private class BreakpointEditor extends JPanel {

            private int breakpoint;

            private JTextField widthEditor;
            private boolean updating = false;

            BreakpointEditor(int breakpoint) {
                super(new MigLayout("ins 0"));
                this.breakpoint = breakpoint;

                widthEditor = new JTextField("" + breakpoint, 4);
                widthEditor.setBorder(null);
                widthEditor.setHorizontalAlignment(SwingConstants.TRAILING);

                HeaderLabel header = HeaderLabel.forKey("perspective.BreakpointContainer.breakpoint");

                JLabel px = new JLabel("PX");
                px.setFont(HeaderLabel.FONT.deriveFont(9));

                // Clicking anywhere on the editor row moves focus into the text field with its
                // text selected.
                Listen.toPress(this, () -> {
                    widthEditor.selectAll();
                    widthEditor.requestFocusInWindow();
                });

                SelectAllOnFocusListener.install(widthEditor);
                // Leaving the field collapses the selection so the text no longer shows as
                // highlighted.
                Listen.toFocusLost(widthEditor, () -> {
                    widthEditor.setSelectionStart(0);
                    widthEditor.setSelectionEnd(0);
                });

                Listen.toDocumentChange(widthEditor, this::onInputChange);

                add(header);
                add(widthEditor);
                add(px);
            }

            /**
             * Skipped while setBreakpoint is writing the text, so pushing a prop value into the
             * field does not write it straight back. Text that is not an integer, such as an empty
             * field or "64a", throws in parseInt and leaves the prop unchanged.
             */
            private void onInputChange(String newText) {
                if (!updating) {
                    try {
                        int width = Integer.parseInt(newText);
                        bridge.writeToProps("breakpoint", new JsonPrimitive(width));
                    } catch (Exception ignored) {

                    }
                }
            }

            void setBreakpoint(int breakpoint) {
                this.breakpoint = breakpoint;
                try {
                    // The finally block clears the flag even if setText throws, so later typing is
                    // still written to the props.
                    updating = true;
                    widthEditor.setText("" + breakpoint);
                } finally {
                    updating = false;
                }
            }
        }

        private class BreakpointChild extends JPanel {

            private final String name;
            private final String operator;
            private Breakpoint breakpoint;
            private JLabel width;
            private boolean selected = false;

            BreakpointChild(String name, Breakpoint breakpoint) {
                super(new MigLayout("ins 0"));

                this.name = name;
                this.breakpoint = breakpoint;

                setBackground(BACKGROUND_UNSELECTED);
                setBorder(new EmptyBorder(4, 4, 4, 4));

                HeaderLabel header = HeaderLabel.forKey("perspective.BreakpointContainer.children." + this.name);

                // Only the name "large" gets ">="; any other name gets "<". With a breakpoint of
                // 640 the rows read "(< 640)" and "(>= 640)".
                String operator = "<";
                if ("large".equals(this.name)) {
                    operator = ">=";
                }

                width = new JLabel(String.format("(%s %d)", operator, breakpoint.width));
                this.operator = operator;

                add(header, "wmin 2cm");
                add(width);

                // The highlight follows the panel's selection by name, so an override built from
                // just the name still lights the matching row.
                BreakpointConfigPanel.this.addPropertyChangeListener("selectedBreakpoint",
                        e -> setSelected(this.breakpoint.equals(e.getNewValue())));

                Listen.toPress(this, this::doSelect);
            }

            public void setBreakpoint(int breakpoint) {
                // The new Breakpoint keeps this row's name, so matching against the selection is
                // unaffected. The operator chosen in the constructor is reused for the label.
                this.breakpoint = new Breakpoint(name, breakpoint);
                width.setText(String.format("(%s %d)", operator, breakpoint));
            }

            public Breakpoint getBreakpoint() {
                return breakpoint;
            }

            void doSelect() {
                // Does nothing for the row already highlighted. Otherwise it only writes the
                // override to the designer state; the highlight changes when update reads that
                // override back and calls setSelectedBreakpoint.
                if (!selected) {
                    JsonObject toWrite = new JsonObject();
                    toWrite.add("breakpointOverride", breakpoint.toJson());
                    bridge.updateDesignerState(toWrite);
                }
            }

            void setSelected(boolean selected) {
                this.selected = selected;
                setBackground(selected ? BACKGROUND_SELECTED : BACKGROUND_UNSELECTED);
            }
        }

        private static class Breakpoint implements Comparable<Breakpoint> {

            final String name;
            final int width;

            private Breakpoint(String name, int width) {
                this.name = name;
                this.width = width;
            }

            @Override
            public boolean equals(Object obj) {
                // Width is ignored, so the two rows' Breakpoints differ for equality only by name,
                // while compareTo orders them by width.
                return obj instanceof Breakpoint && Objects.equal(name, ((Breakpoint) obj).name);
            }

            public JsonElement toJson() {
                return new JsonPrimitive(name);
            }

            @Override
            public int compareTo(Breakpoint o) {
                return Integer.compare(width, o.width);
            }
        }

    }
}
