/*
 * Builds the designer's deep-selection editor for a container whose layout changes at a list of
 * named minimum-width breakpoints. On its first bridge change, ColumnConfigPanel reads the
 * "breakpoints" array from the props and adds one BreakpointOption row per entry, keyed by name;
 * later changes only refresh the widths of existing rows. Each row's text field writes its
 * minWidth back to the props by array index. The panel keeps the breakpoints sorted by width and
 * picks a selection from either a "breakpointOverride" in the designer state or the inner width.
 * It announces that selection as the "selectedBreakpoint" property, which each row uses for its
 * highlight.
 */
package com.garvozo.perspective.designer.delegates;

import com.google.common.base.Objects;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.client.util.gui.ValidatedTextField;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.api.DesignerComponentStoreBridge;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ColumnContainerDesignDelegate implements ComponentDesignDelegate {

    public static final Color BACKGROUND_SELECTED = new Color(0xC8ECFC);
    public static final Color BACKGROUND_UNSELECTED = new Color(0xFAFAFB);

    @Override
    public JComponent createDeepSelectionEditor(DesignerComponentStoreBridge bridge) {
        return new ColumnConfigPanel(bridge);
    }

    private static class ColumnConfigPanel extends JPanel {
        private boolean first = true;
        private final DesignerComponentStoreBridge bridge;
        /**
         * Rows are stored by breakpoint name and filled only on the first update, so names that
         * appear later get no row.
         */
        private Map<String, BreakpointOption> breakpointEditors = new HashMap<>();
        /**
         * Rebuilt on every update and sorted by minWidth, so updateBreakpointFromWidth can stop at
         * the first entry that is too wide.
         */
        private List<Breakpoint> breakpoints = new ArrayList<>();
        private Breakpoint selectedBreakpoint;

        private ColumnConfigPanel(DesignerComponentStoreBridge bridge) {
            super(new MigLayout());

            this.bridge = bridge;
            setBackground(BACKGROUND_UNSELECTED);

            add(new HeaderLabel("Column Breakpoints"), "wrap");

            bridge.addChangeListener(e -> update(bridge.getProps(), bridge.getDesignerState()));
        }

        private void update(JsonObject props, JsonObject designerState) {
            if (first) {
                first = false;
                // on first update the breakpoints should be initialized on the props, immutable from the designer
                JsonArray breakpointArray = props.getAsJsonArray("breakpoints");
                if (breakpointArray != null) {
                    int index = 0;
                    // The index recorded here is the entry's position in the array at first load.
                    // It stays fixed for the row's life because it forms the prop path the row
                    // writes to.
                    for (JsonElement e : breakpointArray) {
                        Breakpoint breakpoint = new Breakpoint(e.getAsJsonObject());
                        breakpoints.add(breakpoint);
                        BreakpointOption editor = new BreakpointOption(index++, breakpoint);
                        breakpointEditors.put(breakpoint.name, editor);
                        add(editor, "gapleft 4px, sg a, wrap 0");
                    }
                }
            } else {
                // on subsequent updates we'll want to listen for breakpoint changes
                breakpoints.clear();

                JsonArray breakpointArray = props.getAsJsonArray("breakpoints");
                if (breakpointArray != null) {
                    breakpointArray.forEach(e -> {
                        if (e.getAsJsonObject() != null) {
                            Breakpoint breakpoint = new Breakpoint(e.getAsJsonObject());
                            breakpoints.add(breakpoint);
                            // Entries whose name had no row at first load stay in the list for
                            // width selection but get no editor.
                            if (breakpointEditors.containsKey(breakpoint.name)) {
                                breakpointEditors.get(breakpoint.name).setBreakpoint(breakpoint);
                            }
                        }
                    });
                }
            }

            // The width search relies on ascending minWidth order; without this sort it could stop
            // early at a wider entry listed first.
            Collections.sort(breakpoints);

            JsonElement override = designerState.get("breakpointOverride");
            if (override != null && !override.isJsonNull()) {
                // The override carries a full object with name and minWidth, but rows match it by
                // name only.
                setSelectedBreakpoint(new Breakpoint(override.getAsJsonObject()));
            } else if (designerState.has("innerWidth")) {
                updateBreakpointFromWidth(designerState.get("innerWidth").getAsInt());
            }
        }

        private void updateBreakpointFromWidth(int width) {
            Breakpoint breakpoint = null;
            // Keeps the last breakpoint whose minWidth is below the width. With minWidths 0, 600
            // and 1200 and a width of 800, 0 and then 600 are taken and 1200 ends the loop, so the
            // 600 entry is selected. If the list is empty, or every minWidth is at least the
            // width, null is selected and no row is highlighted.
            for (Breakpoint b : this.breakpoints) {
                if (b.minWidth >= width) {
                    break;
                }
                breakpoint = b;
            }
            setSelectedBreakpoint(breakpoint);
        }

        private void setSelectedBreakpoint(Breakpoint breakpoint) {
            Breakpoint old = this.selectedBreakpoint;
            this.selectedBreakpoint = breakpoint;
            // No event fires when the new selection equals the old one by name, because
            // Component.firePropertyChange drops equal non-null values. A null selection after a
            // non-null one does fire and clears every row.
            firePropertyChange("selectedBreakpoint", old, breakpoint);
        }

        private class BreakpointOption extends JPanel {

            private final int index;
            private Breakpoint breakpoint;
            private JTextField widthEditor;
            private boolean selected = false;

            private boolean updating = false;

            BreakpointOption(int index, Breakpoint breakpoint) {
                super(new MigLayout("ins 0"));

                this.index = index;
                this.breakpoint = breakpoint;

                setBackground(BACKGROUND_UNSELECTED);
                setBorder(new EmptyBorder(4, 4, 4, 4));

                widthEditor = new JTextField("" + breakpoint.minWidth, 4);
                widthEditor.setBorder(null);
                widthEditor.setHorizontalAlignment(SwingConstants.TRAILING);

                // Reports any text that Integer.parseInt rejects as invalid, and returns null for
                // accepted text.
                ValidatedTextField validator = new ValidatedTextField(widthEditor) {
                    @Override
                    protected String validate(String textValue) {
                        try {
                            Integer.parseInt(textValue);
                            return null;
                        } catch (Exception ex) {
                            return "Must be an integer.";
                        }
                    }
                };

                validator.setOnlyShowInvalid(true);

                HeaderLabel header = HeaderLabel.forKey("perspective.ColumnContainer.breakpoints." + breakpoint.name);
                JLabel px = new JLabel("PX");
                px.setFont(HeaderLabel.FONT.deriveFont(9));

                add(header, "wmin 2cm");
                add(validator);
                add(px);

                ColumnConfigPanel.this.addPropertyChangeListener("selectedBreakpoint",
                        e -> setSelected(this.breakpoint.equals(e.getNewValue())));

                // Clicking the row requests selection and also moves focus into the field with its
                // text selected; clicking the field itself only requests selection.
                Listen.toPress(this, () -> {
                    doSelect();
                    widthEditor.selectAll();
                    widthEditor.requestFocusInWindow();
                });

                Listen.toPress(widthEditor, this::doSelect);

                SelectAllOnFocusListener.install(widthEditor);
                Listen.toFocusLost(widthEditor, () -> {
                    widthEditor.setSelectionStart(0);
                    widthEditor.setSelectionEnd(0);
                });

                Listen.toDocumentChange(widthEditor, this::onInputChange);
            }

            /**
             * Skipped while setBreakpoint fills the field, so refreshing from the props does not
             * write the same value back. A valid integer is written to the path built from the
             * fixed index, for example "breakpoints[2].minWidth" for the third entry at first
             * load. Unparsable text writes nothing.
             */
            private void onInputChange(String newText) {
                if (!updating) {
                    try {
                        int minWidth = Integer.parseInt(newText);
                        bridge.writeToProps(String.format("breakpoints[%d].minWidth", index), new JsonPrimitive(minWidth));
                    } catch (Exception ignored) {

                    }
                }
            }

            public Breakpoint getBreakpoint() {
                return breakpoint;
            }

            void setBreakpoint(Breakpoint newBreakpoint) {
                // Rows are keyed by name in breakpointEditors, so update only hands a row a
                // breakpoint with the row's own name.
                assert breakpoint.name.equals(newBreakpoint.name);

                breakpoint = newBreakpoint;
                try {
                    updating = true;
                    widthEditor.setText("" + newBreakpoint.minWidth);
                } finally {
                    updating = false;
                }
            }

            void doSelect() {
                // Writes the override only for a row that is not already highlighted. The
                // highlight changes later, when update reads the override and fires the selection
                // change.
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
            final int minWidth;

            private Breakpoint(JsonObject object) {
                this(object.get("name").getAsString(), object.get("minWidth").getAsInt());
            }

            private Breakpoint(String name, int minWidth) {
                this.name = name;
                this.minWidth = minWidth;
            }

            @Override
            public boolean equals(Object obj) {
                // Equality ignores minWidth, so the selection still matches its row after the
                // width is edited.
                return obj instanceof Breakpoint && Objects.equal(name, ((Breakpoint) obj).name);
            }

            public JsonObject toJson() {
                JsonObject breakpoint = new JsonObject();
                breakpoint.addProperty("name",  name);
                breakpoint.addProperty("minWidth", minWidth);
                return breakpoint;
            }

            @Override
            public int compareTo(Breakpoint o) {
                // Orders by minWidth ascending, which is the order the width search in
                // updateBreakpointFromWidth expects.
                return Integer.compare(minWidth, o.minWidth);
            }
        }

    }
}
