/*
 * Edits a view's params scope and adds a direction, a ParamType, to each top-level param. Each
 * node editor that counts as a parameter gets an icon button that cycles the direction and a
 * context submenu for picking one. It also gets a warning in place of the binding editor for
 * unbound input params and for nested nodes. Direction changes are sent to the DesignAdapter as a
 * PropertyConfigChange. The button is redrawn in onPropConfigChanged by reading paramDirection
 * back from the props model. New root-level params start with input direction and are marked
 * persistent.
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

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jspecify.annotations.Nullable;

public class ViewParamsEditor extends ComponentScopeEditor {

    ViewParamsEditor(Supplier<DesignAdapter> editor) {
        super(editor, PropertyType.params);
    }

    @Override
    protected NodeEditor newNodeEditor(int depth, NodeEditor parent, DocumentNode node) {
        // Every node gets the param-aware editor; it adds param controls only where isParameter
        // holds.
        return new ParamCompatibleNodeEditor(this, depth, parent, node);
    }

    @Override
    protected void insertNewNode(DocumentNode parent, DocumentNode newNode, int insertionPoint) {
        super.insertNewNode(parent, newNode, insertionPoint);
        // Only direct children of the root are params; values nested inside a param keep the base
        // defaults.
        if (parent.isRoot()) {
            //default new params to input and persistent
            setDirection(newNode, ParamType.input);
            setPersistent(newNode);
        }

    }

    private void setDirection(DocumentNode node, ParamType nextDirection) {
        // The property key combines this editor's scope with the node's path as text.
        PropertyKey property = new PropertyKey(scope, node.getPath().toString());
        // Nothing in the UI changes here; the icon only changes when updateUiState runs again,
        // such as from onPropConfigChanged.
        editor.get().alterPropertyConfig(new PropertyConfigChange("", property).setParameterDirection(nextDirection), true);
    }

    private class ParamCompatibleNodeEditor extends BindingCompatibleNodeEditor {

        /**
         * Created only in onInit for parameter nodes, so it stays null for other nodes;
         * updateUiState touches it only behind isParameter.
         */
        private IconButton iconButton;

        public ParamCompatibleNodeEditor(JsonEditor jsonEditor, int depth, @Nullable NodeEditor parentEditor, @Nullable DocumentNode node) {
            super(jsonEditor, depth, parentEditor, node);
        }

        private boolean isParameter() {
            DocumentNode node = getNode();
            // Depth 0 marks a top-level param; a missing node or an invalid model also rules the
            // node out.
            return node != null && ViewParamsEditor.this.isModelValid() && getDepth() == 0;
        }

        @Override
        protected void onInit() {
            super.onInit();
            if (isParameter()){
                // Created without icon or tooltip; the updateUiState call below sets them at once.
                iconButton = new IconButton(null, null, this::toggleParamDirection);
                getMainEditor().addIconComponent(iconButton);
                updateUiState();
            }
        }

        @Override
        protected void onPropConfigChanged(PropertyConfigCollection newCollection){
            updateUiState();
        }

        private void updateUiState(){
            if (isParameter()) {
                // A param with no stored paramDirection is shown with the input arrow and tooltip.
                ParamType direction = getDirection().orElse(ParamType.input);
                iconButton.setIcon(ICONS.get(direction));
                iconButton.setToolTipText(BundleUtil.i18n(String.format("perspective.Params.%s", direction.name())));
                iconButton.setVisible(true);
            }
        }

        /**
         * Empty when the node is not a parameter, when no prop config exists at its path, or when
         * that config's paramDirection is null.
         */
        private Optional<ParamType> getDirection() {
            if (isParameter()) {
                return ViewParamsEditor.this.getPropsModel()
                    .findPropConfig(getPath())
                    .flatMap(pc -> Optional.ofNullable(pc.paramDirection));
            }
            return Optional.empty();
        }

        @Override
        protected void initContextMenu(JPopupMenu menu) {
            super.initContextMenu(menu);
            if (isParameter()) {
                // Unlike the icon, which falls back to input, the menu shows "unset" when no
                // direction is stored.
                String direction = getDirection().map(ParamType::toString).orElse("unset");
                JMenu subMenu = new JMenu(BundleUtil.i18n("perspective.Params." + direction));
                // Adds one item for each ParamType value.
                Arrays.stream(ParamType.values()).forEach(type -> subMenu.add(new ChangeDirectionMenu(type)));
                menu.add(new JLabel(BundleUtil.i18n("perspective.ParamEditor.Direction")));
                menu.add(subMenu);
            }
        }

        @Override
        protected void openBindingEditor(@Nullable BindingConfig binding) {
            Optional<ParamType> direction = getDirection();
            // An input param cannot get a new binding (binding is null), but an existing binding
            // on it can still be opened; the input check runs before the depth check.
            if (direction.isPresent() && direction.get() == ParamType.input && binding == null) {
                ErrorUtil.showWarning(BundleUtil.i18n("perspective.ParamEditor.NoBindInputs"));
            } else if (getDepth() >= 1) {
                ErrorUtil.showWarning(BundleUtil.i18n("perspective.ParamEditor.NoBindDeep"));
            } else {
                super.openBindingEditor(binding);
            }
        }

        private class ChangeDirectionMenu extends JMenuItem {

            private ChangeDirectionMenu(ParamType direction) {
                super(BundleUtil.i18n("perspective.Params." + direction));
                // Sets the direction of the node this menu was built for.
                addActionListener(e -> setDirection(getNode(), direction));
            }

        }

        private void toggleParamDirection() {
            ParamType currentDirection = getDirection().orElse(ParamType.input);
            // Moves to the next ParamType by ordinal and wraps around; with n values, the last one
            // (ordinal n-1) becomes (n-1+1) % n = 0.
            ParamType nextDirection =
                ParamType.values()[(currentDirection.ordinal() + 1) % ParamType.values().length];
            setDirection(getNode(), nextDirection);
        }
    }

    /**
     * Each icon is drawn from an SVG-style polygon and placed so that its top-left sits at the
     * origin of the size given to ShapeIcon.
     */
    public final static Map<ParamType, ShapeIcon> ICONS = new EnumMap<>(ParamType.class);
    static {
        // left arrow path (as an svg polygon)
        String arrowPoints = "6.5 12 6.5 9 13.5 9 13.5 7 6.5 7 6.5 4 2.5 8";
        // The arrow spans x 2.5 to 13.5 and y 4 to 12; moving it by (-2, -4) puts it at x 0.5 to
        // 11.5 and y 0 to 8, inside the 11 and 8 passed.
        ICONS.put(ParamType.input, new ShapeIcon(
            ShapeIcon.fromSvgPolygon(arrowPoints)
                .createTransformedShape(AffineTransform.getTranslateInstance(-2, -4)),
            null, 11, 8));

        AffineTransform mirrorOutputArrow = AffineTransform.getTranslateInstance(13, -4);
        // Concatenating applies the flip first, so x becomes 13 - x: x 2.5 to 13.5 maps to 10.5 to
        // -0.5 and the arrow points right, with y shifted to 0 to 8.
        mirrorOutputArrow.concatenate(AffineTransform.getScaleInstance(-1, 1));
        ICONS.put(ParamType.output, new ShapeIcon(
            ShapeIcon.fromSvgPolygon(arrowPoints)
                .createTransformedShape(mirrorOutputArrow),
            null, 11, 8));

        // double arrow path (as an svg polygon)
        String inoutArrowPoints = "8 9, 10.5 9, 10.5 12, 14.5 8, 10.5 4, 10.5 7, 8 7, 5.5 7, 5.5 4, 1.5 8, 5.5 12, 5.5 9, 8 9";
        // This polygon spans x 1.5 to 14.5 and y 4 to 12; the shift of -4 brings y to 0 to 8, and
        // the width of 14 covers its wider span.
        ICONS.put(ParamType.inout, new ShapeIcon(
            ShapeIcon.fromSvgPolygon(inoutArrowPoints)
                .createTransformedShape(AffineTransform.getTranslateInstance(0, -4)),
            null, 14, 8));
    }
}
