/*
 * Supplies the designer's editing form for a popup action: the delegate registers the action under
 * the identifier "popup" and returns a new PopupActionEditor for each edit context. The editor
 * builds Swing controls for mode, view and parameters, identifier, title, placement, size and
 * behaviour flags. activate fills the controls from a JSON config and then attaches change
 * listeners; getConfig reads them back into a new JSON object. Placement is either exact, using
 * four edge offsets, or relative, using one of nine Position buttons whose choice is kept in
 * relativeLocation and drawn by a small preview.
 */
package com.garvozo.perspective.designer.action;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.JRadioButtonChoice;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.ActionConfig;
import com.garvozo.perspective.designer.api.ActionConfigPanel;
import com.garvozo.perspective.designer.api.ActionDesignDelegate;
import com.garvozo.perspective.designer.api.ActionEditContext;
import com.garvozo.perspective.designer.ui.InterpolatedField;
import com.garvozo.perspective.designer.ui.ViewAndParamsSelector;

import de.javasoft.syntheticaaddons.ButtonBar;
import de.javasoft.textfield.JYTextField;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PopupActionDesignDelegate extends ActionDesignDelegate {

    /**
     * Package-private, so instances are created from this package; passes the action identifier,
     * scope and the bundle keys for the displayed name and description to the base delegate.
     */
    PopupActionDesignDelegate() {
        super(
            "popup",
            ActionConfig.ActionScope.C,
            "perspective.Action.Popup.Name",
            "perspective.Action.Popup.Desc"
        );
    }

    @Override
    public ActionConfigPanel createEditingPane(ActionEditContext context) {
        // A fresh editor is built on every call, so control state from one edit session does not
        // carry into the next.
        return new PopupActionEditor(context);
    }

    /**
     * Every control is held in a field so that activate can load it and getConfig can read it; the
     * whole panel is laid out once, in the constructor.
     */
    private static class PopupActionEditor extends ActionConfigPanel {

        private final JRadioButtonChoice<Mode> mode;
        private final InterpolatedField id;
        private final ViewAndParamsSelector view;
        private final InterpolatedField title;
        private final OptionalDimension top;
        private final OptionalDimension left;
        private final OptionalDimension bottom;
        private final OptionalDimension right;
        private final OptionalDimension width;
        private final OptionalDimension height;
        private final JCheckBox showClose;
        private final JCheckBox draggable;
        private final JCheckBox resizable;
        private final JCheckBox modal;
        private final JCheckBox backgroundDismiss;
        private final JCheckBox viewportBound;
        private final JToggleButton exact;
        private final JToggleButton relative;
        /**
         * Groups only the nine relative-position buttons so at most one is selected, and getConfig
         * reads the action command of the selected one; the exact/relative pair uses a separate
         * local group.
         */
        private final ButtonGroup buttonGroup;
        /**
         * The position buttons in Position order, kept so activate can select the stored placement
         * by comparing action commands.
         */
        private final List<JToggleButton> buttonList;

        /**
         * Written by the position buttons' item listeners and read by PreviewPanel's layout
         * manager; starts at CENTER to match the button that is selected when the buttons are
         * created.
         */
        private Position relativeLocation = Position.CENTER;

        private PopupActionEditor(ActionEditContext context) {
            // ins 0 removes the panel insets, and the column spec puts 16px between the two
            // columns.
            super(context, new MigLayout("ins 0", "[]16px[]"));

            // Open is the default choice; the tooltip key is the prefix plus the enum name, e.g.
            // Toggle gives perspective.Action.Popup.ModeToggle.
            mode = new JRadioButtonChoice<>(Arrays.asList(Mode.values()), Mode.Open, 0, 16, 0) {
                @Override
                protected String getTooltip(Mode choice) {
                    return BundleUtil.i18n("perspective.Action.Popup.Mode" + choice);
                }
            };

            id = new InterpolatedField(context.getEditor());

            view = new ViewAndParamsSelector(context.getEditor());

            title = new InterpolatedField(context.getEditor());

            top = new OptionalDimension();
            left = new OptionalDimension();
            bottom = new OptionalDimension();
            right = new OptionalDimension();

            width = new OptionalDimension();
            height = new OptionalDimension();

            resizable = new JCheckBox(BundleUtil.i18n("perspective.Action.Popup.Behavior.Resizable"));
            draggable = new JCheckBox(BundleUtil.i18n("perspective.Action.Popup.Behavior.Draggable"));
            showClose = new JCheckBox(BundleUtil.i18n("perspective.Action.Popup.Behavior.ShowCloseButton"));
            modal = new JCheckBox(BundleUtil.i18n("perspective.Action.Popup.Behavior.Modal"));
            backgroundDismiss = new JCheckBox(BundleUtil.i18n("perspective.Action.Popup.Behavior.BackgroundDismissible"));

            // The label for this checkbox is added separately in the size section
            viewportBound = new JCheckBox();

            exact = new JToggleButton(BundleUtil.i18n("perspective.Action.Popup.Exact.Header.Button"));
            relative = new JToggleButton(BundleUtil.i18n("perspective.Action.Popup.Relative.Header.Button"));
            buttonGroup = new ButtonGroup();
            buttonList = new ArrayList<>();

            // Must run after exact, relative and the six dimension fields are assigned, because
            // this method and the panels it builds add those fields.
            JPanel dimensions = createDimensionPanel();

            JPanel behaviors = new JPanel(new MigLayout("ins 0"));
            behaviors.add(showClose, "wrap r");
            behaviors.add(draggable, "wrap r");
            behaviors.add(resizable, "wrap r");
            behaviors.add(modal, "wrap r");
            behaviors.add(backgroundDismiss);

            add(HeaderLabel.forKey("perspective.Action.Popup.Header.PopupAction"), "wrap r");
            add(mode, "spanx 2, wrap 8px");
            add(view, "spanx 2, push, grow, wrap 8px");
            add(HeaderLabel.forKey("perspective.Action.Popup.Header.Identifier"));
            add(HeaderLabel.forKey("perspective.Action.Popup.Header.Position"), "wrap r");
            add(id, "width 200px:50%:");
            // Spans three rows in the second column so the position and size controls sit beside
            // the identifier, the title header and the title field; ay 0% keeps it at the top of
            // that span.
            add(dimensions, "ay 0%, spany 3, wrap 8px, w 50%");
            add(HeaderLabel.forKey("perspective.Action.Popup.Header.Title"), "wrap r");
            add(title, "width 200px:50%:, wrap 8px");
            add(HeaderLabel.forKey("perspective.Action.Popup.Header.Behavior"), "wrap r");
            add(behaviors, "ay 0%");
        }

        private JPanel createDimensionPanel() {
            JPanel dimensions = new JPanel(new MigLayout("ins 0"));

            ButtonBar buttonBar = new ButtonBar();

            ButtonGroup group = new ButtonGroup();
            // The large maximum sizes keep the bar's layout from holding both buttons at a smaller
            // default maximum.
            this.exact.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
            this.relative.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
            // This local group makes exact and relative mutually exclusive, independent of the
            // buttonGroup field.
            group.add(this.exact);
            group.add(this.relative);
            buttonBar.add(this.exact);
            buttonBar.add(this.relative);
            // Exact is the initial mode, matching the exactPanel placed in the holder below.
            exact.setSelected(true);

            dimensions.add(buttonBar, "pushx, growx, wrap 16px");

            HolderPanel<JPanel> holder = new HolderPanel<>();

            JPanel exactPanel = createExactPanel();
            JPanel relativePanel = createRelativePanel();

            holder.setComponent(exactPanel);
            // Only SELECTED events act, because switching modes also fires a DESELECTED event on
            // the other button; returning to exact recomputes whether width and height may be
            // edited from the edge fields.
            this.exact.addItemListener(
                e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        holder.setComponent(exactPanel);
                        maybeEnableWidth();
                        maybeEnableHeight();
                    }
                }
            );

            this.relative.addItemListener(
                e -> {
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        holder.setComponent(relativePanel);
                        // Relative placement fills no edge pair, so both size fields are editable
                        // in this mode.
                        width.value.setEnabled(true);
                        height.value.setEnabled(true);
                    }
                }
            );
            dimensions.add(holder, "push, grow, wrap");

            // sg a puts both label columns in one size group so they share a width; the value
            // columns are 75px with a 32px gap between the pairs, the same grid as the exact
            // panel.
            String columnConstraints = "[fill, sg a][75, fill]32[fill, sg a][75, fill]";

            JPanel sizePanel = new JPanel(new MigLayout("ins 0", columnConstraints));
            JPanel sizeConfigPanel = new JPanel(new MigLayout("ins 0"));

            sizePanel.add(HeaderLabel.forKey("perspective.Action.Popup.Header.Size"), "wrap");

            sizePanel.add(new JLabel(BundleUtil.i18n("perspective.Action.Popup.Position.Label.Width")), "pushx");
            sizePanel.add(this.width);
            sizePanel.add(new JLabel(BundleUtil.i18n("perspective.Action.Popup.Position.Label.Height")), "pushx");
            sizePanel.add(this.height);

            sizeConfigPanel.add(new JLabel(BundleUtil.i18n("perspective.Action.Popup.Position.Label.ViewportBound")),
                                "pushx");
            sizeConfigPanel.add(this.viewportBound);

            dimensions.add(sizePanel, "push, grow, wrap");
            dimensions.add(sizeConfigPanel, "span");

            return dimensions;
        }

        private JPanel createExactPanel() {
            // wrap 4 places two label-and-field pairs per row: top and left, then bottom and
            // right.
            String columnConstraints = "[fill, sg a][75,fill]32[fill, sg a][75, fill]";
            JPanel panel = new JPanel(new MigLayout("ins 0, wrap 4", columnConstraints));

            panel.add(new JLabel("Top"), "pushx");
            panel.add(this.top);
            panel.add(new JLabel("Left"), "pushx");
            panel.add(this.left);
            panel.add(new JLabel("Bottom"), "pushx");
            panel.add(this.bottom);
            panel.add(new JLabel("Right"), "pushx");
            panel.add(this.right);

            return panel;
        }

        private JPanel createRelativePanel() {
            JPanel relativePanel = new JPanel(new MigLayout("ins 0, aligny top"));
            JPanel controls = new JPanel(new MigLayout("ins 0, wrap 3"));

            PreviewPanel preview = new PreviewPanel();

            // One toggle button per Position in declaration order; with wrap 3 they form a 3x3
            // grid that mirrors the placements, top-left first.
            Arrays.stream(Position.values()).forEach(
                pos -> {
                    // command is the lowercase hyphenated form from Position.toString, e.g.
                    // TOP_LEFT gives top-left; it names the icon, fills the tooltip and is the
                    // value stored as relativeLocation.
                    String command = pos.toString();

                    JToggleButton button = new JToggleButton(VectorIcons.get(command));
                    button.setToolTipText(
                            BundleUtil.i18n(
                                "perspective.Action.Popup.Relative.PositionButton.Tooltip",
                                StringUtils.capitalize(command)
                            )
                    );
                    button.setActionCommand(command);
                    buttonGroup.add(button);
                    controls.add(button);

                    // Registered before the initial setSelected so selecting CENTER already runs
                    // it; revalidate makes the preview's layout manager reposition the rectangle
                    // for the new relativeLocation.
                    button.addItemListener(
                        e -> {
                            if (e.getStateChange() == ItemEvent.SELECTED) {
                                relativeLocation = pos;
                                preview.revalidate();
                            }
                        }
                    );

                    // Only CENTER starts selected, matching the initial value of relativeLocation.
                    button.setSelected(pos == Position.CENTER);
                    buttonList.add(button);
                }
            );

            preview.setBackground(IgnitionLookAndFeel.Colors.Base300);
            preview.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));

            relativePanel.add(controls);
            // The preview takes the remaining space, since its layout manager reports a zero
            // preferred size.
            relativePanel.add(preview, "push, grow");

            return relativePanel;
        }

        /**
         * Height is editable in relative mode or while top or bottom is empty; with both top and
         * bottom filled in exact mode the two edges fix the height, so it is disabled and apply
         * skips it. Example: top 10 and bottom 20 disable height; clearing bottom re-enables it
         * through the document listener.
         */
        private void maybeEnableHeight() {
            this.height.value.setEnabled(relative.isSelected()
                                             || StringUtils.isEmpty(top.getText())
                                             || StringUtils.isEmpty(bottom.getText())
            );
        }

        /**
         * Same rule as maybeEnableHeight, applied to the left and right edges.
         */
        private void maybeEnableWidth() {

            this.width.value.setEnabled(
                relative.isSelected()
                    || StringUtils.isEmpty(left.getText())
                    || StringUtils.isEmpty(right.getText())
            );
        }

        @Override
        public void activate(@Nullable JsonObject config) {
            // The stored type is lowercase; lowering and then capitalizing maps any casing to an
            // enum name, e.g. "TOGGLE" becomes "Toggle", and an unknown name leaves Open selected.
            String typeString = JsonUtilities.readString(config, "type", "open");

            Mode type = Mode.Open;
            try {
                type = Mode.valueOf(StringUtils.capitalize(typeString.toLowerCase()));
            } catch (IllegalArgumentException ignored) {
            }
            mode.setSelectedChoice(type);

            view.init(JsonUtilities.readString(config, "viewPath", ""), JsonUtilities.readObject(config, "viewParams")
                                                                                     .orElse(null));

            title.setText(JsonUtilities.readString(config, "title", ""));
            // The default identifier is generated on every call, even when an id is stored, and is
            // used only when the key is missing.
            id.setText(JsonUtilities.readString(config, "id", generateRandomPopupIdentifier()));

            JsonObject position = JsonUtilities.readObject(config, "position").orElse(null);

            // Any positionType other than "exact" is treated as relative.
            String positionType = JsonUtilities.readString(config, "positionType", "exact");

            if ("exact".equals(positionType)) {
                exact.setSelected(true);
                top.init(position, "top");
                left.init(position, "left");
                bottom.init(position, "bottom");
                right.init(position, "right");

            } else {
                relative.setSelected(true);
                String relativePosition = JsonUtilities.readString(position, "relativeLocation", "center");
                // Selects the button whose action command equals the stored value, e.g.
                // "bottom-right"; that button's item listener then updates relativeLocation and
                // the preview.
                buttonList.forEach(
                    b ->
                        b.setSelected(relativePosition.equals(b.getActionCommand()))
                );
            }

            // Size is read in both modes, because getConfig writes width and height into position
            // either way.
            width.init(position, "width");
            height.init(position, "height");

            // Enable states are computed from the loaded text before the document listeners are
            // attached, and the listeners then keep them current as edges are typed.
            maybeEnableHeight();
            maybeEnableWidth();
            initListeners();

            // Resizable, draggable and the close icon default to on; modal, background dismissal
            // and viewport binding default to off. The stored keys for two of them differ from the
            // field names: showCloseIcon and overlayDismiss.
            this.resizable.setSelected(JsonUtilities.readBoolean(config, "resizable", true));
            this.draggable.setSelected(JsonUtilities.readBoolean(config, "draggable", true));
            this.showClose.setSelected(JsonUtilities.readBoolean(config, "showCloseIcon", true));
            this.modal.setSelected(JsonUtilities.readBoolean(config, "modal", false));
            this.backgroundDismiss.setSelected(JsonUtilities.readBoolean(config, "overlayDismiss", false));
            this.viewportBound.setSelected(JsonUtilities.readBoolean(config, "viewportBound", false));

            // listen
            listen(id, title);
            listen(top, left, bottom, right, width, height);
            listen(resizable, draggable, showClose, modal, backgroundDismiss, viewportBound);
            listen(exact, relative);
            // Each position button is passed individually through the varargs listen overload.
            listen(buttonList.toArray(new JToggleButton[0]));

            // The view selector and the mode control report edits through their own hooks instead
            // of listen.
            view.setOnChangeCallback(context::notifyConfigChanged);
            Listen.toProperty(mode, "selectedChoice", (a) -> context.notifyConfigChanged());
        }

        private void initListeners() {
            // All three document callbacks rerun the same check, so inserts, removals and
            // attribute changes are all covered.
            DocumentListener widthListener = new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    maybeEnableWidth();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    maybeEnableWidth();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    maybeEnableWidth();
                }
            };

            // Only left and right affect width, and only top and bottom affect height.
            left.value.getDocument().addDocumentListener(widthListener);
            right.value.getDocument().addDocumentListener(widthListener);

            DocumentListener heightListener = new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    maybeEnableHeight();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    maybeEnableHeight();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    maybeEnableHeight();
                }
            };

            top.value.getDocument().addDocumentListener(heightListener);
            bottom.value.getDocument().addDocumentListener(heightListener);
        }

        /**
         * Forwards the text field inside each OptionalDimension to the inherited listen, since
         * OptionalDimension itself is only a wrapping panel.
         */
        private void listen(OptionalDimension... fields) {
            for (OptionalDimension field : fields) {
                listen(field.value);
            }
        }

        @Override
        public void commit() {
            this.view.getParams();
        }

        @Override
        public JsonObject getConfig() {
            JsonObject config = new JsonObject();

            // Lowercasing the enum name gives open, close or toggle, which activate maps back to
            // the enum.
            config.addProperty("type", this.mode.getSelectedChoice().name().toLowerCase());
            config.addProperty("viewPath", this.view.getViewPath());

            // Empty view parameters are left out instead of being written as an empty object.
            JsonObject viewParams = this.view.getParams();
            if (!viewParams.isEmpty()) {
                config.add("viewParams", viewParams);
            }

            String id = this.id.getText();
            // A blank id or title, meaning empty or only whitespace, is left out of the config.
            if (StringUtils.isNotBlank(id))
                config.addProperty("id", id);

            String title = this.title.getText();
            if (StringUtils.isNotBlank(title))
                config.addProperty("title", title);

            JsonObject position = new JsonObject();

            String positionType;
            // Exact mode writes only edges that have text and are enabled; relative mode writes
            // relativeLocation from the selected button in buttonGroup.
            if (exact.isSelected()) {
                top.apply(position, "top");
                left.apply(position, "left");
                bottom.apply(position, "bottom");
                right.apply(position, "right");

                positionType = "exact";

            } else {
                position.addProperty("relativeLocation", buttonGroup.getSelection().getActionCommand());

                positionType = "relative";
            }

            // Width and height are added in both modes but skipped when disabled, e.g. width is
            // absent in exact mode when left and right are both set.
            this.width.apply(position, "width");
            this.height.apply(position, "height");

            // positionType is written only together with a non-empty position; activate reads a
            // config without them as exact.
            if (!position.isEmpty()) {
                config.addProperty("positionType", positionType);
                config.add("position", position);
            }

            config.addProperty("showCloseIcon", showClose.isSelected());
            config.addProperty("draggable", draggable.isSelected());
            config.addProperty("resizable", resizable.isSelected());
            config.addProperty("modal", modal.isSelected());
            config.addProperty("overlayDismiss", backgroundDismiss.isSelected());
            config.addProperty("viewportBound", viewportBound.isSelected());

            return config;
        }

        /**
         * Draws a miniature screen: a child panel half the preview's width and height stands for
         * the popup and is placed by relativeLocation, with a crosshair and a cursor icon at the
         * centre.
         */
        private class PreviewPanel extends JPanel {

            /**
             * Pixel gap kept between the rectangle and the preview's edge, and also half the
             * length of each crosshair arm.
             */
            private static final int OFFSET = 4;

            private JPanel popup = new JPanel();

            Icon icon = SvgIconUtil.getIcon("cursor");

            PreviewPanel() {

                // This layout manager ignores add and remove notifications and positions only
                // popup; its zero preferred and minimum sizes let the parent decide the preview's
                // size.
                setLayout(
                    new LayoutManager() {

                        @Override
                        public void addLayoutComponent(String name, Component comp) {
                        }

                        @Override
                        public void removeLayoutComponent(Component comp) {
                        }

                        @Override
                        public Dimension preferredLayoutSize(Container parent) {
                            return new Dimension(0, 0);
                        }

                        @Override
                        public Dimension minimumLayoutSize(Container parent) {
                            return preferredLayoutSize(parent);
                        }

                        @Override
                        @SuppressWarnings("IntegerDivisionInFloatingPointContext")
                        public void layoutContainer(Container parent) {
                            // Each axis has three slots: top or left at OFFSET, middle at a
                            // quarter, bottom or right at a half. Example: width 200 gives x of 4,
                            // 54 or 104 and a popup width of 100 - 8 = 92, so a right placement
                            // ends at 196 with the same 4px margin.
                            Dimension d = parent.getSize();

                            int y;
                            if (Position.isTop(relativeLocation)) {
                                y = OFFSET;
                            } else if (Position.isBottom(relativeLocation)) {
                                y = d.height / 2 + OFFSET;
                            } else {
                                y = d.height / 4 + OFFSET;
                            }

                            int x;
                            if (Position.isLeft(relativeLocation)) {
                                x = OFFSET;
                            } else if (Position.isRight(relativeLocation)) {
                                x = d.width / 2 + OFFSET;
                            } else {
                                x = d.width / 4 + OFFSET;
                            }

                            popup.setBounds(x, y, d.width / 2 - OFFSET * 2, d.height / 2 - OFFSET * 2);

                        }
                    }
                );

                popup.setBorder(BorderFactory.createLineBorder(IgnitionLookAndFeel.Colors.Base500));
                add(popup);

            }

            @SuppressWarnings("IntegerDivisionInFloatingPointContext")
            @Override
            public void paint(Graphics g) {
                // Drawn after super.paint so the crosshair and cursor sit on top of the rectangle;
                // each arm reaches OFFSET * 2 = 8px from the centre, making a 16px cross, and the
                // icon's top-left corner is at the centre point.
                super.paint(g);
                Dimension d = getSize();
                g.drawLine(d.width / 2 - OFFSET * 2, d.height / 2, d.width / 2 + OFFSET * 2, d.height / 2);
                g.drawLine(d.width / 2, d.height / 2 - OFFSET * 2, d.width / 2, d.height / 2 + OFFSET * 2);
                icon.paintIcon(this, g, d.width / 2, d.height / 2);
            }
        }

        private class OptionalDimension extends JPanel {

            /**
             * Package-visible so the editor can switch its enabled state and attach document
             * listeners to the field directly.
             */
            final JYTextField value = new JYTextField();

            OptionalDimension() {
                super(new MigLayout("ins 0"));

                this.value.setPromptText(BundleUtil.i18n("perspective.Action.Popup.Exact.TextField.Prompt"));
                this.value.setPromptForeground(IgnitionLookAndFeel.Colors.Base500);
                ((PlainDocument) this.value.getDocument()).setDocumentFilter(new ShortDocumentFilter());
                this.value.setEnabled(true);

                add(this.value, "pushx, growx");
            }

            public String getText() {
                return this.value.getText();
            }

            /**
             * Leaves the current text untouched when position is null or lacks the key, so absent
             * edges stay blank on a fresh editor; a present value is written as a short, e.g. 120
             * becomes "120".
             */
            public void init(JsonObject position, String key) {
                if (position != null && position.has(key)) {
                    this.value.setText(Short.toString(JsonUtilities.readShort(position, key, (short) 0)));
                }
            }

            /**
             * Writes nothing for an empty or disabled field; otherwise the text must parse as a
             * short, -32768 to 32767, or parseShort throws NumberFormatException.
             */
            public void apply(JsonObject position, String key) {
                String text = this.value.getText();
                if (!StringUtils.isEmpty(text) && this.value.isEnabled()) {
                    position.addProperty(key, Short.parseShort(text));
                }
            }
        }
    }

    /**
     * Nine placements in row-major order; the relative panel relies on this order for its 3x3
     * button grid.
     */
    enum Position {
        TOP_LEFT,
        TOP,
        TOP_RIGHT,

        LEFT,
        CENTER,
        RIGHT,

        BOTTOM_LEFT,
        BOTTOM,
        BOTTOM_RIGHT;

        @Override
        public String toString() {
            // Produces the identifiers used as action commands, icon names and stored values, e.g.
            // BOTTOM_RIGHT gives bottom-right.
            String text = super.toString();
            return text.toLowerCase()
                       .replace("_", "-");
        }

        /**
         * These four predicates classify rows and columns: LEFT, CENTER and RIGHT are in neither
         * the top nor the bottom set, and TOP, CENTER and BOTTOM are in neither side set, so the
         * preview centres them on that axis.
         */
        static boolean isTop(Position position) {
            return position == TOP_LEFT || position == TOP_RIGHT || position == TOP;
        }

        static boolean isBottom(Position position) {
            return position == BOTTOM_LEFT || position == BOTTOM_RIGHT || position == BOTTOM;
        }

        static boolean isLeft(Position position) {
            return position == TOP_LEFT || position == BOTTOM_LEFT || position == LEFT;
        }

        static boolean isRight(Position position) {
            return position == TOP_RIGHT || position == BOTTOM_RIGHT || position == RIGHT;
        }
    }

    /**
     * Constant names are capitalized because activate capitalizes the stored lowercase type before
     * valueOf and getConfig lowercases the name when saving.
     */
    enum Mode {
        Open,
        Close,
        Toggle
    }

    /**
     * Six random bytes encoded as URL-safe Base64 without padding give an 8-character identifier,
     * since 48 bits at 6 bits per character is 8; a new Random is created on each call.
     */
    private static String generateRandomPopupIdentifier() {
        byte[] random = new byte[6];
        new Random().nextBytes(random);

        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }
}
