/*
 * Swing window for editing the script that runs when a property's value changes. The private
 * constructor loads an existing config, or defaults, into a code editor panel and an enable
 * checkbox, and gives the editor the callback signature for its hints. Frames are created only
 * through FRAME_MANAGER. When the user applies, doApply builds a config from the editor text and
 * the checkbox state and sends it as a property config change for every path in componentPaths.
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
import com.garvozo.perspective.designer.workspace.scriptseditor.BackendTypeDescriptors;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class PropertyChangeScriptEditorFrame extends AbstractPropertyEditorFrame {

    /**
     * Preferred size passed to the superclass: 800 by 600 pixels.
     */
    private static final Dimension PREF_SIZE = new Dimension(800, 600);

    /**
     * The constructor is private, so code outside this class gets frames from this manager.
     * newFrame only forwards the key and the possibly null existing config.
     */
    public static final AbstractComponentEditorFrame.FrameManager<PropertyFrameKey, PropertyChangeScriptConfig, PropertyChangeScriptEditorFrame> FRAME_MANAGER =
            new AbstractComponentEditorFrame.FrameManager<>() {
                @Override
                protected PropertyChangeScriptEditorFrame newFrame(
                        PropertyFrameKey key,
                        @Nullable PropertyChangeScriptConfig config) throws Exception {
                    return new PropertyChangeScriptEditorFrame(key, config);
                }
            };

    private final ExtensionFunctionPanel codeEditor;

    private final JCheckBox enableScript;

    private PropertyChangeScriptEditorFrame(
            PropertyFrameKey key,
            @Nullable PropertyChangeScriptConfig existingConfig) throws Exception {
        super(key, PREF_SIZE);
        setTitle(BundleUtil.i18n("perspective.PropertyChange.EditorTitle", getTargetPropertyDescription()));

        // Defaults used when there is no existing config: a script holding a single tab, with the
        // script enabled.
        String script = "\t";
        boolean isEnabled = true;

        if (existingConfig != null) {
            script = existingConfig.script;
            isEnabled = existingConfig.isEnabled();
        }

        TypeDescriptor selfDescriptor = BackendTypeDescriptors.selfType(getPrimaryComponentPath());

        codeEditor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);

        // The descriptor gives the editor the function name valueChanged and its parameters. The
        // origin description is built from every Origin constant name joined with ", ", so it
        // follows that enum.
        codeEditor.setDescriptor(new ExtensionFunctionDescriptor.Builder("valueChanged")
                .description("This function will be called when the value of the property changes.")
                .documentation("https://docs.example/81-property-change-scripts")
                .addSelf("The owner of the property that changed.", selfDescriptor)
                .param("previousValue", "The value before the change.", TypeDescriptor.QualifiedValue)
                .param("currentValue", "The current value, after the change.", TypeDescriptor.QualifiedValue)
                .param("origin", "The origin of the property value. Possible origin values include " + Arrays.stream(Origin.values()).map(Enum::name).collect(Collectors.joining(", ")), TypeDescriptor.String)
                .param("missedEvents", "True if some events have been skipped due to event overflow.", TypeDescriptor.Boolean)
                .build()
        );

        // StringUtils.defaultIfBlank turns a null, empty or whitespace-only script into a single
        // tab, so the editor never opens with empty text.
        codeEditor.setUserScript(StringUtils.defaultIfBlank(script, "\t"));

        enableScript = new JCheckBox(BundleUtil.i18n("words.enabled"), isEnabled);

        // The browse button needs a component path, so when there is no primary path the toolbar
        // gets no button.
        getPrimaryComponentPath().ifPresent(componentPath -> {
            BrowsePropertiesForScriptButton browseProperties = new BrowsePropertiesForScriptButton(
                    adapter, componentPath, codeEditor.getEditor());
            codeEditor.getToolbar().add(browseProperties);
        });

        // MigLayout places the checkbox at the right ("ax 100%") on a 16-pixel inset. The editor
        // pushes and grows into the remaining space, and the button panel is docked to the south.
        JPanel main = new JPanel(new MigLayout("ins 16"));

        main.add(enableScript, "ax 100%, wrap");
        main.add(codeEditor, "push, grow, wrap");
        main.add(createBottomButtonPanel(), "south");

        setContentPane(main);
    }

    @Override
    protected void doApply() {
        // A new config is built on each apply instead of editing the one given to the constructor.
        // Only the script and the enabled flag are set on it.
        PropertyChangeScriptConfig config = new PropertyChangeScriptConfig();
        config.script = codeEditor.getUserScript();
        config.setEnabled(enableScript.isSelected());

        // The same config object is sent once for each selected component path, aimed at the
        // target property.
        for (String componentPath : componentPaths) {
            adapter.alterPropertyConfig(
                    new PropertyConfigChange(
                            componentPath,
                            getTargetProperty()
                    ).alterPropertyChangeScript(config),
                    true);
        }
    }

    @Override
    protected void onWindowClosed() {
        // nothing to do
    }
}
