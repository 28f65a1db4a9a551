/*
 * Builds the designer form for a property binding: a path text field with a browse button, and
 * bidirectional and coalesce checkboxes shown in the options area. A browsed property is written
 * into the field as a path relative to the target component. Coalesce is offered only while
 * bidirectional is ticked, and bidirectional is forced off and disabled whenever the binding has
 * transforms. getConfig writes the path and adds the two flags only when they are true.
 */
package com.garvozo.perspective.designer.binding;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonUtilities;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.perspective.common.config.constants.PropertyBindingConstants;
import com.garvozo.perspective.designer.api.BindingConfigPanel;
import com.garvozo.perspective.designer.api.BindingDesignDelegate;
import com.garvozo.perspective.designer.api.BindingEditContext;
import com.garvozo.perspective.designer.model.PropertyPath;
import com.garvozo.perspective.designer.ui.BrowsePropertiesButton;

import java.awt.EventQueue;
import java.util.Optional;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.Nullable;

public class PropertyBindingDesignDelegate extends BindingDesignDelegate implements PropertyBindingConstants {
    
    PropertyBindingDesignDelegate() {
        super("property", "perspective.Binding.Property.Name", "perspective.Binding.Property.Desc");
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.get("property");
    }

    @Override
    public BindingConfigPanel createEditingPane(BindingEditContext context) {
        return new ConfigPanel(context);
    }

    private static class ConfigPanel extends BindingConfigPanel {

        private final JTextField field;
        private final JPanel options;
        private final JCheckBox bidirectional;
        private final JCheckBox bidirectCoalesce;

        private final BrowsePropertiesButton browseProperties;

        ConfigPanel(BindingEditContext editContext) {
            super(new MigLayout("ins 0"), editContext);
            field = new JTextField();

            browseProperties = new BrowsePropertiesButton(editContext.getAdapter()) {
                @Override
                protected void onPropertySelected(PropertyPath path) {
                    PropertyPath target = editContext.getTargetProperty();
                    // Rewrites the chosen property's path relative to the target's component path
                    // before putting it in the field.
                    ConfigPanel.this.field.setText(path.makeRelative(target.getComponentPath()).toString());
                }
            };

            add(field, "pushx, growx");
            add(browseProperties);

            bidirectional = new JCheckBox(BundleUtil.i18n("perspective.Binding.Bidirectional"));
            bidirectional.setToolTipText(BundleUtil.i18n("perspective.Binding.Bidirectional.Tooltip"));
            bidirectCoalesce = new JCheckBox(BundleUtil.i18n("perspective.Binding.BidirectCoalesce"));
            bidirectCoalesce.setToolTipText(BundleUtil.i18n("perspective.Binding.BidirectCoalesce.Tooltip"));

            // The options panel is built once here, and createOptionsPanel returns this same
            // instance every time.
            options = new JPanel(new MigLayout("ins 0"));
            options.add(bidirectional);
            options.add(bidirectCoalesce);
        }

        @Override
        public void transformsChanged() {
            if (editContext.hasTransforms()) {
                // Unchecking through setSelected fires the change listener added in initialize,
                // which also clears and hides coalesce; when transforms go away, bidirectional is
                // re-enabled but stays unchecked.
                bidirectional.setSelected(false);
                bidirectional.setEnabled(false);
            } else {
                bidirectional.setEnabled(true);
            }
        }

        @Override
        public Optional<JComponent> createOptionsPanel() {
            return Optional.of(options);
        }

        @Override
        public void initialize(@Nullable JsonObject config) {
            String path = JsonUtilities.readString(config, "path", "");
            field.setText(path);

            boolean hasTransforms = editContext.hasTransforms();

            // Transforms override the stored flag, so a config with "bidirectional": true still
            // loads unchecked when the binding has transforms.
            boolean isBidirectional = !hasTransforms && JsonUtilities.readBoolean(config, "bidirectional", false);
            bidirectional.setSelected(isBidirectional);
            bidirectional.setEnabled(!hasTransforms);

            // The stored coalesce flag is read only when bidirectional is on; otherwise coalesce
            // is cleared and hidden.
            if (isBidirectional) {
                bidirectCoalesce.setSelected(JsonUtilities.readBoolean(config, "coalesce", false));
                bidirectCoalesce.setEnabled(true);
            } else {
                disableCoalesce();
            }

            // A ChangeListener fires on any button model change, rollover included, so
            // updateCoalesce recomputes from the selected state and running it again is harmless.
            bidirectional.addChangeListener(e -> updateCoalesce());

            listen(field);
            
            // Tree expansion is queued on the event thread to run after the current event
            // finishes.
            EventQueue.invokeLater(() -> {
                browseProperties.expandTree(editContext.getTargetProperty().getComponentPath());
            });
        }
        
        private void updateCoalesce() {
            if (bidirectional.isSelected()) {
                enableCoalesce();
            } else {
                disableCoalesce();
            }
        }

        /**
         * Clearing as well as hiding means that when bidirectional is ticked again, enableCoalesce
         * shows the box unchecked rather than with its old value.
         */
        private void disableCoalesce() {
            bidirectCoalesce.setSelected(false);
            bidirectCoalesce.setEnabled(false);
            bidirectCoalesce.setVisible(false);
        }

        private void enableCoalesce() {
            bidirectCoalesce.setEnabled(true);
            bidirectCoalesce.setVisible(true);
        }

        @Override
        public JsonObject getConfig() {
            var config = new JsonObject();
            config.addProperty("path", field.getText());

            // For example, a bidirectional binding with coalesce gives {"path": ...,
            // "bidirectional": true, "coalesce": true}, and a one-way binding gives only the path.
            if (bidirectional.isSelected()) {
                config.addProperty("bidirectional", true);

                if (bidirectCoalesce.isSelected()) {
                    config.addProperty("coalesce", true);
                }
            }

            return config;
        }

        @Override
        public boolean isHeightAdjustable() {
            return false;
        }
    }
}
