/*
 * Supplies a toolbar of alignment buttons that the designer shows while components inside a
 * coordinate container are deep-selected. The delegate creates one toolbar and reuses it, pointing
 * it at whichever editor asked last. Each AlignType gets an action that, when triggered, reads the
 * current editor, asks for padding for row and stack layouts, and passes the type and padding to
 * the editor bridge. Button enablement is recalculated when the toolbar is enabled or disabled and
 * when the selection changes, using the root container, siblings and selection count tests.
 */
package com.garvozo.perspective.designer.delegates;

import com.google.common.base.CaseFormat;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.perspective.designer.api.ComponentDesignDelegate;
import com.garvozo.perspective.designer.workspace.ViewResourceEditor;
import com.garvozo.perspective.designer.workspace.events.SelectionChangeEvent;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.JideSplitButton;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class CoordinateContainerDesignDelegate implements ComponentDesignDelegate {

    private static final int DEFAULT_PADDING = 5;
    /**
     * Created on first request, then reused so the button list stays the same from call to call.
     */
    private CoordToolbar toolbar;

    @Override
    public boolean isPipingEnabled() {
        return true;
    }

    @Override
    public @NonNull Optional<ComponentDesignDelegate.DeepSelectToolbar> deepSelectionToolbarButtons(
        @NonNull ViewResourceEditor editor) {
        if (toolbar == null) {
            toolbar = new CoordToolbar(editor);
        } else {
            // Only the editor reference changes; the actions read this field each time they run,
            // so they act on the new editor.
            toolbar.setEditor(editor);
        }
        return Optional.of(toolbar);
    }

    private static class CoordToolbar implements DeepSelectToolbar {
        private boolean isEnabled = true;
        private ViewResourceEditor editor;
        /**
         * Sized for every AlignType, but ROW_NORMALIZED and STACK_NORMALIZED get no button of
         * their own, so 10 buttons are added for the 12 types.
         */
        private List<AbstractButton> deepSelectionButtons = new ArrayList<>(AlignType.values().length);

        CoordToolbar(ViewResourceEditor editor) {
            this.editor = editor;
            for (AlignType type : AlignType.values()) {
                AbstractButton button = null;
                Action action = getAlignAction(type);
                switch (type) {
                    case LEFT:
                    case RIGHT:
                    case TOP:
                    case BOTTOM:
                    case CENTER_HORIZONTAL:
                    case CENTER_VERTICAL:
                        button = new JideButton(action);
                        break;
                    case ROW: {
                        Action splitAction = getAlignAction(AlignType.ROW_NORMALIZED);
                        // The main action is also the first menu entry, followed by the normalized
                        // variant, so the dropdown offers both.
                        button = getSplitButton(action, action, splitAction);
                        break;
                    }
                    case STACK: {
                        Action splitAction = getAlignAction(AlignType.STACK_NORMALIZED);
                        button = getSplitButton(action, action, splitAction);
                        break;
                    }
                    // Also enabled when only a single component is selected
                    case HORIZONTAL:
                    case VERTICAL:
                        button = new SingleComponentButton(action);
                        break;
                }
                // The normalized types match no case and leave button null; they are reachable
                // only through the split button menus.
                if (button != null) {
                    configureButton(button);
                    deepSelectionButtons.add(button);
                }
            }
        }

        /**
         * Copies the main action's enabled state onto the split button's button part through
         * setButtonEnabled, because the split button has its own flag for that part.
         */
        private static class EnabledListener implements PropertyChangeListener {
            JideSplitButton component;

            public EnabledListener(JideSplitButton component) {
                this.component = component;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    component.setButtonEnabled((Boolean) evt.getNewValue());
                }
            }
        }

        /**
         * Marks the buttons that setButtonsEnabled treats by the looser rule, which does not need
         * more than one selected component.
         */
        private static class SingleComponentButton extends JideButton {
            SingleComponentButton(Action action) {
                super(action);
            }
        }

        @Override
        public @NonNull List<AbstractButton> getToolbarButtons() {
            return deepSelectionButtons;
        }

        @Override
        public void setEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;
            setButtonsEnabled();
        }

        @Override
        public void onSelectionChange(@NonNull SelectionChangeEvent event) {
            setButtonsEnabled();
        }

        /**
         * With an editor and two non-root sibling components selected, every button is enabled.
         * With a single selected component whose selection reports siblings, only the
         * SingleComponentButton entries are enabled, since a count of 1 fails the greater-than-1
         * test. With no editor, every test is false and every button is disabled.
         */
        private void setButtonsEnabled() {
            if (isEnabled) {
                boolean rootSelected = editor != null && editor.getSelection().containsRootContainer();
                boolean componentsAreSiblings = editor != null && editor.getSelection().isSiblings();
                boolean alignmentEnabled = !rootSelected && componentsAreSiblings;
                boolean multipleComponentsSelected = editor != null && editor.getSelection().getSelectionCount() > 1;

                deepSelectionButtons.forEach(button -> {
                    if (button instanceof SingleComponentButton) {
                        setActionsEnabled(button, alignmentEnabled);
                    } else {
                        setActionsEnabled(button, alignmentEnabled && multipleComponentsSelected);
                    }
                });
            } else {
                deepSelectionButtons.forEach(button -> setActionsEnabled(button, false));
            }
        }

        /**
         * For a split button this also enables or disables each menu item's action, so the
         * dropdown entries follow the button; items without an action are skipped.
         */
        private static void setActionsEnabled(AbstractButton button, boolean enabled) {
            button.getAction().setEnabled(enabled);
            if (button instanceof JideSplitButton) {
                JideSplitButton splitButton = (JideSplitButton) button;
                for (int i = 0; i < splitButton.getItemCount(); i++) {
                    JMenuItem item = splitButton.getItem(i);
                    if (item != null && item.getAction() != null) {
                        item.getAction().setEnabled(enabled);
                    }
                }
            }
        }

        protected void setEditor(ViewResourceEditor editor) {
            this.editor = editor;
        }

        private BaseAction getAlignAction(AlignType type) {
            // The action is bound to one type but reads the editor when it fires, not when it is
            // built.
            String bundleKey = type.getBundleKey();
            Icon icon = type.getIcon();
            return BaseAction.create(bundleKey, icon, () -> {
                if (editor != null) {
                    Integer padding;
                    switch (type) {
                        case ROW:
                        case STACK:
                        case ROW_NORMALIZED:
                        case STACK_NORMALIZED: {
                            String response = ErrorUtil.showInput("Padding between components:",
                                DEFAULT_PADDING + ""
                            );
                            // A null or blank response ends the action without aligning anything.
                            if (StringUtils.isBlank(response)) {
                                return;
                            }
                            try {
                                // Example: entering 10 gives padding 10, while entering abc shows
                                // an error and aligns nothing.
                                padding = Integer.parseInt(response);
                            } catch (NumberFormatException exception) {
                                ErrorUtil.showError("Bad input for padding.", exception);
                                return;
                            }
                            break;
                        }
                        default:
                            // Edge and center alignments pass null padding, since only row and
                            // stack layouts ask for it.
                            padding = null;
                    }
                    editor.getBridge().alignSelectedComponents(type, padding);
                }
            });
        }

        private JideSplitButton getSplitButton(Action mainAction, Action... otherActions) {
            JideSplitButton splitButton = new JideSplitButton(mainAction);
            // Copying the action commands gives the button and its items names that
            // configureButton then uses through getActionCommand.
            splitButton.setActionCommand((String) mainAction.getValue(Action.ACTION_COMMAND_KEY));
            for (int i = 0; i < otherActions.length; i++) {
                JMenuItem menuItem = new JMenuItem(otherActions[i]);
                menuItem.setActionCommand((String) otherActions[i].getValue(Action.ACTION_COMMAND_KEY));
                splitButton.add(menuItem);
            }
            // Registered on the main action, so setActionsEnabled changing that action also
            // updates the button part.
            mainAction.addPropertyChangeListener(new EnabledListener(splitButton));
            return splitButton;
        }

        private void configureButton(AbstractButton button) {
            button.setVisible(true);
            // The text is cleared and hideActionText is set so that only the action's icon shows.
            // Focus is turned off so a click does not take keyboard focus, and the mnemonic is
            // cleared.
            button.setText("");
            button.setFocusable(false);
            button.putClientProperty("hideActionText", Boolean.TRUE);
            button.setDisplayedMnemonicIndex(-1);
            button.setMnemonic(0);
            button.setName(button.getActionCommand());
        }
    }

    /**
     * Each constant's key gives its bundle key, its icon and its type key.
     */
    public enum AlignType {
        LEFT("align_left"),
        RIGHT("align_right"),
        TOP("align_top"),
        BOTTOM("align_bottom"),
        CENTER_HORIZONTAL("align_centers_h"),
        CENTER_VERTICAL("align_centers_v"),
        ROW("align_row"),
        ROW_NORMALIZED("align_row_normalize"),
        STACK("align_stack"),
        STACK_NORMALIZED("align_stack_normalize"),
        HORIZONTAL("align_h_center"),
        VERTICAL("align_v_center");

        private String bundleKey;
        private String typeKey;
        Icon icon;

        AlignType(String key) {
            // Example: align_row_normalize becomes the bundle key Designable.AlignRowNormalize.
            bundleKey = "Designable." + CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, key);
            typeKey = key;
            switch (key) {
                case "align_centers_h":
                    icon = VectorIcons.get("align-horizontal");
                    break;
                case "align_centers_v":
                    icon = VectorIcons.get("align-vertical");
                    break;
                case "align_row":
                case "align_row_normalize":
                    icon = VectorIcons.get("align-row");
                    break;
                case "align_stack":
                case "align_stack_normalize":
                    icon = VectorIcons.get("align-column");
                    break;
                case "align_h_center":
                    icon = IconUtil.getIcon("align_horizontal_center");
                    break;
                case "align_v_center":
                    icon = IconUtil.getIcon("align_vertical_center");
                    break;
                default:
                    // Other keys map straight to a vector icon name; for example, align_left looks
                    // up align-left.
                    icon = VectorIcons.get(CaseFormat.LOWER_UNDERSCORE.to(CaseFormat.LOWER_HYPHEN, key));
                    break;
            }
        }

        public String getBundleKey() {
            return bundleKey;
        }

        public Icon getIcon() {
            return icon;
        }

        public String getTypeKey() {
            return typeKey;
        }
    }
}
