/*
 * Panel for editing one component extension function, with an enabled checkbox above an
 * ExtensionFunctionPanel. The panel's typing descriptor is rebuilt from the perspective api
 * ExtensionFunctionDescriptor. Toggling the checkbox writes the flag to the
 * MutableExtensionFunctionConfig at once and enables or disables the script editor, while commit
 * copies both the flag and the script into the config. If the primary component path is present, a
 * browse-properties button for the script editor is added to the toolbar. With a null config, the
 * function starts disabled and shows the descriptor's default implementation.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.common.script.TypeDescriptors;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * GUI for editing an extension function on the Scripting worksheets.
 */
class ExtensionFunctionEditor extends CommitablePanel {

    /**
     * This is the perspective api descriptor, which updateScript converts into the scripting
     * typing descriptor that ExtensionFunctionPanel takes.
     */
    private final ExtensionFunctionDescriptor descriptor;
    private final MutableExtensionFunctionConfig config;

    private final JCheckBox enabledCheckBox;

    private final ExtensionFunctionPanel editor;

    ExtensionFunctionEditor(ComponentScriptingEditContext context, ExtensionFunctionDescriptor descriptor, @Nullable MutableExtensionFunctionConfig config) {
        super(new MigLayout("ins 16px", "[]0[]"));

        this.descriptor = descriptor;
        this.config = config;

        // A null config and a disabled config both give false, so the checkbox and the editor
        // start off.
        boolean enabled = config != null && config.isEnabled();

        enabledCheckBox = new JCheckBox(BundleUtil.i18n("words.enabled"), enabled);

        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);
        editor.setEnabled(enabled);
        // Passing null here makes updateScript fall back to the descriptor's default
        // implementation.
        updateScript(config != null ? config.getScript() : null);

        add(createTitlePanel(), "pushx, growx, spanx 2, wrap 16px");

        add(enabledCheckBox, "wrap");

        add(editor, "gapleft 2px, push, grow");
        context.getPrimaryComponentPath().ifPresent(componentPath -> {
            BrowsePropertiesForScriptButton browse = new BrowsePropertiesForScriptButton(
                context.getAdapter(),
                componentPath,
                editor.getEditor()
            );
            editor.getToolbar().add(browse);
        });

        // The listener is registered after the initial state is set, so building the panel does
        // not call updateEnabled.
        Listen.toStateChange(enabledCheckBox, this::updateEnabled);
    }

    private static JComponent createTitlePanel() {
        JLabel title = new JLabel(BundleUtil.i18n("perspective.Scripts.ExtensionFunctionEditor.Title"));
        title.setFont(AbstractComponentEditorFrame.TITLE);

        title.setBorder(new CompoundBorder(
            new MatteBorder(0, 0, 1, 0, IgnitionLookAndFeel.Colors.Base400),
            new EmptyBorder(0, 0, 15, 0)
        ));

        return title;
    }

    private void updateEnabled(boolean enabled) {
        // The flag goes into the config as soon as the checkbox changes, not only at commit.
        config.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    private void updateScript(String userScript) {
        // The type is written out in full because the imported perspective api
        // ExtensionFunctionDescriptor has the same simple name.
        com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor.Builder builder =
            new com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor.Builder(descriptor.getName())
            .description(descriptor.getDescription())
            .addSelf("The location of this function", TypeDescriptors.COMPONENT);

        // Each argument adds a parameter with its name, description and type, in the order
        // getArguments returns them.
        for (ExtensionFunctionDescriptor.ExtensionFunctionArgument arg : descriptor.getArguments()) {
            builder.param(arg.getName(), arg.getDescription(), arg.getType());
        }

        editor.setDescriptor(builder.build());
        // defaultString swaps in the default implementation only for null, so an empty saved
        // script stays empty.
        editor.setUserScript(StringUtils.defaultString(userScript, descriptor.getDefaultImplementation()));
    }

    @Override
    public void commit() {
        // Commit reads the widgets and overwrites both config fields, even if they were already
        // set through updateEnabled.
        config.setEnabled(enabledCheckBox.isSelected());
        config.setScript(editor.getUserScript());
    }
}
