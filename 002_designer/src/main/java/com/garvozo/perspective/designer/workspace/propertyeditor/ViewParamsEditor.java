/*
 * Property editor for a view's params scope that gives each top-level param a direction. Each
 * top-level row gets an icon button showing its direction. Clicking that button, or choosing from
 * the row's context menu, sends a property-config change through the design adapter, and the row
 * redraws its icon when the config collection changes. Newly inserted top-level params get the
 * input direction and are marked persistent. The binding editor is refused for nested values and
 * for input params that have no binding yet.
 */
package com.garvozo.perspective.designer.workspace.propertyeditor;

import com.garvozo.ignition.client.jsonedit.DocumentNode;
import com.garvozo.ignition.client.jsonedit.JsonEditor;
import com.garvozo.ignition.client.jsonedit.NodeEditor;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.perspective.common.api.PropertyKey;
import com.garvozo.perspective.common.api.PropertyType;
import com.garvozo.perspective.common.config.BindingConfig;
import com.garvozo.perspective.common.config.ParamType;
import com.garvozo.perspective.common.config.PropertyConfigCollection;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.designer.api.DesignAdapter;

import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class ViewParamsEditor extends ComponentScopeEditor {
    ViewParamsEditor(Supplier<DesignAdapter> editor) {
        super(editor, PropertyType.params);
    }

    @Override
    protected NodeEditor newNodeEditor(int depth, NodeEditor parent, DocumentNode node) {
        // Every row uses the param-aware editor; the checks inside it limit the extra behaviour to
        // top-level rows.
        return new ParamCompatibleNodeEditor(this, depth, parent, node);
    }

    @Override
    protected void insertNewNode(DocumentNode parent, DocumentNode newNode, int insertionPoint) {
        super.insertNewNode(parent, newNode, insertionPoint);
        // new top-level params start as persistent inputs
        if (parent.isRoot()) {
            // Runs after the base insertion, so the node already has its final path, which becomes
            // the key of the config change.
            setDirection(newNode, ParamType.input);
            setPersistent(newNode);
        }
    }

    private void setDirection(DocumentNode node, ParamType nextDirection) {
        // The key pairs this editor's params scope with the node's document path, so the change
        // targets only this one param.
        PropertyKey property = new PropertyKey(scope, node.getPath().toString());
        editor.get().alterPropertyConfig(new PropertyConfigChange("", property).setParameterDirection(nextDirection), true);
    }

    private class ParamCompatibleNodeEditor extends BindingCompatibleNodeEditor {
        /**
         * Created in onInit only for top-level rows; nested rows leave it null.
         */
        private IconButton iconButton;

        public ParamCompatibleNodeEditor(JsonEditor jsonEditor,
                                         int depth,
                                         @Nullable NodeEditor parentEditor,
                                         @Nullable DocumentNode node) {
            super(jsonEditor, depth, parentEditor, node);
        }

        private boolean isParameter() {
            DocumentNode node = getNode();
            // Depth 0 means a direct child of the params root, that is, a param itself; values
            // nested inside a param are never treated as params.
            return node != null && ViewParamsEditor.this.isModelValid() && getDepth() == 0;
        }

        @Override
        protected void onInit() {
            super.onInit();

            if (isParameter()) {
                iconButton = new IconButton(
                    null,
                    null,
                    this::toggleParamDirection);

                getMainEditor().addIconComponent(iconButton);

                // Sets the icon from the config that already exists, because the initial state
                // does not arrive as a config-change event.
                updateUiState();
            }
        }

        @Override
        protected void onPropConfigChanged(PropertyConfigCollection newCollection) {
            updateUiState();
        }

        private void updateUiState() {
            if (isParameter()) {
                // A param with no stored direction is shown as input, the same direction that
                // insertNewNode gives new params.
                ParamType direction = getDirection().orElse(ParamType.input);
                iconButton.setIcon(ICONS.get(direction));
                iconButton.setToolTipText(BundleUtil.i18n(String.format("perspective.Params.%s", direction.name())));
                iconButton.setVisible(true);
            }
        }

        private Optional<ParamType> getDirection() {
            if (isParameter()) {
                return ViewParamsEditor.this.getPropsModel().findPropConfig(getPath())
                    .flatMap(pc -> Optional.ofNullable(pc.paramDirection));
            }
            else {
                return Optional.empty();
            }
        }

        @Override
        protected void initContextMenu(JPopupMenu menu) {
            super.initContextMenu(menu);

            if (isParameter()) {
                // The header reads "unset" when no direction is stored, while the icon shows input
                // in that case.
                String direction = getDirection().map(Enum::toString).orElse("unset");
                JMenu subMenu = new JMenu(BundleUtil.i18n("perspective.Params." + direction));
                // One item for each ParamType constant, including the current one, so any
                // direction can be picked directly.
                Arrays.stream(ParamType.values()).forEach(type -> subMenu.add(new ChangeDirectionMenu(type)));

                menu.add(new JLabel(BundleUtil.i18n("perspective.ParamEditor.Direction")));
                menu.add(subMenu);
            }
        }

        @Override
        protected void openBindingEditor(@Nullable BindingConfig binding) {
            Optional<ParamType> direction = getDirection();

            // Only top-level rows can match this check, because getDirection is empty below depth
            // 0; an input that already has a binding can still open it.
            if (direction.isPresent() && direction.get() == ParamType.input && binding == null) {
                ErrorUtil.showWarning(BundleUtil.i18n("perspective.ParamEditor.NoBindInputs"));
            }
            else if (getDepth() >= 1) {
                ErrorUtil.showWarning(BundleUtil.i18n("perspective.ParamEditor.NoBindDeep"));
            }
            else {
                super.openBindingEditor(binding);
            }
        }

        private class ChangeDirectionMenu extends JMenuItem {
            private ChangeDirectionMenu(ParamType direction) {
                super(BundleUtil.i18n("perspective.Params." + direction.toString()));
                addActionListener(e -> setDirection(getNode(), direction));
            }
        }

        private void toggleParamDirection() {
            ParamType currentDirection = getDirection().orElse(ParamType.input);
            // Moves to the next enum constant by ordinal and wraps from the last back to the
            // first; an unset direction counts as input, so the first click picks the constant
            // after input.
            ParamType nextDirection = ParamType.values()[(currentDirection.ordinal() + 1) % ParamType.values().length];

            setDirection(getNode(), nextDirection);
        }
    }

    // direction icons
    public static final Map<ParamType, ShapeIcon> ICONS = new EnumMap<>(ParamType.class);
    static {
        // Polygon of a left-pointing arrow, with its tip at (2.5, 8) and its shaft reaching x
        // 13.5, spanning y 4 to 12.
        String arrowPoints = "6.5 12 6.5 9 13.5 9 13.5 7 6.5 7 6.5 4 2.5 8";

        // Shifting by (-2, -4) moves the arrow's box from x 2.5–13.5, y 4–12 to x 0.5–11.5, y 0–8,
        // which fits the 11 by 8 icon.
        ICONS.put(ParamType.input, new ShapeIcon(
                ShapeIcon
                        .fromSvgPolygon(arrowPoints)
                        .createTransformedShape(AffineTransform.getTranslateInstance(-2, -4)),
                null,
                11, 8));

        AffineTransform mirror = AffineTransform.getTranslateInstance(13, -4);
        // With concatenate the scale is applied first, so each point maps to (13 - x, y - 4): the
        // tip at (2.5, 8) lands at (10.5, 4), giving a right-pointing arrow in the same 11 by 8
        // box.
        mirror.concatenate(AffineTransform.getScaleInstance(-1, 1));
        ICONS.put(ParamType.output, new ShapeIcon(
                ShapeIcon
                        .fromSvgPolygon(arrowPoints)
                        .createTransformedShape(mirror),
                null,
                11, 8));

        // A double-headed arrow with tips at x 1.5 and 14.5, which is why this icon is 14 wide
        // rather than 11.
        String inoutArrowPoints = "8 9, 10.5 9, 10.5 12, 14.5 8, 10.5 4, 10.5 7, 8 7, 5.5 7, 5.5 4, 1.5 8, 5.5 12, 5.5 9, 8 9";

        ICONS.put(ParamType.inout, new ShapeIcon(
                ShapeIcon
                        .fromSvgPolygon(inoutArrowPoints)
                        .createTransformedShape(AffineTransform.getTranslateInstance(0, -4)),
                null,
                14, 8));

    }
}
