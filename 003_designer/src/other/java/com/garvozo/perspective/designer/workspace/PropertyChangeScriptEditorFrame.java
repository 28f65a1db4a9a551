/*
 * Opens an editor window for the script that runs when a property's value changes. The constructor
 * reads any existing config, sets up a code editor that shows the valueChanged signature, and adds
 * an Enabled checkbox. It also adds a property browse button, but only when a primary component
 * path exists. FRAME_MANAGER creates frames through the private constructor. On apply, doApply
 * builds one config from the editor and checkbox and sends it to every target property of every
 * component path.
 */
package com.garvozo.perspective.designer.workspace;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.common.config.PropertyChangeScriptConfig;
import com.garvozo.perspective.common.messages.PropertyConfigChange;
import com.garvozo.perspective.common.property.Origin;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.AbstractPropertyEditorFrame;
import com.garvozo.perspective.designer.workspace.frames.PropertyFrameKey;
import com.garvozo.perspective.designer.workspace.scriptseditor.TypeDescriptorUtil;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class PropertyChangeScriptEditorFrame extends AbstractPropertyEditorFrame {

    private static final Dimension PREF_SIZE = new Dimension(800, 600);

/**
 * Factory that other code uses to obtain frames; newFrame passes the key and the optional config
 * straight to the private constructor.
 */
public static final AbstractComponentEditorFrame.FrameManager<PropertyFrameKey, PropertyChangeScriptConfig,
    PropertyChangeScriptEditorFrame> FRAME_MANAGER =
    new AbstractComponentEditorFrame.FrameManager<>() {

        @Override
        protected PropertyChangeScriptEditorFrame newFrame(
                PropertyFrameKey key, @Nullable PropertyChangeScriptConfig config)
                throws Exception {
            return new PropertyChangeScriptEditorFrame(key, config);
        }

};

    private final ExtensionFunctionPanel codeEditor;
    private final JCheckBox enableScript;

    private PropertyChangeScriptEditorFrame(PropertyFrameKey key, @Nullable PropertyChangeScriptConfig existingConfig)
            throws Exception {
        super(key, PREF_SIZE);

        setTitle(BundleUtil.i18n("perspective.PropertyChange.EditorTitle", getTargetPropertyDescription()));

        // With no existing config, the editor starts with a single tab as the body and the script
        // enabled.
        var script = "\t";
        var isEnabled = true;
        if (existingConfig != null) {
            script = existingConfig.script;
            isEnabled = existingConfig.isEnabled();
        }

        // Types the self parameter from the primary component path, so completion can describe the
        // owner of the property.
        TypeDescriptor selfDescriptor = TypeDescriptorUtil.selfType(getPrimaryComponentPath());

        codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        // Describes the function signature shown in the editor: self plus previousValue,
        // currentValue, origin and missedEvents. The origin text lists every Origin constant name
        // in declaration order, joined with ", ".
        codeEditor.setDescriptor(new ExtensionFunctionDescriptor.Builder( "valueChanged" )
                .description("This function will be called when the value of the property changes.")
                .documentation("https://links.garvozo.com/83-property-change-scripts")
                .addSelf("The owner of the property that changed.", selfDescriptor)
                .param("previousValue", "The value before the change.", TypeDescriptor.QualifiedValue)
                .param("currentValue", "The current value, after the change.", TypeDescriptor.QualifiedValue)
                .param("origin", "The origin of the property value. Possible origin values include "
                        + Arrays.stream(Origin.values())
                                .map(Enum::name)
                                .collect(Collectors.joining(", ")), TypeDescriptor.String)
                .param("missedEvents", "True if some events have been skipped due to event overflow.", TypeDescriptor.Boolean)
                .build());

        // Falls back to a tab for a null or blank stored script as well, so an existing config
        // whose script is "" still opens with an indented body.
        codeEditor.setUserScript(StringUtils.defaultIfBlank(script, "\t"));

        enableScript = new JCheckBox(BundleUtil.i18n("words.enabled"), isEnabled);

        // The button is added only when a primary component path is present, and it receives the
        // editor's text component.
        getPrimaryComponentPath().ifPresent(componentPath -> {
            BrowsePropertiesForScriptButton browseProperties = new BrowsePropertiesForScriptButton(adapter, componentPath, codeEditor.getEditor());
            codeEditor.getToolbar().add(browseProperties);
        });

        JPanel main = new JPanel(new MigLayout("ins 16"));

        // In MigLayout, "ax 100%" aligns the checkbox to the right, "push, grow" gives the code
        // editor all remaining space, and "south" docks the buttons at the bottom.
        main.add(enableScript, "ax 100%, wrap");
        main.add(codeEditor, "push, grow, wrap");
        main.add(createBottomButtonPanel(), "south");

        setContentPane(main);
    }

    @Override
    protected void onWindowClosed() {
    }

    @Override
    protected void doApply() {

        // A fresh config is built from the current editor text and checkbox state on each apply;
        // the same instance is passed to every change below.
        PropertyChangeScriptConfig config = new PropertyChangeScriptConfig();
        config.script = codeEditor.getUserScript();
        config.setEnabled(enableScript.isSelected());

        // Applies the config to the cross product of components and properties, so 2 components
        // with 3 target properties give 6 alterPropertyConfig calls. The left element of each
        // target pair is the property passed to PropertyConfigChange.
        for (String componentPath : componentPaths) {
            for (var pair : targetProperties) {
                adapter.alterPropertyConfig(new PropertyConfigChange(componentPath, pair.getLeft())
                        .alterPropertyChangeScript(config), true);
            }
        }
    }
}
