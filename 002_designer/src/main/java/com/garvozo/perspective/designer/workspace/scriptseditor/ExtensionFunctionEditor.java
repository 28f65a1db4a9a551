/*
 * Shows and edits one extension function of a component: an enabled checkbox above a script panel
 * that gets a typed signature and either the user's script or the default implementation. The
 * signature is rebuilt from the descriptor with a component-typed self argument first, then each
 * declared argument. Toggling the checkbox writes the enabled flag into the mutable config at once
 * and greys the script panel to match, while commit copies both the checkbox state and the script
 * text into the config.
 */
package com.garvozo.perspective.designer.workspace.scriptseditor;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.tools.ExtensionFunctionPanel;
import com.garvozo.perspective.common.api.ExtensionFunctionDescriptor;
import com.garvozo.perspective.designer.ui.BrowsePropertiesForScriptButton;
import com.garvozo.perspective.designer.workspace.frames.AbstractComponentEditorFrame;

import javax.annotation.Nullable;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

class ExtensionFunctionEditor extends CommitablePanel {
    private final ExtensionFunctionDescriptor descriptor;
    private final MutableExtensionFunctionConfig config;

    private final JCheckBox enabledCheckBox;
    private final ExtensionFunctionPanel editor;

    ExtensionFunctionEditor(ComponentScriptingEditContext context, ExtensionFunctionDescriptor descriptor, @Nullable MutableExtensionFunctionConfig config) {
        super(new MigLayout("ins 16px", "[]0[]"));

        this.descriptor = descriptor;
        this.config = config;

        // With no config the function starts disabled, so the checkbox is unchecked and the script
        // panel is greyed out.
        boolean enabled = config != null && config.isEnabled();

        enabledCheckBox = new JCheckBox(BundleUtil.i18n("words.enabled"), enabled);
        editor = new ExtensionFunctionPanel(ExtensionFunctionPanel.GATEWAY_HINTS);

        editor.setEnabled(enabled);
        // When config is null the editor falls back to the descriptor's default implementation.
        updateScript(config != null ? config.getScript() : null);

        // The title spans both layout columns and leaves a 16px gap before the checkbox row.
        add(createTitlePanel(), "pushx, growx, spanx 2, wrap 16px");

        add(enabledCheckBox, "wrap");
        add(editor, "gapleft 2px, push, grow");

        // The browse-properties button is added to the toolbar only when the context has a primary
        // component path, and it is given the panel's inner editor.
        context.getPrimaryComponentPath().ifPresent(componentPath -> {
            BrowsePropertiesForScriptButton browse = new BrowsePropertiesForScriptButton(context.getAdapter(),
                    componentPath, editor.getEditor());
            editor.getToolbar().add(browse);
        });

        // add the change listener after we've updated the script so that
        // the change event doesn't mark us as dirty prematurely
        Listen.toStateChange(enabledCheckBox, this::updateEnabled);
    }


    private static JComponent createTitlePanel() {
        final JLabel title = new JLabel(BundleUtil.i18n("perspective.Scripts.ExtensionFunctionEditor.Title"));
        title.setFont(AbstractComponentEditorFrame.TITLE);
        title.setBorder(new CompoundBorder(new MatteBorder(0, 0, 1, 0,
                IgnitionLookAndFeel.Colors.Base400),
                new EmptyBorder(0, 0, 15, 0)));
        return title;
    }

    /**
     * Writes the enabled flag straight into the config, which fires its change listeners when the
     * value differs, and enables or disables the script panel to match.
     */
    private void updateEnabled(boolean enabled) {
        config.setEnabled(enabled);
        editor.setEnabled(enabled);
    }

    private void updateScript(String userScript) {
        // we need to replace the "self" argument with the perspective version
        com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor.Builder builder =
                new com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor.Builder(descriptor.getName())
                .description(descriptor.getDescription())
                .addSelf("The location of this function", BackendTypeDescriptors.COMPONENT);

        // Arguments keep their declared order after self, e.g. a descriptor with arguments (a, b)
        // yields the signature (self, a, b).
        for (var arg : descriptor.getArguments()) {
            builder.param(arg.getName(), arg.getDescription(), arg.getType());
        }

        editor.setDescriptor(builder.build());

        // if the user has no implementation we will supply the default, otherwise use what they have defined
        editor.setUserScript(StringUtils.defaultString(userScript, descriptor.getDefaultImplementation()));
    }


    @Override
    public void commit() {
        // The config setters ignore equal values, so committing an untouched editor fires no
        // change.
        config.setEnabled(enabledCheckBox.isSelected());
        config.setScript(editor.getUserScript());
    }
}
